/*
 * Defines Play JSON formats for two delete responses: a list of per-item results and a
 * success/count summary. Each Reads requires requestInfo, but each Writes leaves it out, so a
 * read-then-write round trip loses it.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, JsPath, Writes}

@JsonIgnoreProperties(ignoreUnknown = true)
case class DeleteResults(deleteResults: Array[EditResult], requestInfo: RequestInfo)

object DeleteResults {

  /**
   * Both keys must be present with the right types, or the read yields a JsError. EditResult and
   * RequestInfo each need an implicit Reads in scope.
   */
  implicit val deleteResultsReads: Reads[DeleteResults] = (
      (JsPath \ "deleteResults").read[Array[EditResult]] and
      (JsPath \ "requestInfo").read[RequestInfo]
      ) (DeleteResults.apply _)

  // RequestInfo is not written; "nothing" is always emitted as absent
  implicit val deleteResultsWrites: Writes[DeleteResults] = (
      (JsPath \ "deleteResults").write[Array[EditResult]] and
      (JsPath \ "nothing").writeNullable[String]
      ) ((d: DeleteResults) => (d.deleteResults, None))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class DeleteResultsBasic(success: Boolean, count: Long, requestInfo: RequestInfo)

object DeleteResultsBasic {

  implicit val deleteResultsBasicReads: Reads[DeleteResultsBasic] = (
      (JsPath \ "success").read[Boolean] and
      (JsPath \ "count").read[Long] and
      (JsPath \ "requestInfo").read[RequestInfo]
      ) (DeleteResultsBasic.apply _)

  /**
   * The output is only {"success": …, "count": …}, because the tuple function drops requestInfo.
   */
  implicit val deleteResultsBasicWrites: Writes[DeleteResultsBasic] = (
      (JsPath \ "success").write[Boolean] and
      (JsPath \ "count").write[Long]
      ) ((d: DeleteResultsBasic) => (d.success, d.count))
}
