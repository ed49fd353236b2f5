/*
 * Converts a JSON response holding an updateResults array and a requestInfo object to and from
 * UpdateResults using Play JSON; reading needs both keys, while writing outputs only the
 * updateResults array.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class UpdateResults(updateResults: Array[EditResult], requestInfo: RequestInfo)

object UpdateResults {
  /**
   * If either key is missing or has the wrong shape, validation yields a JsError for that path
   * rather than an UpdateResults.
   */
  implicit val updateResultsReads: Reads[UpdateResults] = (
    (JsPath \ "updateResults").read[Array[EditResult]] and
      (JsPath \ "requestInfo").read[RequestInfo]
    )(UpdateResults.apply _)

  // requestInfo is not written; the second field is always left empty
  implicit val updateResultsWrites: Writes[UpdateResults] = (
    (JsPath \ "updateResults").write[Array[EditResult]] and
      (JsPath \ "nothing").writeNullable[String]
    )((u: UpdateResults) => (u.updateResults, None))
}
