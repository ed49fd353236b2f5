/*
 * Holds one ownership flag, whether others may query features, defaulting to true in Scala code;
 * Jackson skips unknown fields when reading it.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

@JsonIgnoreProperties(ignoreUnknown = true)
case class OwnershipBasedAccessControlForFeatures
(
  allowOthersToQuery: Boolean = true
)

object OwnershipBasedAccessControlForFeatures {
  /**
   * The Play macro maps the single field to one same-named JSON key.
   */
  implicit val format: Format[OwnershipBasedAccessControlForFeatures] = Json.format[OwnershipBasedAccessControlForFeatures]
}
