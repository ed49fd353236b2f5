// Stand-in for the maker's geometry library com.esri.core.geometry: the operators (project, generalize,
// export to Esri JSON and to GeoJSON) and the factory that hands them out.
package com.esri.core.geometry

import scala.collection.mutable.ArrayBuffer

/**
 * Progress reporting is not supported; callers pass null.
 */
abstract class ProgressTracker

abstract class Operator

object Operator {
  sealed abstract class Type

  object Type {
    case object Generalize extends Type
  }
}

class OperatorFactoryLocal private () {
  def getOperator(operatorType: Operator.Type): Operator = operatorType match {
    case Operator.Type.Generalize => OperatorGeneralize.instance
  }
}

object OperatorFactoryLocal {
  private val instance = new OperatorFactoryLocal()

  def getInstance(): OperatorFactoryLocal = instance
}

/**
 * Projects between WGS84 (degrees) and Web Mercator (metres on a sphere of the WGS84 semi-major axis).
 * The result has the kind of the input; an envelope is projected through its corners. Equal
 * references, or two Web Mercator (or two WGS84) references, give the input back. Any other pair
 * throws IllegalArgumentException.
 */
class OperatorProject private () extends Operator {
  private val Radius = 6378137.0
  private val MaxLatitude = 85.0511287798

  def execute(geometry: Geometry, transformation: ProjectionTransformation, tracker: ProgressTracker): Geometry = {
    val in = transformation.inSR
    val out = transformation.outSR
    if (in == null || out == null) {
      throw new IllegalArgumentException("cannot project without both spatial references")
    } else if (in == out || (in.isWGS84 && out.isWGS84) || (in.isWebMercator && out.isWebMercator)) {
      geometry
    } else if (in.isWGS84 && out.isWebMercator) {
      transform(geometry, toWebMercator)
    } else if (in.isWebMercator && out.isWGS84) {
      transform(geometry, toWGS84)
    } else {
      throw new IllegalArgumentException(s"cannot project from $in to $out")
    }
  }

  private def toWebMercator(x: Double, y: Double): (Double, Double) = {
    val lat = math.max(-MaxLatitude, math.min(MaxLatitude, y))
    (Radius * math.toRadians(x), Radius * math.log(math.tan(math.Pi / 4 + math.toRadians(lat) / 2)))
  }

  private def toWGS84(x: Double, y: Double): (Double, Double) =
    (math.toDegrees(x / Radius), math.toDegrees(2 * math.atan(math.exp(y / Radius)) - math.Pi / 2))

  private def transform(geometry: Geometry, f: (Double, Double) => (Double, Double)): Geometry = geometry match {
    case point: Point =>
      if (point.isEmpty()) new Point()
      else {
        val (x, y) = f(point.getX(), point.getY())
        new Point(x, y)
      }
    case env: Envelope =>
      if (env.isEmpty()) new Envelope()
      else {
        val (x1, y1) = f(env.getXMin(), env.getYMin())
        val (x2, y2) = f(env.getXMax(), env.getYMax())
        new Envelope(math.min(x1, x2), math.min(y1, y2), math.max(x1, x2), math.max(y1, y2))
      }
    case mp: MultiPoint =>
      val result = new MultiPoint()
      mp.getCoordinates2D().foreach { p =>
        val (x, y) = f(p.x, p.y)
        result.add(x, y)
      }
      result
    case path: MultiPath =>
      path.withPaths(path.paths.map(_.map { case (x, y) => f(x, y) }))
    case other =>
      throw new IllegalArgumentException(s"cannot project ${other.getClass.getSimpleName}")
  }
}

object OperatorProject {
  private val instance = new OperatorProject()

  def local(): OperatorProject = instance
}

/**
 * Douglas-Peucker simplification of each path of a Polyline or each ring of a Polygon, keeping every
 * point farther than maxDeviation from the simplified line. Other kinds are returned unchanged.
 * Parts that end up with fewer than 2 (path) or 3 (ring) points are dropped only when
 * removeDegenerateParts is true.
 */
class OperatorGeneralize private () extends Operator {

  def execute(geometry: Geometry, maxDeviation: Double, removeDegenerateParts: Boolean,
              tracker: ProgressTracker): Geometry = geometry match {
    case polygon: Polygon =>
      val rings = polygon.paths.map { ring =>
        // Simplified as a closed line so that the closing segment counts, then reopened.
        val closed = if (ring.length > 1 && ring.head != ring.last) ring :+ ring.head else ring
        val simplified = simplify(closed, maxDeviation)
        if (simplified.length > 1 && simplified.head == simplified.last) simplified.dropRight(1) else simplified
      }
      polygon.withPaths(if (removeDegenerateParts) rings.filter(_.length >= 3) else rings)
    case polyline: Polyline =>
      val paths = polyline.paths.map(path => simplify(path, maxDeviation))
      polyline.withPaths(if (removeDegenerateParts) paths.filter(_.length >= 2) else paths)
    case other =>
      other
  }

  private def simplify(points: IndexedSeq[(Double, Double)], tolerance: Double): IndexedSeq[(Double, Double)] = {
    if (points.length < 3) {
      points
    } else {
      val keep = Array.fill(points.length)(false)
      keep(0) = true
      keep(points.length - 1) = true
      var ranges = List((0, points.length - 1))
      while (ranges.nonEmpty) {
        val (first, last) = ranges.head
        ranges = ranges.tail
        if (last > first + 1) {
          var farthest = first + 1
          var maxDistance = -1.0
          for (i <- first + 1 until last) {
            val d = distanceToSegment(points(i), points(first), points(last))
            if (d > maxDistance) {
              maxDistance = d
              farthest = i
            }
          }
          if (maxDistance > tolerance) {
            keep(farthest) = true
            ranges = (first, farthest) :: (farthest, last) :: ranges
          }
        }
      }
      points.indices.filter(keep).map(points)
    }
  }

  private def distanceToSegment(p: (Double, Double), a: (Double, Double), b: (Double, Double)): Double = {
    val dx = b._1 - a._1
    val dy = b._2 - a._2
    val lengthSquared = dx * dx + dy * dy
    val t = if (lengthSquared == 0) 0.0
    else math.max(0.0, math.min(1.0, ((p._1 - a._1) * dx + (p._2 - a._2) * dy) / lengthSquared))
    math.hypot(p._1 - (a._1 + t * dx), p._2 - (a._2 + t * dy))
  }
}

object OperatorGeneralize {
  private[geometry] val instance = new OperatorGeneralize()
}

/**
 * Esri JSON: {"x","y"}, {"xmin","ymin","xmax","ymax"}, {"points"}, {"paths"} or {"rings"} (rings closed),
 * with "spatialReference":{"wkid":N} or {"wkt":"..."} when a spatial reference is given. NaN gives null.
 */
class OperatorExportToJson private () extends Operator {
  import OperatorExportToJson._

  def execute(spatialReference: SpatialReference, geometry: Geometry): String = {
    val body = geometry match {
      case point: Point =>
        s""""x":${number(point.getX())},"y":${number(point.getY())}"""
      case env: Envelope =>
        s""""xmin":${number(env.getXMin())},"ymin":${number(env.getYMin())},""" +
          s""""xmax":${number(env.getXMax())},"ymax":${number(env.getYMax())}"""
      case mp: MultiPoint =>
        s""""points":${coordinates(mp.getCoordinates2D().map(p => (p.x, p.y)))}"""
      case polygon: Polygon =>
        s""""rings":${polygon.paths.map(ring => coordinates(closeRing(ring))).mkString("[", ",", "]")}"""
      case polyline: Polyline =>
        s""""paths":${polyline.paths.map(path => coordinates(path)).mkString("[", ",", "]")}"""
    }
    val sr = spatialReference match {
      case null => ""
      case s if s.getID() > 0 => s""","spatialReference":{"wkid":${s.getID()}}"""
      case s => s""","spatialReference":{"wkt":${quote(s.getText())}}"""
    }
    "{" + body + sr + "}"
  }
}

object OperatorExportToJson {
  private val instance = new OperatorExportToJson()

  def local(): OperatorExportToJson = instance

  private[geometry] def number(d: Double): String = if (d.isNaN || d.isInfinite) "null" else d.toString

  private[geometry] def coordinates(points: Seq[(Double, Double)]): String =
    points.map { case (x, y) => "[" + number(x) + "," + number(y) + "]" }.mkString("[", ",", "]")

  private[geometry] def closeRing(ring: Seq[(Double, Double)]): Seq[(Double, Double)] =
    if (ring.nonEmpty && ring.head != ring.last) ring :+ ring.head else ring

  private def quote(text: String): String = {
    val sb = new StringBuilder("\"")
    text.foreach {
      case '"' => sb.append("\\\"")
      case '\\' => sb.append("\\\\")
      case c if c < ' ' => sb.append("\\u%04x".format(c.toInt))
      case c => sb.append(c)
    }
    sb.append('"').toString
  }
}

/**
 * A GeoJSON geometry object (envelopes are not supported): Point, MultiPoint, LineString (one path) or
 * MultiLineString, Polygon (one outer ring) or MultiPolygon. Rings with the orientation of the first
 * ring are outer rings and start a new polygon; the others are holes of the polygon before them, so
 * both clockwise-outer input and rings read back from GeoJSON group correctly. Rings are written
 * closed, outer rings counter-clockwise and holes clockwise (the right-hand rule).
 */
class OperatorExportToGeoJson private () extends Operator {
  import OperatorExportToJson.{closeRing, coordinates, number}

  def execute(geometry: Geometry): String = geometry match {
    case point: Point =>
      val coords = if (point.isEmpty()) "[]" else "[" + number(point.getX()) + "," + number(point.getY()) + "]"
      geoJson("Point", coords)
    case mp: MultiPoint =>
      geoJson("MultiPoint", coordinates(mp.getCoordinates2D().map(p => (p.x, p.y))))
    case polygon: Polygon =>
      val rings = polygon.paths.map(closeRing)
      val polygons = ArrayBuffer[ArrayBuffer[Seq[(Double, Double)]]]()
      lazy val firstClockwise = signedArea(rings.head) < 0
      rings.foreach { ring =>
        val clockwise = signedArea(ring) < 0
        if (polygons.isEmpty || clockwise == firstClockwise) {
          polygons += ArrayBuffer(if (clockwise) ring.reverse else ring)
        } else {
          polygons.last += (if (clockwise) ring else ring.reverse)
        }
      }
      def polygonCoordinates(p: Seq[Seq[(Double, Double)]]) = p.map(coordinates).mkString("[", ",", "]")
      if (polygons.length == 1) geoJson("Polygon", polygonCoordinates(polygons.head))
      else geoJson("MultiPolygon", polygons.map(polygonCoordinates).mkString("[", ",", "]"))
    case polyline: Polyline =>
      val paths = polyline.paths
      if (paths.length == 1) geoJson("LineString", coordinates(paths.head))
      else geoJson("MultiLineString", paths.map(coordinates).mkString("[", ",", "]"))
    case other =>
      throw new IllegalArgumentException(s"no GeoJSON for ${other.getClass.getSimpleName}")
  }

  private def geoJson(geometryType: String, coords: String): String =
    s"""{"type":"$geometryType","coordinates":$coords}"""

  // Shoelace formula: positive for a counter-clockwise ring (y axis up).
  private def signedArea(ring: Seq[(Double, Double)]): Double =
    ring.zip(ring.drop(1)).map { case ((x1, y1), (x2, y2)) => x1 * y2 - x2 * y1 }.sum / 2
}

object OperatorExportToGeoJson {
  private val instance = new OperatorExportToGeoJson()

  def local(): OperatorExportToGeoJson = instance
}
