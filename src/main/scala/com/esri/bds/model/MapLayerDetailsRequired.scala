/*
 * Describes a map layer's metadata as a case class and converts it to and from JSON through a Play
 * Format. The case class defaults apply only when the class is built in Scala. The Format built in
 * the companion object requires every non-Option key when reading.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Tells Jackson to skip unknown keys; the Play Format below ignores extra keys on its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapLayerDetailsRequired(id: Int,
                                   name: String,
                                   fields: Array[Field],
                                   datasource: Datasource,
                                   timeInfo: TimeInfo,
                                   objectIdField: Option[String] = None,
                                   globalIdField: Option[String] = None,
                                   uniqueIdField: Option[UniqueIdFieldInfo] = None,
                                   displayField: String = "",
                                   extent: Extent = Extent(),
                                   geometryType: EsriGeometryType = EsriGeometryType.esriGeometryPoint,
                                   typeIdField: Option[String] = None,
                                   capabilities: String = "Map,Query",
                                   currentVersion: Double = 10.5,
                                   maxRecordCount: Int = 1000,
                                   minScale: Double = 0.0,
                                   maxScale: Double = 0.0,
                                   drawingInfo: Option[JsValue] = None)

object MapLayerDetailsRequired {
  /**
   * Brings the geometry-type Format into implicit scope so that format[EsriGeometryType] below can
   * resolve.
   */
  implicit val esriGeometryTypeFormat = GeometryType.esriGeometryTypeFormat
  /**
   * Paths are positional: their order must match the constructor parameters, since apply and
   * unapply map them in order. formatNullable reads a missing or null key as None and leaves the
   * key out when writing None. Keys such as displayField must be present when reading.
   */
  implicit val format: Format[MapLayerDetailsRequired] = (
    (JsPath \ "id").format[Int] and
      (JsPath \ "name").format[String] and
      (JsPath \ "fields").format[Array[Field]] and
      (JsPath \ "datasource").format[Datasource] and
      (JsPath \ "timeInfo").format[TimeInfo] and
      (JsPath \ "objectIdField").formatNullable[String] and
      (JsPath \ "globalIdField").formatNullable[String] and
      (JsPath \ "uniqueIdField").formatNullable[UniqueIdFieldInfo] and
      (JsPath \ "displayField").format[String] and
      (JsPath \ "extent").format[Extent] and
      (JsPath \ "geometryType").format[EsriGeometryType] and
      (JsPath \ "typeIdField").formatNullable[String] and
      (JsPath \ "capabilities").format[String] and
      (JsPath \ "currentVersion").format[Double] and
      (JsPath \ "maxRecordCount").format[Int] and
      (JsPath \ "minScale").format[Double] and
      (JsPath \ "maxScale").format[Double] and
      (JsPath \ "drawingInfo").formatNullable[JsValue])(MapLayerDetailsRequired.apply, unlift(MapLayerDetailsRequired.unapply))
}
