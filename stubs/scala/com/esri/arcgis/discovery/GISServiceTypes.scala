// Stand-in for the GIS server host's com.esri.arcgis.discovery.GISServiceTypes: the service types the code names.
package com.esri.arcgis.discovery

/** name and toString both give the type's name as the host writes it, e.g. "MapServer". */
sealed abstract class GISServiceTypes(val name: String) {
  override def toString: String = name
}

object GISServiceTypes {

  object MapServer extends GISServiceTypes("MapServer")

  object FeatureServer extends GISServiceTypes("FeatureServer")

}
