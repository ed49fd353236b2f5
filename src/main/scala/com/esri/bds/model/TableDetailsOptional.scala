/*
 * Models a table's optional descriptive settings with defaults, and lets them move to and from
 * JSON through a Play format whose keys match the field names. An implicit helper copies an
 * instance with its admin layer info dropped.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation._
import play.api.libs.json._
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetailsOptional(
                                 `type`: String = "Table",
                                 description: String = "",
                                 copyrightText: String = "",
                                 htmlPopupType: String = "esriServerHTMLPopupTypeAsHTMLText",
                                 relationships: Array[String] = Array.empty,
                                 supportedQueryFormats: String = "JSON",
                                 definitionExpression: Option[String] = None,
                                 adminLayerInfo: Option[AdminTableInfo] = None
                               )

object TableDetailsOptional {

  /**
   * On reading, all six plain keys must be present, because the case class defaults are not
   * applied here. The two Option fields become None when their key is missing or null, and are
   * left out on writing when None.
   */
  implicit val format: Format[TableDetailsOptional] = (
    (__ \ "type").format[String] and
      (__ \ "description").format[String] and
      (__ \ "copyrightText").format[String] and
      (__ \ "htmlPopupType").format[String] and
      (__ \ "relationships").format[Array[String]] and
      (__ \ "supportedQueryFormats").format[String] and
      (__ \ "definitionExpression").formatNullable[String] and
      (__ \ "adminLayerInfo").formatNullable[AdminTableInfo]
    )(TableDetailsOptional.apply, unlift(TableDetailsOptional.unapply))

  implicit class TableDetailsOptionalCloner(val optional: TableDetailsOptional) {
    /**
     * The adminLayerInfo field is omitted, so it falls back to its default None. The relationships
     * array is the same instance as in the source, not a copy.
     */
    def cloneWithoutAdminInfo: TableDetailsOptional = {
      TableDetailsOptional(
        optional.`type`,
        optional.description,
        optional.copyrightText,
        optional.htmlPopupType,
        optional.relationships,
        optional.supportedQueryFormats,
        optional.definitionExpression
      )
    }
  }
}
