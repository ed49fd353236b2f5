/*
 * Declares a closed set of geometry kinds and Play JSON conversions that carry an EsriGeometryType
 * as a bare JSON string, read through fromString and written through toString.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait GeometryType

object GeometryType {
  case object Point extends GeometryType
  case object Polygon extends GeometryType
  case object Polyline extends GeometryType
  case object Extent extends GeometryType
  case object MultiPoint extends GeometryType
  case object Unknown extends GeometryType

  /**
   * A non-string JSON value fails here as a JsError before fromString is called.
   */
  implicit val esriGeometryTypeReads: Reads[EsriGeometryType] = JsPath.read[String].map(EsriGeometryType.fromString(_))

  implicit val esriGeometryTypeWrites = new Writes[EsriGeometryType] {
    def writes(geometryType: EsriGeometryType) = JsString(geometryType.toString)
  }

  /**
   * Bundles both directions into one implicit Format for callers needing round-trips.
   */
  implicit val esriGeometryTypeFormat: Format[EsriGeometryType] = {
    Format(esriGeometryTypeReads, esriGeometryTypeWrites)
  }
}
