// Stand-in for the GIS server host's com.esri.arcgis.discovery.admin.dataspace API: the registered data items (data
// stores), read from the dataitems/ folder of the host folder.
package com.esri.arcgis.discovery.admin.dataspace

import java.io.File

import com.esri.arcgis.discovery.admin.SiteManager
import org.json.JSONObject

import scala.collection.JavaConverters._

class DataspaceManager(dataItemsDir: File) {

  def findItems(itemFilter: DataItemFilter): java.util.List[DataItem] =
    SiteManager.readJsonFiles(dataItemsDir).map(new DataItem(_)).filter(itemFilter.accepts).asJava
}

/** The file holds path, provider, type (e.g. "nosql") and info (the data store's description). */
class DataItem(json: JSONObject) {

  def getPath: String = json.getString("path")

  def getProvider: String = json.optString("provider", null)

  def getType: DataItemType = Option(json.optString("type", null)).map(new DataItemType(_)).orNull

  /** null when absent; toString gives its JSON text. */
  def getInfo: JSONObject = json.optJSONObject("info")
}

class DataItemType(name: String) {

  def getName: String = name
}

/** A managed filter keeps the items whose info says isManaged. */
class DataItemFilter(managedOnly: Boolean) {

  def accepts(item: DataItem): Boolean =
    !managedOnly || Option(item.getInfo).exists(_.optBoolean("isManaged"))
}

object DataItemFilter {

  def newManagedFilter(managed: Boolean): DataItemFilter = new DataItemFilter(managed)
}
