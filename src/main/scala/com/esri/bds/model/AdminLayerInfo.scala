/*
 * Models an admin layer as a case class and converts it to and from JSON through the Play format
 * in its companion object. The Jackson annotation lets Jackson skip unknown keys when it binds the
 * same class.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, JsPath}

@JsonIgnoreProperties(ignoreUnknown = true)
case class AdminLayerInfo(geometryField: AdminLayerInfoField,
                          tableName: String,
                          xssTrustedFields: String = "",
                          tableExtent: Extent = Extent(),
                          properties: Option[Map[String, String]] = None,
                          syncEnabled: Option[Boolean] = Option(false),
                          adminLodInfos: Option[Array[AdminLodInfo]] = None)

object AdminLayerInfo {
  import play.api.libs.functional.syntax._
  import play.api.libs.json.Reads._
  /**
   * The paths are listed in constructor order because apply and unapply match fields by position.
   * Reads fail when xssTrustedFields or tableExtent is absent, despite the constructor defaults. A
   * missing nullable key reads as None, so a missing syncEnabled reads as None, not Some(false).
   */
  implicit val format: Format[AdminLayerInfo] = (
    (JsPath \ "geometryField").format[AdminLayerInfoField] and
      (JsPath \ "tableName").format[String] and
      (JsPath \ "xssTrustedFields").format[String] and
      (JsPath \ "tableExtent").format[Extent] and
      (JsPath \ "properties").formatNullable[Map[String, String]] and
      (JsPath \ "syncEnabled").formatNullable[Boolean] and
      (JsPath \ "adminLodInfos").formatNullable[Array[AdminLodInfo]]
    )(AdminLayerInfo.apply, unlift(AdminLayerInfo.unapply))
}
