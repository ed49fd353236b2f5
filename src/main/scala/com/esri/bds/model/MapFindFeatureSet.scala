package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._

/**
  * A set of features found in a map.
  *
  * @param results an array of features
  * @param exceededTransferLimit true if the transfer limit was exceeded
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFindFeatureSet(
                          results: Array[MapFindFeature],
                          exceededTransferLimit: Option[Boolean] = None
                        ) extends ResultSet

/**
  * JSON reader/writer for map find feature sets.
  */
object MapFindFeatureSet {

  /**
   * Has no results and no transfer-limit flag.
   */
  def empty: MapFindFeatureSet = MapFindFeatureSet(Array.empty[MapFindFeature])

  /**
   * A missing "results" field fails the whole read, while an absent or null
   * "exceededTransferLimit" becomes None.
   */
  implicit val mapFindFeatureSetReads: Reads[MapFindFeatureSet] = (
    (JsPath \ "results").read[Array[MapFindFeature]] and
      (JsPath \ "exceededTransferLimit").readNullable[Boolean]
    )(MapFindFeatureSet.apply _)

  /**
   * When the flag is None, the key is left out of the output rather than written as null.
   */
  implicit val mapFindFeatureSetWrites: OWrites[MapFindFeatureSet] = (
    (JsPath \ "results").write[Array[MapFindFeature]] and
      (JsPath \ "exceededTransferLimit").writeNullable[Boolean]
    )(unlift(MapFindFeatureSet.unapply))

}
