// Stand-in for the maker's data-store library com.esri.arcgis.bds.aggregation.util: spatial reference tests.
package com.esri.arcgis.bds.aggregation.util

object GeometryUtils {

  private val WEB_MERCATOR_WKIDS = Set(102100, 102113, 3857, 900913)

  def isWebMercatorWKID(wkid: Int): Boolean = WEB_MERCATOR_WKIDS.contains(wkid)

  /**
   * True for a WKT whose projected coordinate system names Web Mercator.
   */
  def isWebMercatorWKT(wkt: String): Boolean = {
    val text = Option(wkt).getOrElse("").toLowerCase.replaceAll("[\\s_]+", " ")
    text.contains("web mercator") || text.contains("mercator auxiliary sphere") ||
      text.contains("popular visualisation") || text.contains("pseudo-mercator")
  }
}
