// Stand-in for the GIS server host's com.esri.arcgis.discovery.admin.services API: a configured service and its
// extensions, read from the service's JSON file in the host folder.
package com.esri.arcgis.discovery.admin.services

import org.json.JSONObject

import scala.collection.JavaConverters._

/**
 * The file holds name, folder ("" for the root), type ("MapServer" or "FeatureServer"), capabilities (a comma
 * list), properties (string values), jsonProperties (the service description) and extensions
 * [{typeName, capabilities}].
 */
class Service(json: JSONObject) {

  def getName: String = json.getString("name")

  def getFolder: String = json.optString("folder", "")

  def getType: String = json.getString("type")

  def getCapabilities: String = json.optString("capabilities", "")

  /** The service description; toString gives its JSON text. */
  def getJsonProperties: JSONObject = json.getJSONObject("jsonProperties")

  def getServiceProperties: java.util.Map[String, String] = {
    val properties = Option(json.optJSONObject("properties")).getOrElse(new JSONObject())
    val map = new java.util.HashMap[String, String]()
    properties.keySet.asScala.foreach(key => map.put(key, properties.get(key).toString))
    map
  }

  /** The extension with that type name, or null. */
  def getExtension(typeName: String): Extension = {
    val extensions = Option(json.optJSONArray("extensions")).map(a => (0 until a.length).map(a.getJSONObject)).getOrElse(Nil)
    extensions.find(_.optString("typeName") == typeName).map(new Extension(_)).orNull
  }
}

class Extension(json: JSONObject) {

  def getCapabilities: String = json.optString("capabilities", "")
}
