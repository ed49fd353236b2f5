/*
 * Converts a feature layer description to and from one flat JSON object with Play JSON. Its fields
 * are split into required, optional and capabilities parts, each read and written at the root
 * path.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Describes an ArcGIS Feature Layer.
  *
  * @constructor create a new feature layer description.
  * @param required required attributes.
  * @param optional optional attributes.
  * @param capabilities layer capabilities.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureLayerDetails(required: FeatureLayerDetailsRequired,
                               optional: FeatureLayerDetailsOptional = FeatureLayerDetailsOptional(),
                               capabilities: FeatureLayerDetailsCapabilities = FeatureLayerDetailsCapabilities()
                              ) extends LayerInfo

object FeatureLayerDetails {

  /**
   * Each part reads from the same whole object rather than a nested key, and if any parts fail,
   * the errors of all failing parts are combined.
   */
  implicit val reads: Reads[FeatureLayerDetails] = (
    JsPath.read[FeatureLayerDetailsRequired] and
      JsPath.read[FeatureLayerDetailsOptional] and
      JsPath.read[FeatureLayerDetailsCapabilities]
    ) (FeatureLayerDetails.apply _)

  /**
   * The three parts that unapply returns write their fields side by side into one object.
   */
  implicit val writes: Writes[FeatureLayerDetails] = (
    JsPath.write[FeatureLayerDetailsRequired] and
      JsPath.write[FeatureLayerDetailsOptional] and
      JsPath.write[FeatureLayerDetailsCapabilities]
    ) (unlift(FeatureLayerDetails.unapply))

  /**
   * Bundles the reads and writes into one value for code that needs a Format.
   */
  implicit val format: Format[FeatureLayerDetails] = Format(reads, writes)
}
