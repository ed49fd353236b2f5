/*
 * Describes a stream service: its fields, geometry, spatial reference, time settings, related
 * features and stream URLs, with Play JSON reads and writes. Reading treats description,
 * objectIdField and drawingInfo as optional and stores null when they are absent, while every
 * other key is required. Writing builds the object by hand, giving geometryType by its name and
 * timeInfo through the TimeInfo writes declared here.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json._
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class StreamServiceInfo(description: String = "",
                             objectIdField: String = null,
                             timeInfo: Option[TimeInfo] = None,
                             geometryType: EsriGeometryType = EsriGeometryType.esriGeometryPoint,
                             geometryField: String = "Geometry",
                             spatialReference: SpatialReference = SpatialReference(),
                             drawingInfo: JsObject = null,
                             fields: Array[Field] = Array.empty,
                             relatedFeatures: RelatedFeatures = RelatedFeatures(),
                             currentVersion: String = "10.5.0",
                             streamUrls: Array[StreamURL] = Array.empty,
                             capabilities: String = "broadcast,subscribe")

object StreamServiceInfo {

  /**
   * Keys follow TimeInfo's constructor order, because unlift(TimeInfo.unapply) supplies the nine
   * values in that order. Option fields written with writeNullable are left out when None, and the
   * time reference and export options use their companions' named Writes.
   */
  implicit val timeInfoWrites: OWrites[TimeInfo] = (
    (JsPath \ "startTimeField").writeNullable[String] and
      (JsPath \ "timeExtent").write[Array[Long]] and
      (JsPath \ "endTimeField").writeNullable[String] and
      (JsPath \ "trackIdField").writeNullable[String] and
      (JsPath \ "timeInterval").write[Long] and
      (JsPath \ "timeIntervalUnits").write[String] and
      (JsPath \ "hasLiveData").write[Boolean] and
      (JsPath \ "timeReference").writeNullable[TimeReference](TimeReference.timeReferenceWrites) and
      (JsPath \ "exportOptions").writeNullable[TimeExportOptions](TimeExportOptions.timeExportOptionsWrites)
    )(unlift(TimeInfo.unapply))

  /**
   * Case class defaults are not used on read. A missing description gives null rather than "", and
   * a missing geometryField, currentVersion or capabilities fails the read instead of falling back
   * to "Geometry", "10.5.0" or "broadcast,subscribe". geometryType is read as a plain string and
   * turned into the enum by EsriGeometryType.fromString.
   */
  implicit val streamServiceInfoReads: Reads[StreamServiceInfo] = (
    (JsPath \ "description").readNullable[String] and
      (JsPath \ "objectIdField").readNullable[String] and
      (JsPath \ "timeInfo").readNullable[TimeInfo] and
      (JsPath \ "geometryType").read[String] and
      (JsPath \ "geometryField").read[String] and
      (JsPath \ "spatialReference").read[SpatialReference](SpatialReference.spatialReferenceReads) and
      (JsPath \ "drawingInfo").readNullable[JsObject] and
      (JsPath \ "fields").read[Array[Field]](Reads.ArrayReads[Field]) and
      (JsPath \ "relatedFeatures").read[RelatedFeatures](RelatedFeatures.relatedFeaturesReads) and
      (JsPath \ "currentVersion").read[String] and
      (JsPath \ "streamUrls").read[Array[StreamURL]](Reads.ArrayReads[StreamURL]) and
      (JsPath \ "capabilities").read[String]
    )((description, objectIdField, timeInfo, geometryType, geometryField, spatialReference, drawingInfo, fields, relatedFeatures, currentVersion, streamUrls, capabilities) =>
    StreamServiceInfo(description.orNull, objectIdField.orNull, timeInfo, EsriGeometryType.fromString(geometryType), geometryField,
      spatialReference, drawingInfo.orNull, fields, relatedFeatures, currentVersion, streamUrls, capabilities))

  /**
   * Every key is always written. Null description, objectIdField or drawingInfo values from a
   * sparse read are written as JSON null.
   */
  implicit val streamServiceInfoWrites = new Writes[StreamServiceInfo] {
    // The "timeInfo" entry resolves to the implicit timeInfoWrites above, and "spatialReference",
    // "fields", "relatedFeatures" and "streamUrls" rely on implicit Writes for their types being
    // in scope. geometryType is written only as its name.
    override def writes(serviceInfo: StreamServiceInfo) = Json.obj(
      "description" -> serviceInfo.description,
      "objectIdField" -> serviceInfo.objectIdField,
      "timeInfo" -> serviceInfo.timeInfo,
      "geometryType" -> serviceInfo.geometryType.name,
      "geometryField" -> serviceInfo.geometryField,
      "spatialReference" -> serviceInfo.spatialReference,
      "drawingInfo" -> Option(serviceInfo.drawingInfo),
      "fields" -> serviceInfo.fields,
      "relatedFeatures" -> serviceInfo.relatedFeatures,
      "currentVersion" -> serviceInfo.currentVersion,
      "streamUrls" -> serviceInfo.streamUrls,
      "capabilities" -> serviceInfo.capabilities
    )
  }

}
