/*
 * Converts an error's code, message and optional list of detail strings between JSON and a case
 * class using Play JSON, and tells Jackson to skip unknown fields.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class AGSError(code: Int, message: String, details: Option[Array[String]] = None)

object AGSError {

  implicit val agsErrorReads: Reads[AGSError] = (
    (JsPath \ "code").read[Int] and
      (JsPath \ "message").read[String] and
      (JsPath \ "details").readNullable[Array[String]]
    ) (AGSError.apply _)

  implicit val agsErrorWrites: Writes[AGSError] = (
    (JsPath \ "code").write[Int] and
      (JsPath \ "message").write[String] and
      (JsPath \ "details").writeNullable[Array[String]]
    ) ((e: AGSError) => (e.code, e.message, e.details))

}
