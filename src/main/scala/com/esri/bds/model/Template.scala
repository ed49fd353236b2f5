/*
 * Describes a named template with description, drawing tool and nested Prototype, serialized as
 * JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

@JsonIgnoreProperties(ignoreUnknown = true)
case class Template
(
  name: String,
  description: String,
  drawingTool: String,
  prototype: Prototype
)

object Template {
  /**
   * Prototype's companion format is found implicitly for the nested field.
   */
  implicit val format: Format[Template] = Json.format[Template]
}
