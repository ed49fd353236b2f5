/*
 * Holds a table's capability flags and a nested advanced-query capability object, and maps them to
 * and from JSON for Jackson and Play JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Jackson skips unknown JSON properties when it binds this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetailsCapabilities(
                                   hasAttachments: Boolean = false,

                                   supportsStatistics: Boolean = true,

                                   supportsAdvancedQueries: Boolean = true,

                                   useStandardizedQueries: Boolean = true,

                                   advancedQueryCapabilities: AdvancedLayerCapabilities = AdvancedLayerCapabilities()
                                   )

object TableDetailsCapabilities {
  /**
   * Each of the five keys must be present when reading, because none uses formatNullable, so the
   * constructor defaults do not fill in missing keys. Writing always outputs all five keys.
   */
  implicit val format: Format[TableDetailsCapabilities] = (
    (JsPath \ "hasAttachments").format[Boolean] and
      (JsPath \ "supportsStatistics").format[Boolean] and
      (JsPath \ "supportsAdvancedQueries").format[Boolean] and
      (JsPath \ "useStandardizedQueries").format[Boolean] and
      (JsPath \ "advancedQueryCapabilities").format(AdvancedLayerCapabilities.format)
    )(TableDetailsCapabilities.apply _, unlift(TableDetailsCapabilities.unapply))
}
