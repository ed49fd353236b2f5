/*
 * Holds server and authentication metadata, with defaults for every field. Play JSON writers in
 * the companion object turn both classes into JSON objects, and the Jackson annotations make
 * deserialization skip unknown properties.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class AuthInfo(isTokenBasedSecurity: Boolean = false, tokenServicesUrl: String = "http://localhost:9000/arcgis/servicesView", shortLivedTokenValidity: Int = 60)

@JsonIgnoreProperties(ignoreUnknown = true)
case class ServerInfo(
                       currentVersion: Double = 10.5,
                       fullVersion: String = "10.5.0",
                       soapUrl: String = "http://localhost:9000/arcgis/servicesView",
                       secureSoapUrl: String = null,
                       authInfo: AuthInfo = AuthInfo()
                     )

object ServerInfo {
  /**
   * This writer is declared before serverInfoWrites, which picks it up implicitly to write the
   * nested authInfo field. unlift(AuthInfo.unapply) feeds the case-class fields, in constructor
   * order, to the three keys.
   */
  implicit val authInfoWrites: OWrites[AuthInfo] = (
    (JsPath \ "isTokenBasedSecurity").write[Boolean] and
      (JsPath \ "tokenServicesUrl").write[String] and
      (JsPath \ "shortLivedTokenValidity").write[Int]
    )(unlift(AuthInfo.unapply))
  /**
   * Each key follows the constructor's field order, and authInfo is written as a nested JSON
   * object.
   */
  implicit val serverInfoWrites: OWrites[ServerInfo] = (
    (JsPath \ "currentVersion").write[Double] and
      (JsPath \ "fullVersion").write[String] and
      (JsPath \ "soapUrl").write[String] and
      (JsPath \ "secureSoapUrl").write[String] and
      (JsPath \ "authInfo").write[AuthInfo]
    )(unlift(ServerInfo.unapply))
}
