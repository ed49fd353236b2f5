/*
 * Holds six document metadata strings, read from and written to capitalized JSON keys of the same
 * names.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class DocumentInfo(Title: String = "", Author: String = "", Comments: String = "",
                        Subject: String = "", Category: String = "", Keywords: String = "")

object DocumentInfo {

  /**
   * Every key must be present to read, even though each field defaults to an empty string when
   * built in code.
   */
  implicit val documentInfoFormat: Format[DocumentInfo] = (
    (JsPath \ "Title").format[String] and
      (JsPath \ "Author").format[String] and
      (JsPath \ "Comments").format[String] and
      (JsPath \ "Subject").format[String] and
      (JsPath \ "Category").format[String] and
      (JsPath \ "Keywords").format[String]
    )(DocumentInfo.apply, unlift(DocumentInfo.unapply))

}
