/*
 * Holds the XSS prevention switch and its two rule names, with a Play JSON format over the same
 * keys.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class XssPreventionInfo(xssPreventionEnabled: Boolean = true,
                             xssPreventionRule: String = "input",
                             xssInputRule: String = "rejectInvalid")

object XssPreventionInfo {

  /**
   * All three keys must be present to read. The true, "input" and "rejectInvalid" defaults apply
   * only when the object is built in code.
   */
  implicit val xssPreventionInfoFormat: Format[XssPreventionInfo] = (
    (JsPath \ "xssPreventionEnabled").format[Boolean] and
      (JsPath \ "xssPreventionRule").format[String] and
      (JsPath \ "xssInputRule").format[String]
    )(XssPreventionInfo.apply, unlift(XssPreventionInfo.unapply))

}
