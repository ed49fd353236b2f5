/*
 * Carries a service's database, name, status and optional type, with a Play JSON format for them.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class AdminServiceInfo(database: DatabaseInfo, name: String, status: String = "Started", `type`: Option[String] = None)

object AdminServiceInfo {

  /**
   * Reading needs "status" to be present despite its "Started" default. A missing or null "type"
   * becomes None, and None is left out on write.
   */
  implicit val adminServiceInfoFormat: Format[AdminServiceInfo] = (
    (JsPath \ "database").format[DatabaseInfo] and
      (JsPath \ "name").format[String] and
      (JsPath \ "status").format[String] and
      (JsPath \ "type").formatNullable[String]
    )(AdminServiceInfo.apply, unlift(AdminServiceInfo.unapply))

}
