/*
 * Holds a table's id and name, both required top-level keys; for example {"id": 3, "name":
 * "roads"} reads as TableInfo(3, "roads") and writes back to the same object.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableInfo(id: Int, name: String) extends Table

object TableInfo {
  import play.api.libs.functional.syntax._

  implicit val format: Format[TableInfo] = (
      (JsPath \ "id").format[Int] ~
      (JsPath \ "name").format[String]
    )(TableInfo.apply, unlift(TableInfo.unapply))
}
