// Stand-in for the GIS server host's com.esri.arcgis.discovery.admin.store API: the store of configured services,
// here the services/ folder of the host folder.
package com.esri.arcgis.discovery.admin.store

import java.io.File

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.services.Service

class ConfigStore(servicesDir: File) {

  /** The service of that folder ("" for the root), name (both ignoring case) and type, or null. */
  def getService(folder: String, name: String, serviceType: String): Service = {
    val services = SiteManager.readJsonFiles(servicesDir).map(new Service(_))
    services.find { service =>
      service.getFolder.equalsIgnoreCase(Option(folder).getOrElse("")) &&
        service.getName.equalsIgnoreCase(name) && service.getType == serviceType
    }.orNull
  }
}

object ConfigStoreFactory {

  def getConfigStore: ConfigStore = SiteManager.getInstance.getConfigStore
}
