/*
 * Holds layer detail fields with defaults and serializes them through a hand-built Play JSON
 * Format; an implicit helper returns a copy with the admin layer info dropped, so writing that
 * copy leaves the adminLayerInfo key out.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * This annotation only affects Jackson; the Play Format below ignores it. Case-class equality
 * compares the Array fields by reference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapLayerDetailsOptional(`type`: String = "Feature Layer",
                                   description: String = "",
                                   copyrightText: String = "",
                                   parentLayer: JsValue = JsNull,
                                   subLayers: Array[Int] = Array.empty[Int],
                                   htmlPopupType: String = "esriServerHTMLPopupTypeAsHTMLText",
                                   relationships: Array[String] = Array.empty[String],
                                   supportedQueryFormats: String = "JSON",
                                   definitionExpression: Option[String] = None,
                                   lodInfos: Option[Array[LodInfo]] = None,
                                   adminLayerInfo: Option[AdminLayerInfo] = None)

object MapLayerDetailsOptional {

  /**
   * Reading needs every plain format field present despite the constructor defaults, so JSON
   * without "type" fails; formatNullable fields read a missing or null key as None and omit it on
   * write.
   */
  implicit val format: Format[MapLayerDetailsOptional] = (
    (JsPath \ "type").format[String] and
      (JsPath \ "description").format[String] and
      (JsPath \ "copyrightText").format[String] and
      (JsPath \ "parentLayer").format[JsValue] and
      (JsPath \ "subLayers").format[Array[Int]] and
      (JsPath \ "htmlPopupType").format[String] and
      (JsPath \ "relationships").format[Array[String]] and
      (JsPath \ "supportedQueryFormats").format[String] and
      (JsPath \ "definitionExpression").formatNullable[String] and
      (JsPath \ "lodInfos").formatNullable[Array[LodInfo]] and
      (JsPath \ "adminLayerInfo").formatNullable[AdminLayerInfo]
    )(MapLayerDetailsOptional.apply, unlift(MapLayerDetailsOptional.unapply))

  implicit class MapLayerDetailsOptionalCloner(val optional: MapLayerDetailsOptional) {
    /**
     * The same arrays and JsValue are reused, not copied; only adminLayerInfo becomes None.
     */
    def cloneWithoutAdminInfo: MapLayerDetailsOptional = {
      MapLayerDetailsOptional(
        optional.`type`, optional.description, optional.copyrightText, optional.parentLayer, optional.subLayers,
        optional.htmlPopupType, optional.relationships, optional.supportedQueryFormats, optional.definitionExpression,
        optional.lodInfos, None)
    }
  }

}
