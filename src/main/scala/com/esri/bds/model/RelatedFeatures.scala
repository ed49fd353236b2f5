/*
 * Names a features URL and a join field, with separate Play Reads and OWrites over those two keys.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{OWrites, Reads, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class RelatedFeatures(featuresUrl: String = "",
                           joinField: String = "id")

object RelatedFeatures {

  /**
   * Both keys are required, so the "id" joinField default applies only when the object is built in
   * code.
   */
  implicit val relatedFeaturesReads: Reads[RelatedFeatures] = (
    (JsPath \ "featuresUrl").read[String] and
      (JsPath \ "joinField").read[String]
    )(RelatedFeatures.apply _)

  implicit val relatedFeaturesWrites: OWrites[RelatedFeatures] = (
    (JsPath \ "featuresUrl").write[String] and
      (JsPath \ "joinField").write[String]
    )(unlift(RelatedFeatures.unapply))

}
