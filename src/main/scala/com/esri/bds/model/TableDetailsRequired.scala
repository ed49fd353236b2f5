/*
 * Holds a table's metadata and converts it to and from JSON with Play JSON; the Jackson annotation
 * makes Jackson skip unknown properties when it maps this class.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetailsRequired(id: Int,
                                name: String,
                                fields: Array[Field],
                                datasource: Datasource,
                                timeInfo: TimeInfo,
                                objectIdField: Option[String] = None,
                                globalIdField: Option[String] = None,
                                uniqueIdField: Option[UniqueIdFieldInfo] = None,
                                displayField: String = "",
                                typeIdField: Option[String] = None,
                                capabilities: String = "Map,Query",
                                currentVersion: Double = 10.5,
                                maxRecordCount: Int = 1000
                                )

object TableDetailsRequired {
  /**
   * The paths are combined by position, so their order must match the constructor parameters. Only
   * the four formatNullable fields may be missing or null on read, becoming None, and None is left
   * out on write. displayField, capabilities, currentVersion and maxRecordCount use format, so the
   * case-class defaults are not applied and a missing key fails the read.
   */
  implicit val format: Format[TableDetailsRequired] = (
    (JsPath \ "id").format[Int] and
      (JsPath \ "name").format[String] and
      (JsPath \ "fields").format[Array[Field]] and
      (JsPath \ "datasource").format[Datasource] and
      (JsPath \ "timeInfo").format[TimeInfo] and
      (JsPath \ "objectIdField").formatNullable[String] and
      (JsPath \ "globalIdField").formatNullable[String] and
      (JsPath \ "uniqueIdField").formatNullable[UniqueIdFieldInfo] and
      (JsPath \ "displayField").format[String] and
      (JsPath \ "typeIdField").formatNullable[String] and
      (JsPath \ "capabilities").format[String] and
      (JsPath \ "currentVersion").format[Double] and
      (JsPath \ "maxRecordCount").format[Int]
    ) (TableDetailsRequired.apply, unlift(TableDetailsRequired.unapply))
}
