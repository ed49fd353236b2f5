package com.esri.bds.model

import com.esri.arcgis.bds.aggregation.util.{ GeometryUtils => GU }
import com.esri.bds.util.GeometryUtils
import com.esri.core.geometry.{ Envelope, OperatorExportToGeoJson, OperatorExportToJson }
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax.{ unlift, _ }
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
class SpatialReference(val wkid: Option[Int] = None,
                        val wkt: Option[String] = None,
                        val latestWkid:Option[Int] = None) {

  def toEsriSpatialReference: com.esri.core.geometry.SpatialReference = {
    if(wkid.isDefined){
      // wkid takes precedence over wkt. If neither is set, the caller gets null.
      GeometryUtils.lookupSR(wkid.get.toString)
    } else if(wkt.isDefined){
      GeometryUtils.lookupSR(wkt.get)
    } else {
      null
    }
  }

  def getId(): String = {
    // Returns an empty string when neither wkid nor wkt is set.
    if (wkid.isDefined) wkid.get.toString
    else if (wkt.isDefined) wkt.get
    else ""
  }

  def isWebMercator() = {
    (wkid.isDefined && GU.isWebMercatorWKID(wkid.get)) ||
      (wkt.isDefined && GU.isWebMercatorWKT(wkt.get))
  }

  override def equals(obj: scala.Any): Boolean = {
    obj.isInstanceOf[SpatialReference] && {
      val other = obj.asInstanceOf[SpatialReference]
      if(wkid.isDefined){
        // Only wkid is compared when this side has one, and latestWkid is never compared. With
        // neither wkid nor wkt, the result is false for every argument, this instance included.
        wkid == other.wkid
      } else if(wkt.isDefined){
        wkt == other.wkt
      } else {
        false
      }
    }
  }
}

/**
 * This companion object contains the definition of the custom Reads and Writes.
 * It also provides apply functions that fall back to WGS84 when neither a wkid nor a wkt is given.
 */
object SpatialReference {
  def apply(): SpatialReference = apply(None, None, None)

  def apply(wkid: Option[Int]): SpatialReference = apply(wkid, None, None)

  def apply(wkid: Option[Int], wkt: Option[String], latestWkid:Option[Int]): SpatialReference = {
    if (wkid.isDefined) {
      new SpatialReference(wkid, wkt, latestWkid)
    } else if (wkt.isDefined) {
      new SpatialReference(wkid, wkt, latestWkid)
    } else {
      // With neither wkid nor wkt this returns the shared WGS84 instance, so SpatialReference()
      // and JSON without both fields mean WGS84.
      GeometryUtils.SR_WGS84
    }
  }

  def apply(srid: String): SpatialReference = {
    try{
      new SpatialReference(Option(srid.toInt), None, None)
    } catch {
      // Any text that is not a plain integer becomes a wkt: "3857" gives wkid 3857, while " 3857"
      // with a space is stored as wkt.
      case all: Exception => new SpatialReference(None, Option(srid), None)
    }
  }

  implicit val spatialReferenceReads: Reads[SpatialReference] = (
    (__ \ "wkid").readNullable[Int] and
      (__ \ "wkt").readNullable[String] and
      (__ \ "latestWkid").readNullable[Int])(
        (wkid: Option[Int], wkt: Option[String], latestWkid: Option[Int]) => SpatialReference(wkid, wkt, latestWkid))

  implicit val spatialReferenceWrites: Writes[SpatialReference] = (
    (__ \ "wkid").writeNullable[Int] and
      (__ \ "wkt").writeNullable[String] and
      (__ \ "latestWkid").writeNullable[Int])((sr: SpatialReference) => (sr.wkid, sr.wkt, sr.latestWkid))

  def fromEsriGeometry(sr: com.esri.core.geometry.SpatialReference): Option[SpatialReference] = {
    if (sr == null) {
      None
    } else {
      Option(SpatialReference(Option(sr.getID), Option(sr.getText), Option(sr.getLatestID)))
    }
  }

  /**
   * This yields a WGS84 reference, not one without wkid or wkt.
   */
  def empty = SpatialReference(wkid = Option(GeometryUtils.WKID_WGS84))
}

/**
 * Base class to all the supported Geometry types.
 * This class defines the toEsriGeometry to return the corresponding Esri Geometry implementation.
 * The companion object provides the Json formatter for parsing JSON and the fromEsriGeometry function
 * to create the corresponding Geometry from an Esri geometry implementation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait Geometry {
  val geometryType: GeometryType = GeometryType.Unknown
  val spatialReference: Option[SpatialReference] = None

  def extent: Extent

  /**
   * Convert this geometry into the corresponding Esri Geometry implementation
   */
  def toEsriGeometry[T >: com.esri.core.geometry.Geometry]: T = {
    // Only x and y are copied: z and the spatial reference are not carried to the Esri geometry.
    // Unlisted types yield null.
    val result = this match {
      case pt: Point =>
        new com.esri.core.geometry.Point(pt.x, pt.y)

      case ext: Extent =>
        new Envelope(ext.xmin, ext.ymin, ext.xmax, ext.ymax)

      case mPt: MultiPoint =>
        val esriMultiPoint = new com.esri.core.geometry.MultiPoint()
        mPt.points.foreach(pointArr => esriMultiPoint.add(pointArr(0), pointArr(1)))
        esriMultiPoint

      case line: Polyline =>
        val esriPolyline = new com.esri.core.geometry.Polyline()
        line.paths.foreach { path =>
          // Each path needs at least one point. An empty path fails this pattern match.
          val firstPoint :: theRest = path.toList
          esriPolyline.startPath(firstPoint(0), firstPoint(1))
          theRest.foreach(p => {
            esriPolyline.lineTo(p(0), p(1))
          })
        }
        esriPolyline

      case poly: Polygon =>
        val esriPolygon = new com.esri.core.geometry.Polygon()
        poly.rings.foreach { ring =>

          //Skip repeated points so that the starting point and all the segments (p0 to p1) are different
          //The first point
          val firstPoint :: theRest = ring.toList
          //The last point
          val lastPoint = theRest.last
          //These are the points in between
          val middle = theRest.dropRight(1)

          esriPolygon.startPath(firstPoint(0), firstPoint(1))

          var prevPoint = firstPoint
          middle.foreach { middlePoint =>
            // Consecutive repeats of the last kept point are skipped, so every segment joins two
            // distinct points.
            if ((middlePoint(0) != prevPoint(0)) || (middlePoint(1) != prevPoint(1))) {
              esriPolygon.lineTo(middlePoint(0), middlePoint(1))
              prevPoint = middlePoint
            }
          }

          // The closing point is added only if it differs from the last point kept and from the
          // first point, so a closed ring [a, b, b, c, a] adds just a, b, c. A ring needs at least
          // two points: an empty ring fails the pattern match and a one-point ring fails on
          // theRest.last.
          if (((lastPoint(0) != prevPoint(0)) || (lastPoint(1) != prevPoint(1))) && ((lastPoint(0) != firstPoint(0)) || (lastPoint(1) != firstPoint(1)))) {
            esriPolygon.lineTo(lastPoint(0), lastPoint(1))
          }
        }
        esriPolygon
      case _ => null
    }
    result
  }

  /**
   * Convert this geometry into a Json format that is suitable to be used in Esri geometry queries
   */
  def toGeoJson: String = this match {
    case point: Point => {
      //A point is sent as a string with the comma separated values y,x
      point.y + "," + point.x
    }
    case extent: Extent => {
      //An extent is sent as an envelope: upper-left corner, then lower-right
      """{"type":"envelope","coordinates":[[""" + extent.xmin + "," + extent.ymax + "],[" + extent.xmax + "," + extent.ymin + """]] }"""
    }
    case poly: Polyline => {
      OperatorExportToGeoJson.local.execute(this.toEsriGeometry)
    }
    case poly: Polygon => {
      OperatorExportToGeoJson.local.execute(this.toEsriGeometry)
    }
    case multi: MultiPoint => {
      OperatorExportToGeoJson.local().execute(this.toEsriGeometry)
    }
    case _ => ""
  }

  def centerPoint(): Point = {
    this match {
      case point: Point => point
      // Non-point geometries use the centre of their bounding extent, which need not lie on the
      // geometry.
      case _ => extent.centroid
    }
  }
}

object Geometry {

  /**
   * Maximum length of the string returned by the polyline and polygon toString before it gets cut off
   */
  val MAX_TOSTRING_LENGTH = 256

  implicit val geometryFormatter: Format[Geometry] =  new Format[Geometry] {
    def reads(json: JsValue): JsResult[Geometry] = {
      // The first parser that succeeds wins, so JSON carrying both x/y and xmin/ymin fields
      // becomes a Point.
      Json.fromJson[Point](json)
        .orElse(Json.fromJson[Extent](json))
        .orElse(Json.fromJson[Polygon](json))
        .orElse(Json.fromJson[Polyline](json))
        .orElse(Json.fromJson[MultiPoint](json))
        .orElse(JsError(s"Failed to parse the Geometry JSON: $json"))
    }
    def writes(geometry: Geometry): JsValue = {
      geometry match {
        case point: Point => Json.toJson(point)(Point.pointWrites)
        case extent: Extent => Json.toJson(extent)(Extent.extentWrites)
        case poly: Polyline => Json.toJson(poly)(Polyline.polylineWrites)
        case poly: Polygon => Json.toJson(poly)(Polygon.polygonWrites)
        case geom: MultiPoint => Json.toJson(geom)(MultiPoint.format)
        case _=> JsNull
      }
    }
  }

  def fromGeoJson[T>:Geometry](geoJson: String): T = {
    try{
      val jsonObject = Json.parse(geoJson)
      val geometryType = (jsonObject \ "type").as[String].toLowerCase
      val coordinates = (jsonObject \ "coordinates")
      val result = geometryType match {
        case "envelope" =>{
          val extentCoords = coordinates.as[Array[Array[Double]]]
          // The first pair is read as (xmin, ymax) and the second as (xmax, ymin):
          // [[-10,5],[10,-5]] gives xmin -10, ymin -5, xmax 10, ymax 5.
          Extent(extentCoords(0)(0), extentCoords(1)(1), extentCoords(1)(0), extentCoords(0)(1))
        }
        case "linestring" =>{
          val lineCoords = coordinates.as[Array[Array[Double]]]
          Polyline(Array(lineCoords))
        }
        case "multilinestring" =>{
          val multiLineCoords = coordinates.as[Array[Array[Array[Double]]]]
          Polyline(multiLineCoords)
        }
        case "polygon" => {
          val polygonCoords = coordinates.as[Array[Array[Array[Double]]]]
          Polygon(polygonCoords)
        }
        case "multipolygon" => {
          val multiPolygonCoords = coordinates.as[Array[Array[Array[Array[Double]]]]]
          // All rings of all member polygons are merged into one Polygon, so two one-ring polygons
          // become a single Polygon with two rings.
          val combinedCoords = multiPolygonCoords.foldLeft(Array[Array[Array[Double]]]())(_ ++ _)
          Polygon(combinedCoords)
        }
        case "multipoint" => {
          val points = coordinates.as[Array[Array[Double]]]
          MultiPoint(points)
        }
        case _ => null
      }
      result
    } catch{
      // Any failure, including bad JSON, a missing "type" or wrongly shaped coordinates, returns
      // null instead of throwing. An unknown type also gives null.
      case all:Throwable => null.asInstanceOf[T]
    }
  }

  /**
   *
   * @param esriGeometry Esri Geometry implementation to be inspected to infer the type and create the corresponding Geometry
   * @param spatialReference Spatial reference of the created Geometry
   * @return Geometry equivalent to the given Esri geometry
   */
  def fromEsriGeometry[T <: Geometry](esriGeometry: com.esri.core.geometry.Geometry,
                                      spatialReference: Option[SpatialReference]): T = {
    // Esri geometry types not matched here throw a MatchError.
    val geometry = esriGeometry match {
      case point: com.esri.core.geometry.Point =>
        val z = if (point.hasZ) Option(point.getZ) else None
        Point(point.getX, point.getY, z, spatialReference)

      case env: Envelope =>
        Extent(env.getXMin, env.getYMin, env.getXMax, env.getYMax, spatialReference)

      case line: com.esri.core.geometry.Polyline =>
        // A missing reference is exported as WGS84. The resulting Polyline takes its spatial
        // reference from the exported JSON.
        val sr = spatialReference.getOrElse(SpatialReference())
        val polyLineJSON = OperatorExportToJson.local.execute(sr.toEsriSpatialReference, line)
        Json.parse(polyLineJSON).as[Polyline]

      case poly: com.esri.core.geometry.Polygon =>
        val sr = spatialReference.getOrElse(SpatialReference())
        val polygonJSON = OperatorExportToJson.local.execute(sr.toEsriSpatialReference, poly)
        Json.parse(polygonJSON).as[Polygon]

      case mp: com.esri.core.geometry.MultiPoint =>
        // Only 2D coordinates are taken, so z values of the multipoint are dropped.
        val coordinates = mp.getCoordinates2D()
        val pointArray = coordinates.map(p => Array(p.x, p.y))
        MultiPoint(pointArray, spatialReference)
    }
    geometry.asInstanceOf[T]
  }
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class MultiPoint(points: Array[Array[Double]],
                      override val spatialReference: Option[SpatialReference] = None) extends Geometry {

  override val geometryType = GeometryType.MultiPoint

  override def extent: Extent = {
    if (points.isEmpty) {
      Extent.empty
    } else {
      val xCoordinates = points.map(p => p(0))
      val yCoordinates = points.map(p => p(1))
      // Points (1,5), (3,2) give the extent (1,2)-(3,5). An empty array gives the NaN extent.
      Extent(xCoordinates.min, yCoordinates.min, xCoordinates.max, yCoordinates.max, spatialReference)
    }
  }

  def toPoints(): Array[Point] = {
    points.map{ p =>
      Point(p(0), p(1), None, spatialReference)
    }
  }
}

object MultiPoint {
  implicit val format: Format[MultiPoint] = Json.format[MultiPoint]
}

/**
 * Point geometry implementation.
 * @param x Require x-coordinate value.
 * @param y Require y-coordinate value.
 * @param z Optional z-coordinate value.
 * @param spatialReference Optional Spatial reference of the x- ,y-, and z-coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Point(x: Double,
                 y: Double,
                 z: Option[Double] = None,
                 override val spatialReference: Option[SpatialReference] = None) extends Geometry {

  override val geometryType = GeometryType.Point

  override def extent: Extent = Extent(x,y,x,y, spatialReference)
}

object Point {
 implicit val pointReads: Reads[Point] = (
    (__ \ "x").read[Double] and
      (__ \ "y").read[Double] and
      (__ \ "z").readNullable[Double] and
      (__ \ "spatialReference").readNullable[SpatialReference]
    )(Point.apply _)

  implicit val pointWrites: Writes[Point] = (
    (__ \ "x").write[Double] and
      (__ \ "y").write[Double] and
      (__ \ "z").writeNullable[Double] and
      (__ \ "spatialReference").writeNullable[SpatialReference]
   ) (unlift(Point.unapply))
}

/**
 * Envelope is a rectangle defined by a range of values for each coordinate and attribute.
 * Spatially, the envelope is also known as the bounding box or extent.
 * @param xmin Require double value representing the lower left x coordinate.
 * @param ymin Require double value representing the lower left y coordinate.
 * @param xmax Require double value representing the upper right x coordinate.
 * @param ymax Require double value representing the upper right y coordinate.
 * @param spatialReference Optional Spatial reference of the x- and y-coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Extent(xmin: Double = -180,
                  ymin: Double = -90,
                  xmax: Double = 180,
                  ymax: Double = 90,
                  override val spatialReference: Option[SpatialReference] = Option(SpatialReference())) extends Geometry {

  override val geometryType = GeometryType.Extent

  /**
   * Project this extent to the given spatial reference
   */
  def project(outSR: SpatialReference): Extent = {
    // An extent without a spatial reference is treated as WGS84.
    GeometryUtils.project(this, spatialReference.getOrElse(GeometryUtils.SR_WGS84), outSR)
  }

  def width: Double = xmax - xmin

  def height: Double = ymax - ymin

  def centroid: Point = {
    // Midpoint of each axis, e.g. xmin 0 and xmax 10 give x 5. The spatial reference is not
    // carried over.
    val x = xmin + (xmax - xmin) / 2.0
    val y = ymin + (ymax - ymin) / 2.0
    Point(x, y, None, None)
  }

  override def extent: Extent = this

  def union(other: Extent) = {
    val extent = this
    // math.min and math.max return NaN when either input is NaN, so a union with Extent.empty
    // stays all NaN. The result keeps this extent's spatial reference, and other is not projected.
    val minx = math.min(extent.xmin, other.xmin)
    val miny = math.min(extent.ymin, other.ymin)
    val maxx = math.max(extent.xmax, other.xmax)
    val maxy = math.max(extent.ymax, other.ymax)
    Extent(minx, miny, maxx, maxy, extent.spatialReference)
  }

  /**
   * Convert this extent into an equivalent Polygon object.
   */
  def toPolygon(): Polygon = {
    val point1 = Array(xmin, ymin)
    val point2 = Array(xmin, ymax)
    val point3 = Array(xmax, ymax)
    val point4 = Array(xmax, ymin)
    // The ring runs clockwise and repeats point1 to close it. The Polygon gets the default WGS84
    // reference, not this extent's.
    Polygon(Array(Array(point1,point2,point3,point4,point1)))
  }
}

object Extent {

  /**
   * NaN coordinates mark an extent with no points. Its width, height and centroid are NaN as well.
   */
  def empty: Extent = Extent(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Option(GeometryUtils.SR_WGS84))

  implicit val extentReads: Reads[Extent] = (
    (__ \ "xmin").read[Double] and
      (__ \ "ymin").read[Double] and
      (__ \ "xmax").read[Double] and
      (__ \ "ymax").read[Double] and
      (__ \ "spatialReference").readNullable[SpatialReference]
    )(Extent.apply _)

  implicit val extentWrites = new Writes[Extent] {
    def writes(extent: Extent) = Json.obj(
      "xmin" -> extent.xmin,
      "ymin" -> extent.ymin,
      "xmax" -> extent.xmax,
      "ymax" -> extent.ymax,
      "spatialReference" -> extent.spatialReference
    )
  }

  /**
   * A missing or blank bbox, or one in neither format, gives the whole-world extent with the
   * default WGS84 reference, ignoring bboxSR.
   */
  def fromBBox(bbox: Option[String], bboxSR: SpatialReference): Extent = {
    //bbox is either a comma separated list, e.g. bbox=-90,29,-89,35
    //or a JSON extent, e.g. bbox={"xmax":-89.3291015625,"xmin":-89.982421875,"ymax":31.728515625,"ymin":31.025390625}

    if (bbox.isDefined && bbox.get.trim.nonEmpty) {
      val bboxStr = bbox.get.trim
      try {
        //parse the json format
        return Json.parse(bboxStr).as[Extent]
      } catch {
        case all: Throwable => //just continue
      }

      //try to parse a string of the format "-90,29,-89,35"
      if (bboxStr.contains(",") && bboxStr.split(",").length > 3) {
        val bboxArr = bboxStr.split(",").map(s => s.toDouble)
        return new Extent(bboxArr(0), bboxArr(1), bboxArr(2), bboxArr(3), Option(bboxSR))
      }
    }
    //return the default whole-world extent
    new Extent()
  }
}

/** Polyline contains an array of paths and a spatial reference.
 * The array of paths is represented as a two-dimensional array of points.
 * @param paths Array of paths to create polyline from.
 * @param spatialReference Spatial reference of the paths.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Polyline(paths: Array[Array[Array[Double]]],
                    override val spatialReference: Option[SpatialReference] = Option(SpatialReference())) extends Geometry {

  override val geometryType = GeometryType.Polyline

  override def toString(): String = {
    val str = "[" + paths.map { path => // Each polyline contains an array of paths
      "[" + path.map { point => //Each path contains an array of points
        "[" + point.mkString(",") + "]" //each point is a pair of doubles
      }.mkString(",") + "]"
    }.mkString(",") + "]"
    if (str.length > Geometry.MAX_TOSTRING_LENGTH) {
      // Cuts at the first "],[" found at or after index 256, keeping "],". If none is found there,
      // indexOf gives -1, so only "[" is kept before "more... ".
      str.take(str.indexOf("],[", Geometry.MAX_TOSTRING_LENGTH) + 2) + "more... "
    } else {
      str
    }
  }

  override def extent: Extent = {
    // All paths are merged before taking min and max. Empty paths give the NaN extent.
    val points = paths.flatten
    if (points.isEmpty) {
      Extent.empty
    } else {
      val xCoordinates = points.map(p => p(0))
      val yCoordinates = points.map(p => p(1))
      Extent(xCoordinates.min, yCoordinates.min, xCoordinates.max, yCoordinates.max, spatialReference)
    }
  }
}

object Polyline {
  implicit val polylineReads: Reads[Polyline] = (
    (__ \ "paths").read[Array[Array[Array[Double]]]] and
      (__ \ "spatialReference").readNullable[SpatialReference]
    )(Polyline.apply _)

  implicit val polylineWrites = new Writes[Polyline] {
    def writes(polyline: Polyline) = Json.obj(
      "paths" -> polyline.paths,
      "spatialReference" -> polyline.spatialReference
    )
  }
}

/**
 * Polygon geometry contains an array of rings and a spatial reference.
 * The array of rings is represented as a two-dimensional array of points.
 * The last point in each ring must be the same as the first point,
 * creating a closed loop (a linear ring).
 * @param rings Array of rings contains an array of points.
 * @param spatialReference Spatial reference of the paths.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Polygon(rings: Array[Array[Array[Double]]],
                   override val spatialReference: Option[SpatialReference] = Option(SpatialReference())) extends Geometry {

  override val geometryType = GeometryType.Polygon

  override def toString(): String = {
    val str = "[" + rings.map { ring =>
      "[" + ring.map { point =>
        "[" + point.mkString(",") + "]"
      }.mkString(",") + "]"
    }.mkString(",") + "]"
    if (str.length > Geometry.MAX_TOSTRING_LENGTH) {
      str.take(str.indexOf("],[", Geometry.MAX_TOSTRING_LENGTH) + 2) + "more... "
    } else {
      str
    }
  }

  override def extent: Extent = {
    val points = rings.flatten
    if (points.isEmpty) {
      Extent.empty
    } else {
      val xCoordinates = points.map(p => p(0))
      val yCoordinates = points.map(p => p(1))
      Extent(xCoordinates.min, yCoordinates.min, xCoordinates.max, yCoordinates.max, spatialReference)
    }
  }
}

object Polygon {
  implicit val polygonReads: Reads[Polygon] = (
    (__ \ "rings").read[Array[Array[Array[Double]]]] and
      (__ \ "spatialReference").readNullable[SpatialReference]
    )(Polygon.apply _)

  implicit val polygonWrites = new Writes[Polygon] {
    def writes(polygon: Polygon) = Json.obj(
      "rings" -> polygon.rings,
      "spatialReference" -> polygon.spatialReference
    )
  }
}
