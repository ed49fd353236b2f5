/*
 * Models a service description as either a map service or a feature service, each made of a
 * required half and an optional half. Both halves read from and write to the same flat JSON
 * object, so their keys sit on one level. The trait's format chooses the layout on read by trying
 * to parse, and on write by checking the runtime class.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait ServiceInfo

object ServiceInfo {
  implicit val serviceInfoFormatter: Format[ServiceInfo] = new Format[ServiceInfo] {

    // Tries the map service layout first, then the feature service layout
    override def reads(json: JsValue): JsResult[ServiceInfo] = {
      // Because the map layout is tried first, JSON that fits both layouts always becomes a
      // MapServiceInfo.
      Json.fromJson[MapServiceInfo](json)(MapServiceInfo.format) match {
        case result: JsSuccess[_] =>
          result
        case _: JsError =>
          Json.fromJson[FeatureServiceInfo](json)(FeatureServiceInfo.format) match {
            case result: JsSuccess[_] =>
              result
            case _: JsError =>
              // The errors from both attempts are dropped, and the returned error holds only the
              // input JSON.
              JsError(s"Failed to parse the LayerInfo JSON: $json")
          }
      }
    }

    override def writes(serviceInfo: ServiceInfo): JsValue = {
      // A null value fails both checks and is written as JsNull.
      if (serviceInfo.isInstanceOf[MapServiceInfo]) {
        Json.toJson(serviceInfo.asInstanceOf[MapServiceInfo])(MapServiceInfo.format)
      } else if (serviceInfo.isInstanceOf[FeatureServiceInfo]) {
        Json.toJson(serviceInfo.asInstanceOf[FeatureServiceInfo])(FeatureServiceInfo.format)
      } else JsNull
    }

  }
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureServiceInfo(required: FeatureServiceInfoRequired,
                              optional: FeatureServiceInfoOptional
                             ) extends ServiceInfo

object FeatureServiceInfo {

  implicit val reads: Reads[FeatureServiceInfo] = (
    JsPath.read[FeatureServiceInfoRequired] and
      JsPath.read[FeatureServiceInfoOptional]
    )(FeatureServiceInfo.apply _)

  implicit val writes: Writes[FeatureServiceInfo] = (
    JsPath.write[FeatureServiceInfoRequired] and
      JsPath.write[FeatureServiceInfoOptional]
    )(unlift(FeatureServiceInfo.unapply))

  /**
   * Pairs these Reads and Writes so that the trait's format can pass them explicitly.
   */
  implicit val format: Format[FeatureServiceInfo] = Format(reads, writes)

}

@JsonIgnoreProperties(ignoreUnknown = true)
case class MapServiceInfo(required: MapServiceInfoRequired,
                          optional: MapServiceInfoOptional
                         ) extends ServiceInfo

object MapServiceInfo {

  implicit val reads: Reads[MapServiceInfo] = (
    JsPath.read[MapServiceInfoRequired] and
      JsPath.read[MapServiceInfoOptional]
    )(MapServiceInfo.apply _)

  implicit val writes: Writes[MapServiceInfo] = (
    JsPath.write[MapServiceInfoRequired] and
      JsPath.write[MapServiceInfoOptional]
    )(unlift(MapServiceInfo.unapply))

  implicit val format: Format[MapServiceInfo] = Format(reads, writes)

}
