package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Lets Jackson skip JSON keys beyond these seven fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapLayerInfo(
  id: Int,
  name: String,
  parentLayerId: Int = -1,
  defaultVisibility: Boolean = true,
  subLayerIds: Array[Int] = null,
  minScale: Double = 0,
  maxScale: Double = 0
) extends LayerInfo

object MapLayerInfo {
  /**
   * Every key but "subLayerIds" is required here, because the constructor defaults are not applied.
   * JSON lacking a key such as "parentLayerId" yields a JsError; a missing or null "subLayerIds"
   * reads as null, as the writer below writes an empty list.
   */
  implicit val mapLayerInfoReads: Reads[MapLayerInfo] = (
    (__ \ "id").read[Int] and
      (__ \ "name").read[String] and
      (__ \ "parentLayerId").read[Int] and
      (__ \ "defaultVisibility").read[Boolean] and
      (__ \ "subLayerIds").readNullable[Array[Int]].map(_.orNull) and
      (__ \ "minScale").read[Double] and
      (__ \ "maxScale").read[Double]
    )(MapLayerInfo.apply _)

  implicit val mapLayerInfoWrites = new Writes[MapLayerInfo] {
    def writes(mapLayerInfo: MapLayerInfo): JsObject = {
      Json.obj(
        "id" -> mapLayerInfo.id,
        "name" -> mapLayerInfo.name,
        "parentLayerId" -> mapLayerInfo.parentLayerId,
        "defaultVisibility" -> mapLayerInfo.defaultVisibility,
        // missing or empty sub-layer lists are written as null
        "subLayerIds" -> (if (mapLayerInfo.subLayerIds != null && mapLayerInfo.subLayerIds.nonEmpty) mapLayerInfo.subLayerIds else JsNull),
        "minScale" -> mapLayerInfo.minScale,
        "maxScale" -> mapLayerInfo.maxScale
      )
    }
  }
}
