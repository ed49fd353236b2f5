// Stand-in for the maker's data-store library com.esri.arcgis.bds: the kinds of aggregation bins (levels of detail).
package com.esri.arcgis.bds

sealed abstract class LodType(val name: String) extends Product with Serializable {
  override def toString: String = name
}

object LodType {
  case object geohash extends LodType("geohash")
  case object square extends LodType("square")
  case object flatTriangle extends LodType("flatTriangle")
  case object pointyTriangle extends LodType("pointyTriangle")
  case object flatHexagon extends LodType("flatHexagon")
  case object pointyHexagon extends LodType("pointyHexagon")

  val values: Seq[LodType] = Seq(geohash, square, flatTriangle, pointyTriangle, flatHexagon, pointyHexagon)

  /**
   * Case-insensitive ("GeoHash" gives geohash). Null or unknown text gives geohash, never null.
   */
  def fromString(str: String): LodType = {
    Option(str).map(_.trim).flatMap(s => values.find(_.name.equalsIgnoreCase(s))).getOrElse(geohash)
  }
}
