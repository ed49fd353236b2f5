/*
 * Holds a field name and an optional type name, with a Play JSON format in the companion.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class AdminLayerInfoField(name: String, typeName: Option[String] = None)

object AdminLayerInfoField{
  import play.api.libs.functional.syntax._
  import play.api.libs.json.Reads._
  /**
   * The name key is required. A missing typeName reads as None, and None is written by omitting
   * the key.
   */
  implicit val format: Format[AdminLayerInfoField] = (
    (JsPath \ "name").format[String] and
      (JsPath \ "typeName").formatNullable[String]
    )(AdminLayerInfoField.apply, unlift(AdminLayerInfoField.unapply))
}
