/*
 * Describes level-of-detail settings and maps them to and from JSON for both Jackson and Play.
 * LodInfo holds a level range as Levels, while AdminLodInfo holds a level count and clamps
 * requested levels into it. Each companion object's Format reads and writes fields by the keys
 * listed. LodInfo's format needs the Levels and SpatialReference formats in implicit scope.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Jackson skips JSON keys that have no matching field instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Levels(min: Int, max: Int) {
  /**
   * Builds a range starting at level 1, so new Levels(5) gives min 1 and max 5.
   */
  def this(lods: Int) = this(1, lods)
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class LodInfo(
                    supportsDynamicAggregations: Boolean,
                    hasClusterGeometry: Boolean,
                    lodType: String,
                    lodSR: SpatialReference,
                    levels: Levels,
                    lodSchema: Array[Double])

@JsonIgnoreProperties(ignoreUnknown = true)
case class AdminLodInfo(
                         lodType: String,
                         lodSR: SpatialReference,
                         lods: Int,
                         lodSchema: Array[Double]) {

  def normalizeLod(lod: Int): Int = {
    // Clamps into 1..lods; with lods 10, 12 becomes 10, 0 becomes 1 and 7 stays 7.
    if (lod > lods) lods else if (lod < 1) 1 else lod
  }
}

object Levels {
  implicit val format: Format[Levels] = (
    (JsPath \ "min").format[Int] and
      (JsPath \ "max").format[Int]
    ) (Levels.apply, unlift(Levels.unapply))
}

object LodInfo {
  /**
   * A missing key or wrong JSON type makes reads fail as a JsError.
   */
  implicit  val format: Format[LodInfo] = (
    (JsPath \ "supportsDynamicAggregations").format[Boolean] and
      (JsPath \ "hasClusterGeometry").format[Boolean] and
      (JsPath \ "lodType").format[String] and
      (JsPath \ "lodSR").format[SpatialReference] and
      (JsPath \ "levels").format[Levels] and
      (JsPath \ "lodSchema").format[Array[Double]]
    ) (LodInfo.apply, unlift(LodInfo.unapply))
}

object AdminLodInfo {
  implicit  val format: Format[AdminLodInfo] = (
    (JsPath \ "lodType").format[String] and
      (JsPath \ "lodSR").format[SpatialReference] and
      (JsPath \ "lods").format[Int] and
      (JsPath \ "lodSchema").format[Array[Double]]
    ) (AdminLodInfo.apply, unlift(AdminLodInfo.unapply))
}
