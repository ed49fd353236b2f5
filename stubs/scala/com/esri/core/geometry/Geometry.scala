// Stand-in for the maker's geometry library com.esri.core.geometry: the geometry types
// (2D only: points, envelopes, multipoints, polylines and polygons).
package com.esri.core.geometry

import scala.collection.mutable.ArrayBuffer

abstract class Geometry {
  def isEmpty(): Boolean
}

/**
 * A 2D coordinate pair with public mutable fields.
 */
class Point2D(var x: Double, var y: Double)

/**
 * A point; the no-argument constructor gives an empty point (NaN coordinates).
 */
class Point(x: Double, y: Double) extends Geometry {
  def this() = this(Double.NaN, Double.NaN)

  def this(pt: Point2D) = this(pt.x, pt.y)

  def getX(): Double = x

  def getY(): Double = y

  def hasZ(): Boolean = false

  def getZ(): Double = Double.NaN

  def isEmpty(): Boolean = x.isNaN || y.isNaN
}

/**
 * An axis-aligned rectangle; the no-argument constructor gives an empty envelope (NaN bounds).
 */
class Envelope(xmin: Double, ymin: Double, xmax: Double, ymax: Double) extends Geometry {
  def this() = this(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def getXMin(): Double = xmin

  def getYMin(): Double = ymin

  def getXMax(): Double = xmax

  def getYMax(): Double = ymax

  def isEmpty(): Boolean = xmin.isNaN || ymin.isNaN || xmax.isNaN || ymax.isNaN
}

class MultiPoint extends Geometry {
  private val points = ArrayBuffer[Point2D]()

  def add(x: Double, y: Double): Unit = points += new Point2D(x, y)

  def getPointCount(): Int = points.length

  def getPoint(index: Int): Point = new Point(points(index))

  /**
   * Copies of the points, in insertion order.
   */
  def getCoordinates2D(): Array[Point2D] = points.map(p => new Point2D(p.x, p.y)).toArray

  def isEmpty(): Boolean = points.isEmpty
}

/**
 * Points of all paths in one sequence; path i runs from getPathStart(i) to getPathEnd(i), exclusive.
 * A polygon ring is stored without its closing point.
 */
abstract class MultiPath extends Geometry {
  private val points = ArrayBuffer[Point2D]()
  private val pathStarts = ArrayBuffer[Int]()

  def startPath(x: Double, y: Double): Unit = {
    pathStarts += points.length
    points += new Point2D(x, y)
  }

  /**
   * Appends a point to the last path (starting one if there is none).
   */
  def lineTo(x: Double, y: Double): Unit = {
    if (pathStarts.isEmpty) startPath(x, y) else points += new Point2D(x, y)
  }

  def getPathCount(): Int = pathStarts.length

  def getPathStart(pathIndex: Int): Int = pathStarts(pathIndex)

  def getPathEnd(pathIndex: Int): Int =
    if (pathIndex + 1 < pathStarts.length) pathStarts(pathIndex + 1) else points.length

  def getPointCount(): Int = points.length

  def getPoint(index: Int): Point = new Point(points(index))

  def isEmpty(): Boolean = points.isEmpty

  /**
   * The paths as (x, y) pairs.
   */
  private[geometry] def paths: Seq[IndexedSeq[(Double, Double)]] =
    (0 until getPathCount()).map(i => points.slice(getPathStart(i), getPathEnd(i)).map(p => (p.x, p.y)))

  /**
   * A new geometry of the same kind made of the given paths.
   */
  private[geometry] def withPaths(newPaths: Seq[Seq[(Double, Double)]]): MultiPath = {
    val result = if (this.isInstanceOf[Polygon]) new Polygon() else new Polyline()
    newPaths.filter(_.nonEmpty).foreach { path =>
      result.startPath(path.head._1, path.head._2)
      path.tail.foreach(p => result.lineTo(p._1, p._2))
    }
    result
  }
}

class Polyline extends MultiPath

/**
 * Rings follow the usual convention: clockwise outer rings, counter-clockwise holes.
 */
class Polygon extends MultiPath
