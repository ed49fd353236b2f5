/*
 * Adds helper methods to Option[String] and Option[Any] through implicit classes, so that optional
 * text, such as request parameters, can be turned into numbers, booleans or arrays. Absent input
 * falls back to a caller-supplied default, and so does input that cannot be converted.
 */
package com.esri.bds.util

import scala.language.implicitConversions

object OptionUtils {

  implicit class OptionUtilsString(val option: Option[String]) {

    /**
     * Some("  ") becomes None, so later code can treat blank input as absent.
     */
    def clean: Option[String] = option match {
      case Some(valueStr) if !valueStr.trim.isEmpty => option
      case _ => None
    }

    /**
     * Blank text gives the default without attempting a parse; "abc" also gives the default,
     * because the NumberFormatException is caught.
     */
    def getInt(defaultValue: Int = 0): Int = option match {
      case Some(value) if !value.trim.isEmpty =>
        try {
          value.toInt
        } catch {
          case t: Throwable => defaultValue
        }
      case _ => defaultValue
    }

    def getLong(defaultValue: Long = 0L): Long = option match {
      case Some(value) if !value.trim.isEmpty =>
        try {
          value.toLong
        } catch {
          case t: Throwable => defaultValue
        }
      case _ => defaultValue
    }

    def getBoolean(defaultValue: Boolean = false): Boolean = option match {
      case Some(value) if !value.trim.isEmpty =>
        try {
          value.toBoolean
        } catch {
          case e: Exception => defaultValue
        }
      case _ => defaultValue
    }

    /**
     * "a,b" splits to Array(a, b), text without the delimiter becomes a one-element array, and
     * None gives an empty array.
     */
    def getArray(delimiter: String = ","): Array[String] = option match {
      case Some(ids) if ids.contains(delimiter) => ids.split(delimiter)
      case Some(ids) if !ids.contains(delimiter) => Array(ids)
      case _ => Array.empty
    }
  }

  /**
   * Converts any value through its toString, so Some(3.5) as an Int gives the default, because
   * "3.5" does not parse as an Int.
   */
  implicit class OptionUtilsAny(val option: Option[Any]) {

    def getInt(defaultValue: Int = 0): Int = {
      option match {
        case Some(value) =>
          try {
            value.toString.toInt
          } catch {
            case t: Throwable => defaultValue
          }
        case _ => defaultValue
      }
    }

    def getLong(defaultValue: Long = 0L): Long = {
      option match {
        case Some(value) =>
          try {
            value.toString.toLong
          } catch {
            case t: Throwable => defaultValue
          }
        case _ => defaultValue
      }
    }

    def getBoolean(defaultValue: Boolean = false): Boolean = {
      option match {
        case Some(value) =>
          try {
            value.toString.toBoolean
          } catch {
            case e: Exception => defaultValue
          }
        case _ => defaultValue
      }
    }
  }
}
