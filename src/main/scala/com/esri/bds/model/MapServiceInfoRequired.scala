/*
 * Models the structural half of a map service's metadata (layers, tables, optional time info,
 * version, spatial reference, extents, scale range and record and image limits) as a case class,
 * with a Play JSON Format that maps it to and from JSON. The two array fields are read and written
 * element by element through the LayerInfo and Table formats. The spatial reference and both
 * extents use their companions' named Reads and Writes, which are passed explicitly and not looked
 * up implicitly.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath, Reads, Writes}
import play.api.libs.functional.syntax._

/**
 * layers and tables are arrays, so equality compares them by reference, not by content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapServiceInfoRequired(layers: Array[LayerInfo] = Array.empty,
                                  timeInfo: Option[TimeInfo] = None,
                                  currentVersion: Double = 10.5,
                                  tables: Array[Table] = Array.empty,
                                  spatialReference: SpatialReference = SpatialReference(),
                                  initialExtent: Extent = Extent(),
                                  fullExtent: Extent = Extent(),
                                  minScale: Double = 0.0,
                                  maxScale: Double = 0.0,
                                  maxRecordCount: Int = 1000,
                                  maxImageHeight: Int = 4096,
                                  maxImageWidth: Int = 4096)

/**
 * The builder combines twelve path formats in constructor order, and a read collects the errors
 * for all failing paths into one JsError. For example, a JSON body whose maxRecordCount is the
 * string "1000" fails at that path, because format[Int] accepts only a JSON number that fits an
 * Int. Constructor defaults do not fill in missing keys.
 */
object MapServiceInfoRequired {

  /**
   * Every key except timeInfo is required on read, so minScale and maxScale must be sent even when
   * 0.0. timeInfo is left out on write when None.
   */
  implicit val format: Format[MapServiceInfoRequired] = (
    (JsPath \ "layers").format(Format(Reads.ArrayReads[LayerInfo], Writes.arrayWrites[LayerInfo])) and
      (JsPath \ "timeInfo").formatNullable[TimeInfo] and
      (JsPath \ "currentVersion").format[Double] and
      (JsPath \ "tables").format(Format(Reads.ArrayReads[Table], Writes.arrayWrites[Table])) and
      (JsPath \ "spatialReference").format(Format(SpatialReference.spatialReferenceReads, SpatialReference.spatialReferenceWrites)) and
      (JsPath \ "initialExtent").format(Format(Extent.extentReads, Extent.extentWrites)) and
      (JsPath \ "fullExtent").format(Format(Extent.extentReads, Extent.extentWrites)) and
      (JsPath \ "minScale").format[Double] and
      (JsPath \ "maxScale").format[Double] and
      (JsPath \ "maxRecordCount").format[Int] and
      (JsPath \ "maxImageHeight").format[Int] and
      (JsPath \ "maxImageWidth").format[Int]
    )(MapServiceInfoRequired.apply, unlift(MapServiceInfoRequired.unapply))

}
