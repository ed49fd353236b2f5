/*
 * Maps geographic coordinates to integer pixel positions in an image of mapPixelWidth by
 * mapPixelHeight, with the origin at the top-left. WGS84 points may first be clamped, then are
 * either projected into the output spatial reference and scaled against extentOutSR, or scaled
 * directly against extentWGS84. Polygon vertices are scaled against extentOutSR without
 * projection, giving one java.awt Polygon per ring.
 */
package com.esri.bds.geohash

import java.awt.{Point, Polygon}

import com.esri.bds.model.{Extent, SpatialReference => ModelSpatialReference}
import com.esri.bds.engine.MapEngine
import com.esri.bds.util.GeometryUtils
import com.esri.core.geometry.{Point2D, Polygon => EsriPolygon, Point => EsriPoint, _}

// mapPixelWidth - width of the output image
// mapPixelHeight - height of the output image
// extentWGS84 - geographic extent of the image in WGS84 coordinates
// extentOutSR - geographic extent of the image in the output spatial reference
case class Projector(mapPixelWidth: Int, mapPixelHeight: Int, extentWGS84: Extent, extentOutSR: Extent) {

  val srWGS84: SpatialReference = SpatialReference.create(GeometryUtils.WKID_WGS84)
  /**
   * Falls back to a default model SpatialReference when the output extent has none.
   */
  val srOut: SpatialReference = extentOutSR.spatialReference.getOrElse(ModelSpatialReference()).toEsriSpatialReference
  val sr3857: SpatialReference = SpatialReference.create(3857)

  def wgs84PointToScreen(lon: Double, lat: Double): Point = {
    val point2d = new Point2D(lon, lat)
    wgs84PointToScreen(point2d)
  }

  def wgs84PointToScreen(point2d: Point2D): Point = {

    // Clamping changes the caller's Point2D in place.
    restrictToHorizonWGS84(point2d)

    val xBaseline = extentOutSR.xmin
    val yBaseline = extentOutSR.ymax

    // Pixels per map unit: 512 pixels over an extent 1000 units wide gives 0.512.
    val xScale = mapPixelWidth / extentOutSR.width
    val yScale = mapPixelHeight / extentOutSR.height

    val esriPointWGS84 = new EsriPoint(point2d)
    val esriPointOutSR = GeometryEngine.project(esriPointWGS84, srWGS84, srOut).asInstanceOf[EsriPoint]
    // An empty result means the point could not be projected into srOut, so the method throws
    // instead of returning a pixel.
    if (esriPointOutSR.isEmpty) {
      println(s"Point (${esriPointWGS84.getX},${esriPointWGS84.getY}}) as Output SR is Empty!")
      throw new IllegalArgumentException("can't project the point")
    }

    val x = (esriPointOutSR.getX - xBaseline) * xScale //longitude
    // Screen y grows downward, so y is measured from ymax, and a point at ymax lands on row 0.
    val y = (yBaseline - esriPointOutSR.getY) * yScale //latitude

    new Point(Math.round(x.toFloat), Math.round(y.toFloat))
  }

  def wgs84PointToScreenNoProjection(point2d: Point2D): Point = {
    restrictToHorizonWGS84(point2d)

    val xBaseline = extentWGS84.xmin
    val yBaseline = extentWGS84.ymax

    val xScale = mapPixelWidth / extentWGS84.width
    val yScale = mapPixelHeight / extentWGS84.height

    // Overwrites the caller's point with pixel coordinates, so the Point2D no longer holds lon/lat
    // afterwards.
    point2d.x = (point2d.x - xBaseline) * xScale //longitude

    point2d.y = (yBaseline - point2d.y) * yScale //latitude

    new Point(Math.round(point2d.x.toFloat), Math.round(point2d.y.toFloat))
  }

  def restrictToHorizonWGS84(point2d: Point2D): Unit = {
    // Clamping happens only when the MapEngine flag is set. For example, (185, 95) becomes
    // (179.99, 89.0).
    if (MapEngine.RESTRICT_TO_HORIZON) {
      if (point2d.x < -179.99) {
        point2d.x = -179.99
      }
      else if (point2d.x > 179.99) {
        point2d.x = 179.99
      }

      if (point2d.y < -89.0) {
        point2d.y = -89.0
      }
      else if (point2d.y > 89.0) {
        point2d.y = 89.0
      }
    }
  }

  def toScreen(modelPolygon: com.esri.bds.model.Polygon): Array[Polygon] = {
    val esriPolygon = modelPolygon.toEsriGeometry.asInstanceOf[EsriPolygon]
    toScreen(esriPolygon)
  }

  def toScreen(esriPolygon: EsriPolygon): Array[Polygon] = {
    // Each ring, holes included, becomes its own screen polygon, kept in ring order.
    val ringsCount = esriPolygon.getPathCount
    val polygons = new Array[Polygon](ringsCount)
    for (ringIndex <- 0 until ringsCount) {
      polygons(ringIndex) = toScreen(esriPolygon, ringIndex)
    }
    polygons
  }

  def toScreen(esriPolygon: EsriPolygon, ringIndex: Int): Polygon = {
    val xBaseline = extentOutSR.xmin
    val yBaseline = extentOutSR.ymax

    val xScale = mapPixelWidth / extentOutSR.width
    val yScale = mapPixelHeight / extentOutSR.height

    val ringStartIndex = esriPolygon.getPathStart(ringIndex)
    val ringEndIndex = esriPolygon.getPathEnd(ringIndex)
    val polygon = new Polygon()
    // The loop covers the ring's vertices from its start index up to, but not including, its end
    // index.
    for (i <- ringStartIndex until ringEndIndex) {
      val esriPoint = esriPolygon.getPoint(i)
      val x = (esriPoint.getX - xBaseline) * xScale //longitude
      val y = (yBaseline - esriPoint.getY) * yScale //latitude
      // Coordinates are narrowed to Float, then rounded to the nearest pixel.
      polygon.addPoint(Math.round(x.toFloat), Math.round(y.toFloat))
    }
    polygon
  }

}
