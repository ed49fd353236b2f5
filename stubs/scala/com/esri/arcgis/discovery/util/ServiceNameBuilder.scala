// Stand-in for the GIS server host's com.esri.arcgis.discovery.util.ServiceNameBuilder: fully qualified service names.
package com.esri.arcgis.discovery.util

object ServiceNameBuilder {

  /** "folder/name.Type", or "name.Type" for the root folder. */
  def buildClassicFQServiceName(folder: String, service: String, serviceType: String): String =
    if (folder == null || folder.isEmpty) s"$service.$serviceType" else s"$folder/$service.$serviceType"
}
