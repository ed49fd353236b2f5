/*
 * Models a map layer as three field groups (required, optional and capabilities) that share one
 * flat JSON object, with Play JSON reads and writes that split and merge it.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath, Reads, Writes}

@JsonIgnoreProperties(ignoreUnknown = true)
case class MapLayerDetails(
  required: MapLayerDetailsRequired,
  optional: MapLayerDetailsOptional = MapLayerDetailsOptional(),
  capabilities: MapLayerDetailsCapabilities = MapLayerDetailsCapabilities()
) extends LayerInfo

object MapLayerDetails {
  import play.api.libs.functional.syntax._

  /**
   * Each group is read from the root of the same object, and the whole read fails if any group
   * fails; the constructor defaults are not applied here.
   */
  implicit val reads: Reads[MapLayerDetails] = (
    JsPath.read[MapLayerDetailsRequired] and
    JsPath.read[MapLayerDetailsOptional] and
    JsPath.read[MapLayerDetailsCapabilities]
  )(MapLayerDetails.apply _)

  /**
   * Writes all three groups at the root, merging their fields into one object.
   */
  implicit val writes: Writes[MapLayerDetails] = (
    JsPath.write[MapLayerDetailsRequired] and
    JsPath.write[MapLayerDetailsOptional] and
    JsPath.write[MapLayerDetailsCapabilities]
  )(unlift(MapLayerDetails.unapply))

  implicit val format: Format[MapLayerDetails] = Format(reads, writes)
}
