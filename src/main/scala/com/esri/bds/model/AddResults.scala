/*
 * Reads an add-results reply as an EditResult array plus its RequestInfo, but writes back only the
 * array.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class AddResults(addResults: Array[EditResult], requestInfo: RequestInfo)

object AddResults {

  implicit val addResultsReads: Reads[AddResults] = (
    (JsPath \ "addResults").read[Array[EditResult]] and
      (JsPath \ "requestInfo").read[RequestInfo]
    ) (AddResults.apply _)

  implicit val addResultsWrites: Writes[AddResults] = (
    (JsPath \ "addResults").write[Array[EditResult]] and
      (JsPath \ "nothing").writeNullable[String]
    ) ((a: AddResults) => (a.addResults, None))

}
