/*
 * Holds a table's admin settings and maps them to and from JSON, through a Jackson annotation and
 * a Play JSON format.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class AdminTableInfo(tableName: String, xssTrustedFields: String = "", syncEnabled: Option[Boolean] = Option(false), properties: Option[Map[String, String]] = None)

object AdminTableInfo {
  import play.api.libs.functional.syntax._
  import play.api.libs.json.Reads._

  /**
   * Play reads fail if tableName or xssTrustedFields is missing; a missing syncEnabled or
   * properties reads as None, not the constructor default Some(false).
   */
  implicit val format: Format[AdminTableInfo] = (
    (JsPath \ "tableName").format[String] and
      (JsPath \ "xssTrustedFields").format[String] and
      (JsPath \ "syncEnabled").formatNullable[Boolean] and
      (JsPath \ "properties").formatNullable[Map[String, String]]
    )(AdminTableInfo.apply, unlift(AdminTableInfo.unapply))
}
