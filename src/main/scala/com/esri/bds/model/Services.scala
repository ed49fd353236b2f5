/*
 * Describes a listing of services as JSON, readable and writable through Play formats and through
 * Jackson, where each entry holds a name and a type.
 */
package com.esri.bds.model

import play.api.libs.json._

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class Services(services: Array[Service], currentVersion: String = "10.5.0",
                    folders: Array[String] = Array("System", "Utilities")) {
}

object Services {
  implicit val format: Format[Services] = Json.format[Services]
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class Service(name: String, `type`: String) {
}

object Service {
  /**
   * The backquoted field name means the JSON key is the literal word type.
   */
  implicit val format: Format[Service] = Json.format[Service]
}
