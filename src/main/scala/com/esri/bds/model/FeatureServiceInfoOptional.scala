/*
 * Holds the optional settings of a feature service, with a Play JSON format over fifteen keys and
 * an implicit cloner. The strings, the booleans and editorTrackingInfo are required on read
 * despite their defaults, while syncEnabled, documentInfo, xssPreventionInfo and adminServiceInfo
 * may be missing or null. cloneWithoutAdminInfo returns a copy with both the XSS and the admin
 * info cleared, so writing the copy leaves out those two keys.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureServiceInfoOptional(serviceDescription: String = "",
                                      syncEnabled: Option[Boolean] = Option(false),
                                      capabilities: String = "Query",
                                      description: String = "",
                                      copyrightText: String = "",
                                      units: String = "esriDecimalDegrees",
                                      documentInfo: Option[DocumentInfo] = Option(DocumentInfo()),
                                      enableZDefaults: Boolean = false,
                                      hasVersionedData: Boolean = false,
                                      allowGeometryUpdates: Boolean = true,
                                      supportsDisconnectedEditing: Boolean = false,
                                      supportedQueryFormats: String = "JSON",
                                      editorTrackingInfo: EditorTrackingInfo = EditorTrackingInfo(),
                                      xssPreventionInfo: Option[XssPreventionInfo] = None,
                                      adminServiceInfo: Option[AdminServiceInfo] = None)

object FeatureServiceInfoOptional {

  /**
   * Nullable fields read an absent or null key as None and skip None on write. A None read this
   * way differs from the Some(false) and Some(DocumentInfo()) defaults used when building in code.
   */
  implicit val featureServiceInfoOptionalFormat: Format[FeatureServiceInfoOptional] = (
    (JsPath \ "serviceDescription").format[String] and
      (JsPath \ "syncEnabled").formatNullable[Boolean] and
      (JsPath \ "capabilities").format[String] and
      (JsPath \ "description").format[String] and
      (JsPath \ "copyrightText").format[String] and
      (JsPath \ "units").format[String] and
      (JsPath \ "documentInfo").formatNullable[DocumentInfo] and
      (JsPath \ "enableZDefaults").format[Boolean] and
      (JsPath \ "hasVersionedData").format[Boolean] and
      (JsPath \ "allowGeometryUpdates").format[Boolean] and
      (JsPath \ "supportsDisconnectedEditing").format[Boolean] and
      (JsPath \ "supportedQueryFormats").format[String] and
      (JsPath \ "editorTrackingInfo").format[EditorTrackingInfo] and
      (JsPath \ "xssPreventionInfo").formatNullable[XssPreventionInfo] and
      (JsPath \ "adminServiceInfo").formatNullable[AdminServiceInfo]
    )(FeatureServiceInfoOptional.apply, unlift(FeatureServiceInfoOptional.unapply))

  /**
   * The implicit class lets any FeatureServiceInfoOptional call cloneWithoutAdminInfo directly.
   */
  implicit class FeatureServiceInfoOptionalCloner(val optional: FeatureServiceInfoOptional) {

    def cloneWithoutAdminInfo: FeatureServiceInfoOptional = {
      // Arguments follow constructor order, so the two trailing None values clear
      // xssPreventionInfo and adminServiceInfo. Every other field is passed through as the same
      // value.
      FeatureServiceInfoOptional(
        optional.serviceDescription,
        optional.syncEnabled,
        optional.capabilities,
        optional.description,
        optional.copyrightText,
        optional.units,
        optional.documentInfo,
        optional.enableZDefaults,
        optional.hasVersionedData,
        optional.allowGeometryUpdates,
        optional.supportsDisconnectedEditing,
        optional.supportedQueryFormats,
        optional.editorTrackingInfo,
        None,
        None
      )
    }

  }

}
