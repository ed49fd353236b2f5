/*
 * Describes what a map layer can do, with defaults for each flag: boolean capability switches plus
 * nested ownership access control and advanced query settings. Jackson skips unknown JSON
 * properties, and Play JSON uses the companion's derived format.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

/**
  * Details of the map layer capabilities.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapLayerDetailsCapabilities(
                                        defaultVisibility: Boolean = true,
                                        hasAttachments: Boolean = false,
                                        canModifyLayer: Boolean = false,
                                        canScaleSymbols: Boolean = false,
                                        hasLabels: Boolean = false,
                                        supportsStatistics: Boolean = true,
                                        supportsAdvancedQueries: Boolean = true,
                                        ownershipBasedAccessControlForFeatures: Option[OwnershipBasedAccessControlForFeatures] = Option(OwnershipBasedAccessControlForFeatures()),
                                        useStandardizedQueries: Boolean = true,
                                        advancedQueryCapabilities: AdvancedLayerCapabilities = AdvancedLayerCapabilities()
                                      )

/**
 * Defining the format in the companion puts it in implicit scope, so Play JSON finds it without an
 * explicit import.
 */
object MapLayerDetailsCapabilities {
  /**
   * The macro needs implicit Formats for OwnershipBasedAccessControlForFeatures and
   * AdvancedLayerCapabilities in scope. The Option field is handled as nullable.
   */
  implicit val format: Format[MapLayerDetailsCapabilities] = Json.format[MapLayerDetailsCapabilities]
}
