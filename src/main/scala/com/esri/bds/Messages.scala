package com.esri.bds

import java.text.MessageFormat
import java.util.ResourceBundle

object Messages {

  private val BUNDLE_NAME = "com.esri.bds.Messages"

  /**
   * The bundle loads once, on first use of the object; a missing bundle makes that initialization
   * fail.
   */
  private val bundle = ResourceBundle.getBundle(BUNDLE_NAME)

  /**
    * Gets the string from the resource bundle for the given key.
    * If the key is not found for some reason, then an exclamation point (!) along with the key is returned (e.g. !key!).
    *
    * @param key the message code
    * @return String
    */
  def getString(key: String): String = {
    try {
      bundle.getString(key)
    } catch {
      case _: Throwable ⇒ '!' + key + '!'
    }
  }

  /**
    * Gets the string from the resource bundle for the given key.
    * If the key is not found for some reason, then an exclamation point (!) along with the key is returned (e.g. !key!).
    *
    * @param key    the message code
    * @param params an array of parameters
    * @return String
    */
  def getString(key: String, params: AnyRef*): String = {
    try {
      val message = bundle.getString(key)
      // If formatting fails, formatMessage returns the raw pattern, not the "!key!" marker.
      formatMessage(message, params: _*)
    } catch {
      case _: Throwable ⇒ '!' + key + '!'
    }
  }

  private def formatMessage(message: String, params: AnyRef*): String = {
    try {
      MessageFormat.format(message, params: _*)
    } catch {
      case _: Throwable ⇒ message
    }
  }

}
