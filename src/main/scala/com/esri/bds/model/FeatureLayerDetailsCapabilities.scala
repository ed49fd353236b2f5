/*
 * Models a feature layer's capability flags and maps them to and from JSON. The case class holds
 * fifteen settings, with defaults for code that builds it directly. Jackson skips unknown
 * properties, while the Play `Format` in the companion maps each field to a JSON key of the same
 * name.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureLayerDetailsCapabilities(
    syncCanReturnChanges: Boolean = false,
    isDataVersioned: Boolean = false,
    supportsRollbackOnFailureParameter: Boolean = false,
    supportsStatistics: Boolean = true,
    supportsAdvancedQueries: Boolean = true,
    supportsValidateSQL: Boolean = true,
    supportsCalculate: Boolean = true,
    supportsApplyEditsWithGlobalIds: Boolean = false,
    advancedQueryCapabilities: AdvancedLayerCapabilities = AdvancedLayerCapabilities(),
    ownershipBasedAccessControlForFeatures: Option[OwnershipBasedAccessControlForFeatures] =
      Option(OwnershipBasedAccessControlForFeatures()),
    hasM: Boolean = false,
    hasZ: Boolean = false,
    allowGeometryUpdates: Boolean = false,
    hasAttachments: Boolean = false,
    useStandardizedQueries: Boolean = true) {
}

object FeatureLayerDetailsCapabilities {
  /**
   * Paths must follow the constructor's parameter order, since `apply` and `unapply` bind by
   * position, so swapping two Boolean lines would silently swap their values. Defaults are not
   * used on reads: a missing Boolean key gives a `JsError`. `formatNullable` reads a missing or
   * null ownership key as `None` and leaves the key out when writing `None`.
   */
  implicit val format: Format[FeatureLayerDetailsCapabilities] = (
      (JsPath \ "syncCanReturnChanges").format[Boolean] and
      (JsPath \ "isDataVersioned").format[Boolean] and
      (JsPath \ "supportsRollbackOnFailureParameter").format[Boolean] and
      (JsPath \ "supportsStatistics").format[Boolean] and
      (JsPath \ "supportsAdvancedQueries").format[Boolean] and
      (JsPath \ "supportsValidateSQL").format[Boolean] and
      (JsPath \ "supportsCalculate").format[Boolean] and
      (JsPath \ "supportsApplyEditsWithGlobalIds").format[Boolean] and
      (JsPath \ "advancedQueryCapabilities").format[AdvancedLayerCapabilities] and
      (JsPath \ "ownershipBasedAccessControlForFeatures").formatNullable[OwnershipBasedAccessControlForFeatures] and
      (JsPath \ "hasM").format[Boolean] and
      (JsPath \ "hasZ").format[Boolean] and
      (JsPath \ "allowGeometryUpdates").format[Boolean] and
      (JsPath \ "hasAttachments").format[Boolean] and
      (JsPath \ "useStandardizedQueries").format[Boolean]
    )(FeatureLayerDetailsCapabilities.apply, unlift(FeatureLayerDetailsCapabilities.unapply))
}
