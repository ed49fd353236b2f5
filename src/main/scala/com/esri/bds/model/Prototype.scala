/*
 * Wraps a map of arbitrary attribute values for JSON through Feature's shared Any-valued map
 * format.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

@JsonIgnoreProperties(ignoreUnknown = true)
case class Prototype
(
  attributes: Map[String, Any]
)

object Prototype {
  /**
   * The Json.format macro below needs an implicit Map[String, Any] format in scope.
   */
  implicit val mapOfAnyFormat = Feature.mapOfAnyFormat
  implicit val format: Format[Prototype] = Json.format[Prototype]
}
