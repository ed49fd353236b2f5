/*
 * Holds one stream transport with its token and URL list, with Play Reads and OWrites over the
 * same three keys.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{OWrites, Reads, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class StreamURL(transport: String,
                     token: String,
                     urls: Array[String])

object StreamURL {

  /**
   * All three keys are required and have no defaults, so a stream URL missing any of them fails
   * the read.
   */
  implicit val streamURLReads: Reads[StreamURL] = (
    (JsPath \ "transport").read[String] and
      (JsPath \ "token").read[String] and
      (JsPath \ "urls").read[Array[String]]
    )(StreamURL.apply _)

  implicit val streamURLWrites: OWrites[StreamURL] = (
    (JsPath \ "transport").write[String] and
      (JsPath \ "token").write[String] and
      (JsPath \ "urls").write[Array[String]]
    )(unlift(StreamURL.unapply))

}
