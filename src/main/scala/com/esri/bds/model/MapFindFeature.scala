/*
 * Defines one hit from a map find result (layer, matched field and value, attributes, optional
 * geometry) and the Play JSON formats that convert it key by key. Writes and Reads cover the same
 * ten keys in constructor order. Optional values are left out when None on write, and become None
 * when missing or null on read.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.esri.arcgis.bds.EsriGeometryType
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFindFeature(layerId: Int, layerName: String, displayFieldName: String, foundFieldName: String,
                          value: String, attributes: Map[String, Any], geometry: Option[Geometry],
                          geometryType: String = EsriGeometryType.esriGeometryPoint.name, hasZ: Option[Boolean] = None, hasM: Option[Boolean] = None)

object MapFindFeature {

  /**
   * Writes and Reads need this format to handle Map[String, Any]. Since it has no declared type,
   * it must stay above them to be found as an implicit.
   */
  implicit val mapOfAnyFormat = Feature.mapOfAnyFormat

  /**
   * unlift(unapply) yields the fields in constructor order, so the key list must keep that exact
   * order.
   */
  implicit val mapFindFeatureWrites: OWrites[MapFindFeature] = (
    (JsPath \ "layerId").write[Int] and
      (JsPath \ "layerName").write[String] and
      (JsPath \ "displayFieldName").write[String] and
      (JsPath \ "foundFieldName").write[String] and
      (JsPath \ "value").write[String] and
      (JsPath \ "attributes").write[Map[String, Any]] and
      (JsPath \ "geometry").writeNullable[Geometry] and
      (JsPath \ "geometryType").write[String] and
      (JsPath \ "hasZ").writeNullable[Boolean] and
      (JsPath \ "hasM").writeNullable[Boolean]
    )(unlift(MapFindFeature.unapply))

  /**
   * geometryType is read as required, so its default only covers instances built in code. A JSON
   * object without that key fails to parse.
   */
  implicit val mapFindFeatureReads: Reads[MapFindFeature] = (
    (JsPath \ "layerId").read[Int] and
      (JsPath \ "layerName").read[String] and
      (JsPath \ "displayFieldName").read[String] and
      (JsPath \ "foundFieldName").read[String] and
      (JsPath \ "value").read[String] and
      (JsPath \ "attributes").read[Map[String, Any]] and
      (JsPath \ "geometry").readNullable[Geometry] and
      (JsPath \ "geometryType").read[String] and
      (JsPath \ "hasZ").readNullable[Boolean] and
      (JsPath \ "hasM").readNullable[Boolean]
    )(MapFindFeature.apply _)

}
