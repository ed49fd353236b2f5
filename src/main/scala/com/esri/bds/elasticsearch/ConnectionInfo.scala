/*
 * Works out how to reach an Elasticsearch cluster, from a managed data item registered with the
 * site when one is found and otherwise from the application config. getInfo asks getBDSDataItem
 * for the item, parses its info JSON into DataItemInfo, and turns its machines and admin
 * credentials into a ConnectionInfo. Any exception along the way falls back to the config values.
 */
package com.esri.bds.elasticsearch

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.dataspace.{DataItemFilter, DataItem}
import com.esri.bds.model.DataItemInfo
import com.esri.bds.util.OptionUtils._
import com.typesafe.config.ConfigFactory
import play.api.libs.json._
import scala.collection.JavaConversions._

case class Machine(hostName: String, port: Int)

case class ConnectionInfo(localClient: Boolean, clusterName: String,
                          machines: Array[Machine], userName: Option[String] = None, password: Option[String] = None)

object ConnectionInfo {
  val DEFAULT_ES_NODE_NAME = "localhost"
  val DEFAULT_ES_PORT = 9300
  val conf = ConfigFactory.load()

  def getInfo(datastorePath: Option[String] = None): ConnectionInfo = {
    try {
      val dataItemOpt = getBDSDataItem(datastorePath)
      dataItemOpt map { dataItem =>
        val isLocal = false
        val infoJSON = dataItem.getInfo.toString
        val dataItemInfo = Json.parse(infoJSON).as[DataItemInfo]
        // Each listed machine contributes its name and transport port.
        val machines = dataItemInfo.machines.map(machine => Machine(machine.name, machine.transportPort))
        // Only the first user with role "admin" supplies credentials; if there is none, userName
        // and password stay None.
        val userName = dataItemInfo.users.find(p => p.role == "admin").map(_.username)
        val password = dataItemInfo.users.find(p => p.role == "admin").map(_.password)
        ConnectionInfo(isLocal, dataItemInfo.clusterName, machines, userName, password)
      } getOrElse {
        // no data store item found: use the configured cluster
        ConnectionInfo(conf.getBoolean("es.local"), conf.getString("es.cluster.name"),
          Array(Machine(Option(conf.getString("es.nodes")).getOrElse(DEFAULT_ES_NODE_NAME),
            Option(conf.getString("es.port")).getInt(DEFAULT_ES_PORT))))
      }
    } catch {
      // Failures such as unparsable info JSON give the same config-based connection as when no
      // item is found.
      case e: Throwable => ConnectionInfo(conf.getBoolean("es.local"), conf.getString("es.cluster.name"),
        Array(Machine(Option(conf.getString("es.nodes")).getOrElse(DEFAULT_ES_NODE_NAME),
          Option(conf.getString("es.port")).getInt(DEFAULT_ES_PORT))))
    }
  }

  private def getBDSDataItem(datastorePath: Option[String]): Option[DataItem] = {
    val dataspaceManager = SiteManager.getInstance.getDataspaceManager
    val managedDataItems = dataspaceManager.findItems(DataItemFilter.newManagedFilter(true)).toList
    datastorePath.map { path =>
      // A given path that matches no item throws here from head, which getInfo turns into the
      // config fallback.
      managedDataItems.filter(_.getPath == path).head
    } orElse {
      // Without a path, the first nosql item from the data store provider whose info says
      // spatioTemporal is chosen.
      managedDataItems.filter { dataItem =>
        dataItem.getProvider == "ArcGIS Data Store" &&
          dataItem.getType != null && dataItem.getType.getName == "nosql" &&
          dataItem.getInfo != null && Json.parse(dataItem.getInfo.toString).as[DataItemInfo].dsFeature == "spatioTemporal"
      }.headOption
    }
  }
}
