/*
 * Describes which advanced query features a layer supports, readable as JSON by both Jackson and
 * Play JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._

/**
 * Jackson skips JSON properties that match no constructor field instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class AdvancedLayerCapabilities(supportsPagination: Boolean = true,
                                     supportsQueryWithDistance: Boolean = true,
                                     supportsReturningQueryExtent: Boolean = true,
                                     supportsStatistics: Boolean = true,
                                     supportsOrderBy: Boolean = true,
                                     supportsDistinct: Boolean = true,
                                     supportsLod: Option[Boolean] = Option(true),
                                     useStandardizedQueries: Option[Boolean] = None,
                                     supportsTrueCurve: Option[Boolean] = None)

object AdvancedLayerCapabilities {
  /**
   * The macro maps each constructor field to a key of the same name; None options are left out
   * when writing, and a missing key for a plain Boolean makes reading fail.
   */
  implicit val format: Format[AdvancedLayerCapabilities] = Json.format[AdvancedLayerCapabilities]
}
