package com.esri.bds.util

import java.text.DecimalFormat
import java.util.TreeMap

import scala.collection.JavaConversions._

object BdsUtils {

  val KMB = "KMB"
  val kMG = "kMG"
  val DEFAULT_KMB_FORMAT = "###.#" + KMB
  val DEFAULT_kMG_FORMAT = "###.#" + kMG

  /**
   * TreeMap keeps the keys sorted, so floorEntry finds the largest power of a thousand not above a
   * value.
   */
  val LARGE_NUMBER_SUFFIX_KMB = new TreeMap[Long, String](Map(
    1000L -> "K",
    1000000L -> "M",
    1000000000L -> "B",
    1000000000000L -> "T",
    1000000000000000L -> "P",
    1000000000000000000L -> "E"
  ))

  val LARGE_NUMBER_SUFFIX_kMG = new TreeMap[Long, String](Map(
    1000L -> "k",
    1000000L -> "M",
    1000000000L -> "G",
    1000000000000L -> "T",
    1000000000000000L -> "P",
    1000000000000000000L -> "E"
  ))

  /** Convert numeric types to Float.
    *
    * @param value the Int, Long, Double or Float to be converted.
    * @return a Float.
    */
  def toFloat(value: Any): Float = value match {
    case i: Int => i.toFloat
    case l: Long => l.toFloat
    case d: Double => d.toFloat
    case f: Float => f
    case _ =>
      // Other values are parsed from their text, so "1.5" gives 1.5. Null or unparseable input
      // gives 0, which cannot be told apart from a real zero.
      try { value.toString.toFloat } catch { case e: Throwable => 0f }
  }

  /** Convert numeric types to Float wrapped in an Option.
    *
    * @param value the Int, Long, Double or Float to be converted.
    * @return an Option wrapping a Float.
    */
  def toFloatOption(value: Any): Option[Float] = value match {
    case i: Int => Option(i.toFloat)
    case l: Long => Option(l.toFloat)
    case d: Double => Option(d.toFloat)
    case f: Float => Option(f)
    case _ =>
      // Null or unparseable input gives None rather than 0.
      try { Option(value.toString.toFloat) } catch { case e: Throwable => None }
  }

  /** Convert numeric types to Double.
    *
    * @param value the Int, Long, Double or Float to be converted.
    * @return a Double.
    */
  def toDouble(value: Any): Double = value match {
    case i: Int => i.toDouble
    case l: Long => l.toDouble
    case d: Double => d
    case f: Float => f.toDouble
    case _ =>
      try { value.toString.toDouble } catch { case e: Throwable => 0d }
  }

  /** Convert numeric types to Double wrapped in an Option.
    *
    * @param value the Int, Long, Double or Float to be converted.
    * @return an Option wrapping a Double.
    */
  def toDoubleOption(value: Any): Option[Double] = value match {
    case i: Int => Option(i.toDouble)
    case l: Long => Option(l.toDouble)
    case d: Double => Option(d)
    case f: Float => Option(f.toDouble)
    case _ =>
      try { Option(value.toString.toDouble) } catch { case e: Throwable => None }
  }

  /** Format a double.
    *
    * @param value a Double.
    * @param format optional format parameter.
    * @param roundedMetricSuffix optional rounded metric suffix parameter uses K, M, B and T for 1thousand,
    *                            1million, 1billion and 1trillion respectively.
    * @return a formatted number as a String.
    */
  def formatDouble(value: Double,
                   format: String = "###.##",
                   roundedMetricSuffix: Boolean = true): String = {
    // A format containing KMB or kMG divides the value by the largest fitting power of a thousand
    // and replaces the marker with the matching suffix (K, M, B, T, P, E or k, M, G, T, P, E).
    // A bare "KMB" or "kMG" format is expanded to one decimal place.
    if (roundedMetricSuffix) {
      // KMB is checked first, so a format containing both markers uses KMB. Recursive calls pass
      // false so they never re-enter this branch.
      if (format.contains(KMB)) {
        return formatDoubleRoundedMetricSuffix(value, normalizeRoundedMetricSuffix(format), KMB)
      } else if (format.contains(kMG)) {
        return formatDoubleRoundedMetricSuffix(value, normalizeRoundedMetricSuffix(format), kMG)
      }
    }
    val formatter = new DecimalFormat(format)
    formatter.format(value)
  }

  def normalizeRoundedMetricSuffix(format: String): String = {
    // Only an exact "KMB" or "kMG" is expanded. "#KMB" is kept as it is.
    if (format == KMB) DEFAULT_KMB_FORMAT else if (format == kMG) DEFAULT_kMG_FORMAT else format
  }

  def formatDoubleRoundedMetricSuffix(value: Double,
                                      format: String,
                                      roundedMetricSuffix: String): String = {
    // Negative values are formatted by magnitude with "-" prepended, so -1500 gives "-1.5K".
    if (value < 0) {
      "-" + formatDoubleRoundedMetricSuffix(-value, format, roundedMetricSuffix)
    } else if (value < 1000) {
      // Values below a thousand get no suffix, and the marker is dropped from the pattern.
      formatDouble(value, format.replace(roundedMetricSuffix, ""), roundedMetricSuffix = false)
    } else {
      val longValue = math.round(value)
      if (longValue == Long.MaxValue) {
        // special case for number close to Long.MaxValue: the largest double that rounds below it
        formatDoubleRoundedMetricSuffix(java.lang.Math.nextDown(Long.MaxValue.toDouble), format, roundedMetricSuffix)
      } else {
        // longValue is at least 1000 here, so floorEntry never returns null. For 1234567 with
        // "###.#KMB" it gives 1000000 and "M", and 1.234567 formats as "1.2KMB", then "1.2M".
        val entry = if (roundedMetricSuffix == KMB) {
          LARGE_NUMBER_SUFFIX_KMB.floorEntry(longValue)
        } else {
          LARGE_NUMBER_SUFFIX_kMG.floorEntry(longValue)
        }
        val divideBy: Long = entry.getKey
        val suffix: String = entry.getValue
        val truncated = value / divideBy
        val formatted = formatDouble(truncated, format, roundedMetricSuffix = false)
        formatted.replace(roundedMetricSuffix, suffix)
      }
    }
  }

  def toLongOption(value: Any): Option[Long] = value match {
    case i: Int => Option(i.toLong)
    case l: Long => Option(l)
    case d: Double => Option(d.toLong)
    case f: Float => Option(f.toLong)
    case _ =>
      try { Option(value.toString.toLong) } catch { case e: Throwable => None }
  }

}
