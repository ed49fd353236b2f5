/*
 * Carries a layer id, a where clause and an out-fields string, and maps them to and from JSON
 * objects with the keys layerId, where and outFields.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, Writes}

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerDefs(layerId: Int, where: String, outFields: String) {
}

object LayerDefs {
  /**
   * The read fails with a JsError if any of the three keys is missing or has the wrong type.
   */
  implicit val layerDefsReads: Reads[LayerDefs] = (
    (JsPath \ "layerId").read[Int] and
      (JsPath \ "where").read[String] and
      (JsPath \ "outFields").read[String]
    ) (LayerDefs.apply _)

  /**
   * All three keys are always written, even when a string is empty.
   */
  implicit val layerDefsWrites: Writes[LayerDefs] = (
    (JsPath \ "layerId").write[Int] and
      (JsPath \ "where").write[String] and
      (JsPath \ "outFields").write[String]
    ) ((layerDefs: LayerDefs) => (layerDefs.layerId, layerDefs.where, layerDefs.outFields))
}
