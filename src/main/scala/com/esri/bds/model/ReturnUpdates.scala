/*
 * Carries an optional id and a timeExtent of longs, with Play JSON reads and writes derived from
 * these fields.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class ReturnUpdates(id: Option[Int] = None, timeExtent: Array[Long])

object ReturnUpdates {
  implicit val returnUpdatesFormat = Json.format[ReturnUpdates]
}
