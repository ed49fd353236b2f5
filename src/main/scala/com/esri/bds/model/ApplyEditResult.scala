/*
 * Holds the outcome of applying add, update and delete edits for one id, with Play JSON readers
 * and writers that map each field to a key of the same name.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{ JsPath, Reads, Writes }

@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEditResult(
    id: Option[Int],
    addResults: Option[Array[EditResult]] = None,
    updateResults: Option[Array[EditResult]] = None,
    deleteResults: Option[Array[EditResult]] = None)

object ApplyEditResult {
  /**
   * Each key is read with readNullable, so a missing or null key becomes None rather than failing.
   * The arrays need an implicit Reads[EditResult] in scope.
   */
  implicit val applyEditResultReads: Reads[ApplyEditResult] = (
    (JsPath \ "id").readNullable[Int] and
    (JsPath \ "addResults").readNullable[Array[EditResult]] and
    (JsPath \ "updateResults").readNullable[Array[EditResult]] and
    (JsPath \ "deleteResults").readNullable[Array[EditResult]]
  )((id, addResults, updateResults, deleteResults) =>
    new ApplyEditResult(id, addResults, updateResults, deleteResults))

  /**
   * writeNullable leaves out any key whose value is None, so ApplyEditResult(Some(3)) writes
   * {"id":3}.
   */
  implicit val applyEditResultWrites: Writes[ApplyEditResult] = (
    (JsPath \ "id").writeNullable[Int] and
    (JsPath \ "addResults").writeNullable[Array[EditResult]] and
    (JsPath \ "updateResults").writeNullable[Array[EditResult]] and
    (JsPath \ "deleteResults").writeNullable[Array[EditResult]]
  )((result: ApplyEditResult) =>
    (result.id, result.addResults, result.updateResults, result.deleteResults))
}
