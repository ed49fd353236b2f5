/*
 * Describes the optional metadata of a feature layer as an immutable case class whose defaults
 * fill any fields a caller leaves out. The companion converts it to and from Play JSON and lets
 * callers copy an instance with its admin layer info dropped.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._
import play.api.libs.functional.syntax._

/**
 * Jackson skips incoming JSON properties that match no constructor parameter; the Play format
 * below does not use this annotation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureLayerDetailsOptional(description: String = "",
                                       copyrightText: String = "",
                                       `type`: String = "Feature Layer",
                                       defaultVisibility: Boolean = true,
                                       editFieldsInfo: JsValue = JsNull,
                                       relationships: Array[String] = Array.empty,
                                       htmlPopupType: String = "esriServerHTMLPopupTypeAsHTMLText",
                                       dateFieldsTimeReference: DateFieldsTimeReference = DateFieldsTimeReference(),
                                       types: Array[String] = Array.empty,
                                       templates: Array[Template] = Array.empty,
                                       supportedQueryFormats: String = "JSON",
                                       definitionExpression: Option[String] = None,
                                       lodInfos: Option[Array[LodInfo]] = None,
                                       adminLayerInfo: Option[AdminLayerInfo] = None
                                      )

object FeatureLayerDetailsOptional {
  implicit class FeatureLayerDetailsOptionalCloner(val optional: FeatureLayerDetailsOptional) {
    /** Return a new instance of FeatureLayerDetailsOptional missing adminLayerInfo */
    def cloneWithoutAdminInfo: FeatureLayerDetailsOptional = {
      // Passes the first thirteen fields by position in declaration order and leaves out
      // adminLayerInfo, so its default None applies. The arrays and editFieldsInfo are the same
      // references as in the source, so they are not copied.
      FeatureLayerDetailsOptional(
        optional.description, optional.copyrightText, optional.`type`, optional.defaultVisibility,
        optional.editFieldsInfo, optional.relationships, optional.htmlPopupType,
        optional.dateFieldsTimeReference, optional.types, optional.templates, optional.supportedQueryFormats,
        optional.definitionExpression, optional.lodInfos
      )
    }
  }

  /**
   * The paths must follow the constructor's parameter order for apply and unapply to line up.
   * Fields read with plain format are required: JSON without "description" gives a JsError despite
   * the Scala default. formatNullable fields read a missing or null key as None and leave None out
   * on write.
   */
  implicit val format: Format[FeatureLayerDetailsOptional] = (
    (JsPath \ "description").format[String] and
      (JsPath \ "copyrightText").format[String] and
      (JsPath \ "type").format[String] and
      (JsPath \ "defaultVisibility").format[Boolean] and
      (JsPath \ "editFieldsInfo").format[JsValue] and
      (JsPath \ "relationships").format[Array[String]] and
      (JsPath \ "htmlPopupType").format[String] and
      (JsPath \ "dateFieldsTimeReference").format[DateFieldsTimeReference] and
      (JsPath \ "types").format[Array[String]] and
      (JsPath \ "templates").format[Array[Template]] and
      (JsPath \ "supportedQueryFormats").format[String] and
      (JsPath \ "definitionExpression").formatNullable[String] and
      (JsPath \ "lodInfos").formatNullable[Array[LodInfo]] and
      (JsPath \ "adminLayerInfo").formatNullable[AdminLayerInfo]
    ) (FeatureLayerDetailsOptional.apply, unlift(FeatureLayerDetailsOptional.unapply))
}
