/*
 * Models the descriptive, service-level half of a map service's metadata as a case class with
 * defaults, and provides a Play JSON Format for reading and writing it, plus an enrichment that
 * copies an instance with the admin section removed. The Format ties fifteen JSON keys to the
 * constructor through apply and unlift(unapply), so key order and field order must match one for
 * one. The constructor defaults apply only when code builds an instance directly. JSON reads need
 * every key, with no fallback to a default.
 */
package com.esri.bds.model

import javax.imageio.ImageIO

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

/**
 * The image format default depends on the running JVM, so the default value can differ between
 * hosts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapServiceInfoOptional(serviceDescription: String = "",
                                  mapName: String = "Layers",
                                  description: String = "",
                                  copyrightText: String = "",
                                  supportsDynamicLayers: Boolean = false,
                                  singleFusedMapCache: Boolean = false,
                                  units: String = "esriDecimalDegrees",
                                  supportedImageFormatTypes: String = ImageIO.getWriterFormatNames.map(_.toLowerCase).distinct.mkString(","),
                                  documentInfo: DocumentInfo = DocumentInfo(),
                                  exportTilesAllowed: Boolean = false,
                                  capabilities: String = "Map,Query",
                                  supportedQueryFormats: String = "JSON",
                                  supportedExtensions: String = "",
                                  tileServers: String = "",
                                  adminServiceInfo: Option[AdminServiceInfo] = None)

/**
 * Because the Format and the implicit class sit in the companion, the compiler finds both through
 * implicit scope for MapServiceInfoOptional with no import at the call site.
 */
object MapServiceInfoOptional {

  /**
   * Unlike the feature layout, documentInfo is required here and not nullable. Only
   * adminServiceInfo may be missing.
   */
  implicit val mapServiceInfoOptionalFormat: Format[MapServiceInfoOptional] = (
    (JsPath \ "serviceDescription").format[String] and
      (JsPath \ "mapName").format[String] and
      (JsPath \ "description").format[String] and
      (JsPath \ "copyrightText").format[String] and
      (JsPath \ "supportsDynamicLayers").format[Boolean] and
      (JsPath \ "singleFusedMapCache").format[Boolean] and
      (JsPath \ "units").format[String] and
      (JsPath \ "supportedImageFormatTypes").format[String] and
      (JsPath \ "documentInfo").format[DocumentInfo] and
      (JsPath \ "exportTilesAllowed").format[Boolean] and
      (JsPath \ "capabilities").format[String] and
      (JsPath \ "supportedQueryFormats").format[String] and
      (JsPath \ "supportedExtensions").format[String] and
      (JsPath \ "tileServers").format[String] and
      (JsPath \ "adminServiceInfo").formatNullable[AdminServiceInfo]
    )(MapServiceInfoOptional.apply, unlift(MapServiceInfoOptional.unapply))

  /**
   * Enriches any MapServiceInfoOptional so that it can call cloneWithoutAdminInfo as if it were a
   * member, and the wrapped instance is never changed.
   */
  implicit class MapServiceInfoOptionalCloner(val optional: MapServiceInfoOptional) {

    /**
     * Only adminServiceInfo is cleared. The arguments are positional, so new fields must be added
     * here in declaration order.
     */
    def cloneWithoutAdminInfo: MapServiceInfoOptional = {
      // With the current fields, the result equals optional.copy(adminServiceInfo = None). For
      // example, an instance with mapName "Layers" and adminServiceInfo Some(info) yields mapName
      // "Layers" and None. When the Format writes that result, formatNullable leaves out the
      // adminServiceInfo key entirely.
      MapServiceInfoOptional(
        optional.serviceDescription,
        optional.mapName,
        optional.description,
        optional.copyrightText,
        optional.supportsDynamicLayers,
        optional.singleFusedMapCache,
        optional.units,
        optional.supportedImageFormatTypes,
        optional.documentInfo,
        optional.exportTilesAllowed,
        optional.capabilities,
        optional.supportedQueryFormats,
        optional.supportedExtensions,
        optional.tileServers,
        None
      )
    }

  }

}
