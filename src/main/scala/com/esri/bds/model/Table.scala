/*
 * Reads or writes any table as JSON, trying the detailed TableDetails form before the short
 * TableInfo form.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
trait Table

object Table {
  implicit val tableInfoFormatter: Format[Table] = new Format[Table] {
    // Tries the detailed form first, then falls back to the short id/name form
    def reads(json: JsValue): JsResult[Table] = {
      Json.fromJson[TableDetails](json) match {
        case s: JsSuccess[TableDetails] => s
        case e: JsError =>
          Json.fromJson[TableInfo](json) match {
            case t: JsSuccess[TableInfo] => t
            // Both parse errors are dropped, and the new error holds only a message with the whole
            // input JSON.
            case _: JsError => JsError("Failed to parse the LayerInfo JSON: " + json)
          }
      }
    }

    def writes(table: Table): JsValue = {
      table match {
        case l: TableDetails => Json.toJson(l)(TableDetails.format)
        case i: TableInfo => Json.toJson(i)(TableInfo.format)
        // Any other Table subtype is written as JSON null.
        case _ => JsNull
      }
    }
  }
}
