/*
 * Maps a unique-ID field description to and from JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class UniqueIdFieldInfo(name: Option[String] = None,
                             isSystemMaintained: Boolean = true)

object UniqueIdFieldInfo {
  implicit val format: Format[UniqueIdFieldInfo] = (
    (JsPath \ "name").formatNullable[String] and
      (JsPath \ "isSystemMaintained").format[Boolean]
    )(UniqueIdFieldInfo.apply, unlift(UniqueIdFieldInfo.unapply))
}
