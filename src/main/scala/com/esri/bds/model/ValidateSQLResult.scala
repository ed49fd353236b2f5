/*
 * Models a SQL validation outcome as a validity flag plus optional error code and description
 * pairs, with Play JSON readers and writers whose array formats find the error formats implicitly.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, OWrites, Reads}

@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLError(errorCode: Int, description: String)

object ValidateSQLError {
  implicit val validateSQLErrorWrites: OWrites[ValidateSQLError] = (
    (JsPath \ "errorCode").write[Int] and
      (JsPath \ "description").write[String]
    )(unlift(ValidateSQLError.unapply))
  implicit val validateSQLErrorReads: Reads[ValidateSQLError] = (
    (JsPath \ "errorCode").read[Int] and
      (JsPath \ "description").read[String]
    )(ValidateSQLError.apply _)
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLResult(isValidSQL: Boolean = true, validationErrors: Option[Array[ValidateSQLError]] = None)

object ValidateSQLResult {
  /**
   * writeNullable leaves out the validationErrors key when it is None, so a default result writes
   * only isValidSQL as true.
   */
  implicit val validateSQLResultWrites: OWrites[ValidateSQLResult] = (
    (JsPath \ "isValidSQL").write[Boolean] and
      (JsPath \ "validationErrors").writeNullable[Array[ValidateSQLError]]
    )(unlift(ValidateSQLResult.unapply))
  /**
   * A missing or null validationErrors reads as None, but isValidSQL must be present because its
   * default is not used here.
   */
  implicit val validateSQLResultReads: Reads[ValidateSQLResult] = (
    (JsPath \ "isValidSQL").read[Boolean] and
      (JsPath \ "validationErrors").readNullable[Array[ValidateSQLError]]
    )(ValidateSQLResult.apply _)
}
