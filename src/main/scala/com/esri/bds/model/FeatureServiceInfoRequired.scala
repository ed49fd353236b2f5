/*
 * Holds the core feature service description: layers, tables, version, record limit, spatial
 * reference and two extents, with a Play JSON format for them. Every key is required on read, so
 * defaults such as currentVersion 10.5 and maxRecordCount 1000 apply only when the object is built
 * in code.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath, Reads, Writes}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureServiceInfoRequired(layers: Array[LayerInfo] = Array.empty,
                                      currentVersion: Double = 10.5,
                                      maxRecordCount: Int = 1000,
                                      tables: Array[Table] = Array.empty,
                                      spatialReference: SpatialReference = SpatialReference(),
                                      initialExtent: Extent = Extent(),
                                      fullExtent: Extent = Extent())

object FeatureServiceInfoRequired {

  /**
   * The two arrays get Formats built from Play's ArrayReads and arrayWrites for their element
   * types. The spatial reference and both extents use their companions' named Reads and Writes.
   */
  implicit val featureServiceInfoRequiredFormat: Format[FeatureServiceInfoRequired] = (
    (JsPath \ "layers").format(Format(Reads.ArrayReads[LayerInfo], Writes.arrayWrites[LayerInfo])) and
      (JsPath \ "currentVersion").format[Double] and
      (JsPath \ "maxRecordCount").format[Int] and
      (JsPath \ "tables").format(Format(Reads.ArrayReads[Table], Writes.arrayWrites[Table])) and
      (JsPath \ "spatialReference").format(Format(SpatialReference.spatialReferenceReads, SpatialReference.spatialReferenceWrites)) and
      (JsPath \ "initialExtent").format(Format(Extent.extentReads, Extent.extentWrites)) and
      (JsPath \ "fullExtent").format(Format(Extent.extentReads, Extent.extentWrites))
    )(FeatureServiceInfoRequired.apply, unlift(FeatureServiceInfoRequired.unapply))

}
