/*
 * Gives the time zone and daylight-saving flag for date fields, and defaults to UTC without
 * daylight saving when built in Scala.
 */
package com.esri.bds.model

import play.api.libs.json.{Format, Json}
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class DateFieldsTimeReference(timeZone: String = "UTC", respectsDaylightSaving: Boolean = false)

object DateFieldsTimeReference {
  implicit val format: Format[DateFieldsTimeReference] = Json.format[DateFieldsTimeReference]
}
