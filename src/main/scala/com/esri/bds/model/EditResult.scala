/*
 * Models the outcome of one edit: an object id, a success flag and an optional global id and
 * error, with JSON mappings for both Jackson and play-json. The play-json reads and writes use the
 * same four keys, so a written result reads back with the same fields.
 */
package com.esri.bds.model

import play.api.libs.functional.syntax._
import play.api.libs.json._

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson skips JSON properties this class lacks instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class EditResult (
                        objectId: String,
                        success: Boolean,
                        globalId: Option[String] = None,
                        error: Option[AGSError] = None
                      )

/**
 * Reading fails if objectId is not a string or success is not a boolean, while an absent or null
 * globalId or error becomes None. Writing omits any key whose value is None.
 */
object EditResult {
  // play-json read
  implicit val editResultReads: Reads[EditResult] = (
    (__ \ "objectId").read[String] and
      (__ \ "success").read[Boolean] and
      (__ \ "globalId").readNullable[String] and
      (__ \ "error").readNullable[AGSError]
    ) (EditResult.apply _)

  // play-json write
  implicit val editResultWrites: Writes[EditResult] = (
    (__ \ "objectId").write[String] and
      (__ \ "success").write[Boolean] and
      (__ \ "globalId").writeNullable[String] and
      (__ \ "error").writeNullable[AGSError]
    ) ((editResult: EditResult) => (editResult.objectId, editResult.success, editResult.globalId, editResult.error))

}
