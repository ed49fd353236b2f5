package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json.{JsPath, Reads, _}

@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEdit(id: Int, adds: Option[Array[Feature]] = None, updates: Option[Array[Feature]] = None, deletes: Option[Array[String]] = None)

/**
 * A missing or null adds, updates or deletes field reads as None, but a missing id fails the read.
 */
object ApplyEdit {
  // Deletes may arrive as any JSON values; a string is kept as its value, any other as its JSON text
  implicit val editReads: Reads[ApplyEdit] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "adds").readNullable[Array[Feature]] and
    (JsPath \ "updates").readNullable[Array[Feature]] and
    (JsPath \ "deletes").readNullable[Array[JsValue]].map(_.map(_.map { case JsString(id) => id case id => id.toString }))
  )(ApplyEdit.apply _)

  /**
   * Deletes are written as JSON strings, so a delete read as the number 5 or the string "5" is
   * written back as "5".
   */
  implicit val editWrites: Writes[ApplyEdit] = (
    (JsPath \ "id").write[Int] and
    (JsPath \ "adds").writeNullable[Array[Feature]] and
    (JsPath \ "updates").writeNullable[Array[Feature]] and
    (JsPath \ "deletes").writeNullable[Array[String]]
  )(unlift(ApplyEdit.unapply))
}
