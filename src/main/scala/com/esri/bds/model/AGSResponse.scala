/*
 * Puts one AGSError under an "error" key, reading and writing it with AGSError's implicit formats.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class AGSResponse(error: AGSError)

object AGSResponse {

  /**
   * unlift turns unapply into the plain function that contramap needs.
   */
  implicit val agsResponseWrites: OWrites[AGSResponse] = (JsPath \ "error").write[AGSError].contramap(unlift(AGSResponse.unapply))

  implicit val agsResponseReads: Reads[AGSResponse] = (JsPath \ "error").read[AGSError].map(AGSResponse(_))

}
