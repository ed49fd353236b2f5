/*
 * Models a datasource by name, readable as JSON by Jackson (ignoring unknown fields) and by Play
 * JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class DatasourceInfo(name: String)

object DatasourceInfo {
  /**
   * Play reads and writes only the name field, mapped to and from the case class through inmap.
   */
  implicit val datasourceInfoFormat: Format[DatasourceInfo] = (
    (JsPath \ "name").format[String]
    ).inmap(DatasourceInfo.apply, unlift(DatasourceInfo.unapply))
}
