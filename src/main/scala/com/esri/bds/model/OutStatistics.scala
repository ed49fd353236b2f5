/*
 * Defines a closed set of statistic kinds and a record that pairs one of them with a source field
 * and an output field name. The record has hand-written Play JSON conversions: reading turns the
 * statistic name into a kind through `fromString`, and writing emits the kind's lower-case name.
 * So any kind written out reads back as the same object.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

object StatisticType {

  object Count extends StatisticType

  object Sum extends StatisticType

  object Min extends StatisticType

  object Max extends StatisticType

  object Avg extends StatisticType

  object Stddev extends StatisticType

  object Var extends StatisticType

  // Unknown names fall back to Count
  def fromString(str: String): StatisticType = {
    // Matching ignores case, so "AVG" gives Avg; a null string matches nothing and also yields
    // Count.
    if ("count".equalsIgnoreCase(str)) StatisticType.Count
    else if ("sum".equalsIgnoreCase(str)) StatisticType.Sum
    else if ("min".equalsIgnoreCase(str)) StatisticType.Min
    else if ("max".equalsIgnoreCase(str)) StatisticType.Max
    else if ("avg".equalsIgnoreCase(str)) StatisticType.Avg
    else if ("stddev".equalsIgnoreCase(str)) StatisticType.Stddev
    else if ("var".equalsIgnoreCase(str)) StatisticType.Var
    else StatisticType.Count
  }

}

@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait StatisticType {
  // Lower-cased object name without the trailing "$", e.g. "count"
  override def toString(): String = this.getClass.getSimpleName.toLowerCase.replace("$", "")
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class OutStatistics(
  statisticType: StatisticType,
  onStatisticField: String,
  outStatisticFieldName: String
)

object OutStatistics {
  /**
   * If any of the three keys is missing or not a string, the result is a JsError; "median" reads
   * as Count.
   */
  implicit val outStatisticsReads: Reads[OutStatistics] = (
    (JsPath \ "statisticType").read[String] and
      (JsPath \ "onStatisticField").read[String] and
      (JsPath \ "outStatisticFieldName").read[String]
    ) ((statisticType, onStatisticField, outStatisticFieldName) =>
    OutStatistics(StatisticType.fromString(statisticType), onStatisticField, outStatisticFieldName))

  /**
   * Each kind is written by its `toString`, e.g. Stddev becomes "stddev".
   */
  implicit val outStatisticsWrites = new Writes[OutStatistics] {
    def writes(stats: OutStatistics): JsObject = Json.obj(
      "statisticType" -> stats.statisticType.toString,
      "onStatisticField" -> stats.onStatisticField,
      "outStatisticFieldName" -> stats.outStatisticFieldName
    )
  }
}
