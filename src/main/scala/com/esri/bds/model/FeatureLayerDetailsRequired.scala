/*
 * Describes a feature layer's metadata and maps it to and from JSON with Play JSON. The companion
 * object builds a single Format from per-key path formats. Keys marked nullable become Option
 * values, and every other key is required in the JSON.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType.esriGeometryPoint
import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._
import play.api.libs.functional.syntax._

/**
 * Only Jackson reads this annotation, which makes Jackson skip unknown keys; the Play Format below
 * does not use it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureLayerDetailsRequired(
                                        id: Int,
                                        name: String,
                                        fields: Array[Field],
                                        datasource: Datasource,
                                        timeInfo: TimeInfo,
                                        objectIdField: Option[String] = None,
                                        globalIdField: Option[String] = None,
                                        uniqueIdField: Option[UniqueIdFieldInfo] = None,
                                        displayField: String = "",
                                        extent: Extent = Extent(),
                                        geometryType: EsriGeometryType = esriGeometryPoint,
                                        typeIdField: String = "",
                                        capabilities: String = "Query,Create,Update,Delete,Editing",
                                        currentVersion: Double = 10.5,
                                        maxRecordCount: Int = 1000,
                                        minScale: Double = 0.0,
                                        maxScale: Double = 0.0,
                                        drawingInfo: Option[JsValue] = None)

object FeatureLayerDetailsRequired {

  /**
   * This must stay above `format`, because object vals initialise in order. If it came later, the
   * geometryType path format would capture it while still null.
   */
  implicit val esriGeometryTypeFormat: Format[EsriGeometryType] = GeometryType.esriGeometryTypeFormat

  /**
   * The defaults on the case class apply only to Scala construction. When reading, each `format`
   * key must be present or the read fails. A `formatNullable` key that is missing or null reads as
   * None, and a None field is left out when writing. With 18 fields, `unapply` still returns a
   * tuple, so `unlift` works.
   */
  implicit val format: Format[FeatureLayerDetailsRequired] = (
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
      (JsPath \ "typeIdField").format[String] and
      (JsPath \ "capabilities").format[String] and
      (JsPath \ "currentVersion").format[Double] and
      (JsPath \ "maxRecordCount").format[Int] and
      (JsPath \ "minScale").format[Double] and
      (JsPath \ "maxScale").format[Double] and
      (JsPath \ "drawingInfo").formatNullable[JsValue]
    )(FeatureLayerDetailsRequired.apply, unlift(FeatureLayerDetailsRequired.unapply))

}
