// Stand-in for the maker's data-store library com.esri.arcgis.bds.aggregation.util: bin grid helpers.
package com.esri.arcgis.bds.aggregation.util

object EsriGeoHashUtils {

  /** Width of the world in metres in Web Mercator. */
  private val WEB_MERCATOR_WORLD_WIDTH = 2 * 20037508.342789244
  /** 360 degrees at the equator in metres (WGS84 and anything else). */
  private val WORLD_WIDTH = 2 * math.Pi * 6378137.0
  private val MAX_LEVEL = 30

  /**
   * Nothing to do: this stand-in adds no custom aggregation to the client, so there are no result
   * streams to register. Safe to call any number of times.
   */
  def registerAllStreams(): Unit = {}

  /**
   * The level of the bin grid whose bins are at least minBinSizeInMeters wide. Level 0 is one bin the
   * width of the world in the spatial reference srId (a wkid as text, a WKT, or ""); each level halves
   * the bin size. Returns the highest level whose bin size is still >= minBinSizeInMeters (0 when even
   * level 0 is smaller, at most 30).
   */
  def calculateLODLevel(minBinSizeInMeters: Double, srId: String): Int = {
    val worldWidth = if (isWebMercator(srId)) WEB_MERCATOR_WORLD_WIDTH else WORLD_WIDTH
    if (!(minBinSizeInMeters > 0)) {
      MAX_LEVEL
    } else {
      var level = 0
      while (level < MAX_LEVEL && worldWidth / math.pow(2, level + 1) >= minBinSizeInMeters) {
        level += 1
      }
      level
    }
  }

  private def isWebMercator(srId: String): Boolean = {
    val id = Option(srId).map(_.trim).getOrElse("")
    scala.util.Try(id.toInt).toOption match {
      case Some(wkid) => GeometryUtils.isWebMercatorWKID(wkid)
      case None => GeometryUtils.isWebMercatorWKT(id)
    }
  }
}
