/*
 * Defines a closed set of level-of-detail kinds as singletons, each with a fixed camel-case name
 * that toString returns. It also parses those names back case-insensitively, falling back to
 * GeoHash for anything it does not recognize.
 */
package com.esri.bds.model

sealed trait RequestLodType {
  def name: String

  override def toString(): String = name
}

object RequestLodType {
  case object GeoHash extends RequestLodType {def name = "geohash"}

  case object FlatTriangle extends RequestLodType {def name = "flatTriangle"}

  case object PointyTriangle extends RequestLodType {def name = "pointyTriangle"}

  case object FlatHexagon extends RequestLodType {def name = "flatHexagon"}

  case object PointyHexagon extends RequestLodType {def name = "pointyHexagon"}

  case object Square extends RequestLodType {def name = "square"}

  case object Polygon extends RequestLodType {def name = "polygon"}

  /**
   * Tests each known name in turn with equalsIgnoreCase, so "SQUARE" gives Square, while an
   * unknown string such as "hexagon", or null, gives GeoHash rather than an error.
   */
  def fromString(str: String): RequestLodType = {
    str match {
      case lod if "flatTriangle".equalsIgnoreCase(lod) => FlatTriangle
      case lod if "pointyTriangle".equalsIgnoreCase(lod) => PointyTriangle
      case lod if "flatHexagon".equalsIgnoreCase(lod) => FlatHexagon
      case lod if "pointyHexagon".equalsIgnoreCase(lod) => PointyHexagon
      case lod if "square".equalsIgnoreCase(lod) => Square
      case lod if "geohash".equalsIgnoreCase(lod) => GeoHash
      case lod if "polygon".equalsIgnoreCase(lod) => Polygon
      case _ => GeoHash
    }
  }
}
