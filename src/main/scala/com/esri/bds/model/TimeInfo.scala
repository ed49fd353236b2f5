/*
 * Models time settings as case classes and converts them to and from JSON with Play JSON Reads and
 * Writes kept in each companion object. TimeInfo nests an optional TimeReference and an optional
 * TimeExportOptions, so its own Reads and Writes pick up the nested ones as implicits. Missing
 * JSON fields are filled inside the Reads functions, sometimes with values other than the case
 * class defaults. A helper maps the length of a millisecond range to a time unit name and an
 * interval step.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class TimeReference(
                          timeZone: String = "UTC",
                          respectsDaylightSaving: Boolean = false
                        )

object TimeReference {
  /**
   * Both keys are required here: a JSON object lacking either fails to read, because read does not
   * fall back to the case class defaults.
   */
  implicit val timeReferenceReads: Reads[TimeReference] = (
    (JsPath \ "timeZone").read[String] and
      (JsPath \ "respectsDaylightSaving").read[Boolean]
    ) (TimeReference.apply _)

  implicit val timeReferenceWrites: Writes[TimeReference] = (
    (JsPath \ "timeZone").write[String] and
      (JsPath \ "respectsDaylightSaving").write[Boolean]
    ) (unlift(TimeReference.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class TimeExportOptions(
                              useTime: Boolean = true,
                              timeDataCumulative: Boolean = false,
                              timeOffset: Int = 0,
                              timeOffsetUnits: String = null
                            )

object TimeExportOptions {
  /**
   * useTime and timeDataCumulative must be present, while a missing timeOffset becomes 0 and a
   * missing timeOffsetUnits becomes null.
   */
  implicit val timeExportOptionsReads: Reads[TimeExportOptions] = (
    (JsPath \ "useTime").read[Boolean] and
      (JsPath \ "timeDataCumulative").read[Boolean] and
      (JsPath \ "timeOffset").readNullable[Int] and
      (JsPath \ "timeOffsetUnits").readNullable[String]
    ) ((useTime, timeDataCumulative, timeOffset, timeOffsetUnits) =>
    TimeExportOptions(useTime, timeDataCumulative, timeOffset.getOrElse(0), timeOffsetUnits.orNull)
    )

  /**
   * Option of an Int is never empty, so timeOffset is always written, while a null timeOffsetUnits
   * becomes None and its key is left out.
   */
  implicit val timeExportOptionsWrites: Writes[TimeExportOptions] = (
    (JsPath \ "useTime").write[Boolean] and
      (JsPath \ "timeDataCumulative").write[Boolean] and
      (JsPath \ "timeOffset").writeNullable[Int] and
      (JsPath \ "timeOffsetUnits").writeNullable[String]
    ) ((options: TimeExportOptions) =>
    (options.useTime, options.timeDataCumulative, Option(options.timeOffset), Option(options.timeOffsetUnits))
    )
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class TimeInfo(
                     startTimeField: Option[String],
                     timeExtent: Array[Long],
                     endTimeField: Option[String] = None,
                     trackIdField: Option[String] = None,
                     timeInterval: Long = 1,
                     timeIntervalUnits: String = "esriTimeUnitsSeconds",
                     hasLiveData: Boolean = true,
                     timeReference: Option[TimeReference] = None,
                     exportOptions: Option[TimeExportOptions] = None
                   ) {
  /**
   * Replaces only the extent; copy stores the given array reference, so later changes to that
   * array show through the result.
   */
  def withTimeExtent(timeExtent: Array[Long]): TimeInfo = copy(timeExtent = timeExtent)
}

object TimeInfo {
  val ONE_SECOND: Long = 1000L
  val ONE_MINUTE: Long = ONE_SECOND * 60L
  val ONE_HOUR: Long = ONE_MINUTE * 60L
  val ONE_DAY: Long = ONE_HOUR * 24L
  val ONE_WEEK: Long = ONE_DAY * 7L
  /**
   * Months and years use fixed lengths of 30 and 365 days in milliseconds, so the unit thresholds
   * below are approximate for calendar spans.
   */
  val ONE_MONTH: Long = ONE_DAY * 30L
  val ONE_YEAR: Long = ONE_DAY * 365L
  val ONE_DECADE: Long = ONE_YEAR * 10L
  val ONE_CENTURY: Long = ONE_DECADE * 10L

  // Picks a time unit and interval suited to the length of the given range
  def getBestTimeInterval(startTime: Long, endTime: Long): (String, Int) = {
    // Each branch takes ranges up to and including its upper bound, so exactly ONE_YEAR yields
    // months and 2 days (172,800,000 ms) yields days. An end before the start gives a negative
    // range, which fails every lower bound and falls through to milliseconds, as does a range of
    // exactly one second.
    val timeRange = endTime - startTime
    if (timeRange > (4 * ONE_CENTURY)) {
      ("esriTimeUnitsCenturies", 1)
    }
    else if (timeRange <= 4 * ONE_CENTURY && timeRange > 4 * ONE_DECADE) {
      ("esriTimeUnitsDecades", 1)
    }
    else if (timeRange <= 4 * ONE_DECADE && timeRange > ONE_YEAR) {
      ("esriTimeUnitsYears", 1)
    }
    else if (timeRange <= ONE_YEAR && timeRange > 4 * ONE_MONTH) {
      ("esriTimeUnitsMonths", 1)
    }
    else if (timeRange <= 4 * ONE_MONTH && timeRange > ONE_MONTH) {
      ("esriTimeUnitsWeeks", 1)
    }
    else if (timeRange <= ONE_MONTH && timeRange > ONE_DAY) {
      ("esriTimeUnitsDays", 1)
    }
    else if (timeRange <= ONE_DAY && timeRange > ONE_HOUR) {
      ("esriTimeUnitsHours", 1)
    }
    else if (timeRange <= ONE_HOUR && timeRange > 10 * ONE_MINUTE) {
      ("esriTimeUnitsMinutes", 1)
    }
    else if (timeRange <= 10 * ONE_MINUTE && timeRange > ONE_SECOND) {
      // The last decimal digit of the sub-second remainder becomes the step. For example, 1,503 ms
      // leaves 503 and then 3, giving seconds with interval 3, while 90,000 ms leaves 0, which is
      // raised to 1.
      val millisDigit = (timeRange % ONE_SECOND) % 10
      val interval = if (millisDigit <= 0) 1 else millisDigit
      ("esriTimeUnitsSeconds", interval.toInt)
    }
    else {
      ("esriTimeUnitsMilliseconds", 1)
    }
  }

  /**
   * Every key is optional here. A missing extent becomes an empty array, a missing timeInterval
   * becomes 0 and missing units become null, unlike the case class defaults of 1 and seconds. The
   * lambda reorders the tuple into the constructor's argument order.
   */
  implicit val timeInfoReads: Reads[TimeInfo] = (
    (JsPath \ "startTimeField").readNullable[String] and
      (JsPath \ "endTimeField").readNullable[String] and
      (JsPath \ "timeExtent").readNullable[Array[Long]] and
      (JsPath \ "trackIdField").readNullable[String] and
      (JsPath \ "timeInterval").readNullable[Long] and
      (JsPath \ "timeIntervalUnits").readNullable[String] and
      (JsPath \ "hasLiveData").readNullable[Boolean] and
      (JsPath \ "timeReference").readNullable[TimeReference] and
      (JsPath \ "exportOptions").readNullable[TimeExportOptions]
    ) ((startTimeField, endTimeField, timeExtent, trackIdField, timeInterval, timeIntervalUnits,
        hasLiveData, timeReference, exportOptions) =>
    TimeInfo(
      startTimeField, timeExtent.getOrElse(Array.empty[Long]), endTimeField, trackIdField, timeInterval.getOrElse(0L),
      timeIntervalUnits.orNull, hasLiveData.getOrElse(true), timeReference, exportOptions)
    )

  /**
   * timeReference uses writeNullable, so its key is omitted when None. The tuple built below must
   * list fields in the same order as these paths.
   */
  implicit val timeInfoWrites: Writes[TimeInfo] = (
    (JsPath \ "startTimeField").write[Option[String]] and
      (JsPath \ "endTimeField").write[Option[String]] and
      (JsPath \ "timeExtent").write[Array[Long]] and
      (JsPath \ "trackIdField").write[Option[String]] and
      (JsPath \ "timeInterval").write[Long] and
      (JsPath \ "timeIntervalUnits").write[String] and
      (JsPath \ "hasLiveData").write[Boolean] and
      (JsPath \ "timeReference").writeNullable[TimeReference] and
      (JsPath \ "exportOptions").write[Option[TimeExportOptions]]
    ) ((info: TimeInfo) =>
    (info.startTimeField, info.endTimeField, info.timeExtent, info.trackIdField, info.timeInterval,
      info.timeIntervalUnits, info.hasLiveData, info.timeReference, info.exportOptions)
    )
}
