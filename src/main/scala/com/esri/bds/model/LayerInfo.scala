/*
 * Defines a layer-description trait with a JSON Format that, when reading, returns the first
 * subtype format that succeeds and, when writing, dispatches on the runtime class;
 * FeatureLayerInfo carries only an id and a name.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
trait LayerInfo

object LayerInfo {
  implicit val layerInfoFormatter = new Format[LayerInfo] {
    // Tries the detailed layer formats first, then falls back to the summary ones
    override def reads(json: JsValue): JsResult[LayerInfo] = {
      Json.fromJson[MapLayerDetails](json) match {
        case success: JsSuccess[MapLayerDetails] => success
        // Errors from each failed attempt are dropped; only the final message, which embeds the
        // whole input, is reported.
        case JsError(_) =>
          Json.fromJson[FeatureLayerDetails](json) match {
            case success: JsSuccess[FeatureLayerDetails] => success
            case JsError(_) =>
              Json.fromJson[MapLayerInfo](json) match {
                case success: JsSuccess[MapLayerInfo] => success
                case JsError(_) =>
                  // Tried last because it needs only an Int "id" and a String "name" and Play
                  // reads ignore extra keys, so any object with those two keys would match.
                  Json.fromJson[FeatureLayerInfo](json) match {
                    case success: JsSuccess[FeatureLayerInfo] => success
                    case JsError(_) => JsError(s"Failed to parse the LayerInfo JSON: $json")
                  }
              }
          }
      }
    }

    override def writes(layerDetails: LayerInfo): JsValue = {
      layerDetails match {
        case layerInfo: FeatureLayerInfo =>
          Json.toJson(layerInfo)
        case layerInfo: MapLayerInfo =>
          Json.toJson(layerInfo)
        case fld: FeatureLayerDetails =>
          Json.toJson(fld)
        case mld: MapLayerDetails =>
          Json.toJson(mld)
        // Any other LayerInfo implementation is written as JSON null rather than failing.
        case _ => JsNull
      }
    }
  }
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureLayerInfo(id: Int, name: String) extends LayerInfo

object FeatureLayerInfo {
  implicit val format: Format[FeatureLayerInfo] = (
    (JsPath \ "id").format[Int] and
      (JsPath \ "name").format[String]
    )(FeatureLayerInfo.apply, unlift(FeatureLayerInfo.unapply))
}
