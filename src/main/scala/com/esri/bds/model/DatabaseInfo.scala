/*
 * Wraps a datasource so that it reads and writes as the object under a "datasource" key.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class DatabaseInfo(datasource: DatasourceInfo)

object DatabaseInfo {
  /**
   * With only one field, inmap maps the DatasourceInfo format onto the wrapper and back.
   */
  implicit val databaseInfoFormat: Format[DatabaseInfo] =
    (JsPath \ "datasource").format[DatasourceInfo].inmap(apply, unlift(unapply))
}
