/*
 * Provides projection, generalization and coordinate math on the model's geometry types and on
 * Esri geometries. The model-type methods convert to Esri geometry, run a shared Esri operator and
 * convert back, tagging the result with the target or original spatial reference. Spatial
 * references parsed from strings and projection transformations are memoized in concurrent maps,
 * so repeated lookups for the same key reuse one instance. The remaining methods are closed-form
 * formulas that need no spatial reference objects.
 */
package com.esri.bds.util

import java.util.concurrent.ConcurrentHashMap

import com.esri.bds.model.{Extent, Geometry, Point, SpatialReference}
import com.esri.core.geometry.{Operator, OperatorFactoryLocal, OperatorGeneralize, OperatorProject, ProjectionTransformation}

/**
  * Collection of reusable Esri geometry operations.
  */
object GeometryUtils {

  // Known WKIDs
  val WKID_WGS84 = 4326
  val WKID_WEB_MERCATOR = 102100

  // Known spatial references
  val SR_WGS84 = SpatialReference(Option(WKID_WGS84))
  val SR_WEB_MERCATOR = SpatialReference(Option(WKID_WEB_MERCATOR))

  private val projectorOperator = OperatorProject.local

  private val srCache = new ConcurrentHashMap[String, com.esri.core.geometry.SpatialReference]()

  private val transformationCache = new ConcurrentHashMap[
    (com.esri.core.geometry.SpatialReference, com.esri.core.geometry.SpatialReference),
    ProjectionTransformation]

  /**
   * Returns the cached instance when present; otherwise the string is tried as a numeric WKID
   * first.
   */
  def lookupSR(srString: String): com.esri.core.geometry.SpatialReference = {
    if (srCache.containsKey(srString)) {
      srCache.get(srString)
    } else {
      try {
        val sr = com.esri.core.geometry.SpatialReference.create(srString.toInt)
        srCache.put(srString, sr)
        sr
      } catch {
        // A non-numeric string such as "abc" makes toInt throw, so the same string is passed to
        // the string-based factory instead; a failure there propagates and nothing is cached.
        case t: Throwable =>
          val sr = com.esri.core.geometry.SpatialReference.create(srString)
          srCache.put(srString, sr)
          sr
      }
    }
  }

  def lookupTransformation(inSR: com.esri.core.geometry.SpatialReference,
                           outSR: com.esri.core.geometry.SpatialReference)
  : ProjectionTransformation = {
    // The pair is ordered, so (A, B) and (B, A) are cached as separate transformations.
    val key = (inSR, outSR)
    if (transformationCache.containsKey(key)) {
      transformationCache.get(key)
    } else {
      val transformation = ProjectionTransformation.create(inSR, outSR)
      transformationCache.put(key, transformation)
      transformation
    }
  }

  def project[T <: Geometry](geometry: T, inSRSpecified: SpatialReference, outSR: SpatialReference): T = {
    val geometrySR = geometry.spatialReference.getOrElse(SR_WGS84)
    // A caller-supplied WGS84 is treated as "not specified" and yields to the geometry's own
    // reference. For example, a geometry tagged 102100 projected from SR_WGS84 to SR_WEB_MERCATOR
    // resolves inSR to 102100 and is returned unchanged.
    val inSR = if (inSRSpecified == SR_WGS84) geometrySR else inSRSpecified
    val reprojectedGeometry = if (outSR == inSR) {
      geometry
    } else {
      val esriGeometry = geometry.toEsriGeometry
      val transformation = lookupTransformation(inSR.toEsriSpatialReference, outSR.toEsriSpatialReference)
      // The null third argument passes no progress tracker to the shared projection operator.
      val reprojectedGeometry = projectorOperator.execute(esriGeometry, transformation, null)
      Geometry.fromEsriGeometry[T](reprojectedGeometry, Option(outSR))
    }
    reprojectedGeometry
  }

  def projectEsri[T <: com.esri.core.geometry.Geometry](esriGeometry: T, inSR: SpatialReference, outSR: SpatialReference): T = {
    val reprojectedGeometry = if (outSR == inSR) {
      esriGeometry
    } else {
      val transformation = lookupTransformation(inSR.toEsriSpatialReference, outSR.toEsriSpatialReference)
      projectorOperator.execute(esriGeometry, transformation, null)
    }
    // The operator returns a base Esri geometry, so the cast restores the caller's type parameter.
    reprojectedGeometry.asInstanceOf[T]
  }

  def generalize[T <: Geometry](geometry: T, maxAllowableOffset: Option[String]): T = {
    val generalizedGeometry = maxAllowableOffset match {
      case Some(offsetStr) if offsetStr.trim.nonEmpty =>
        if (geometry.isInstanceOf[Extent]) {
          geometry // do not generalize extents because they are rectangles by definition
        } else {
          val offset = offsetStr.trim.toDouble
          val factory = OperatorFactoryLocal.getInstance
          val operatorGeneralize = factory.getOperator(Operator.Type.Generalize).asInstanceOf[OperatorGeneralize]
          val esriGeometry = geometry.toEsriGeometry
          // The false argument keeps degenerate parts instead of removing them.
          val generalizedGeometry = operatorGeneralize.execute(esriGeometry, offset, false, null)
          // The result keeps the input's spatial reference, since generalizing does not change
          // coordinates' system.
          Geometry.fromEsriGeometry[T](generalizedGeometry, geometry.spatialReference)
        }
      case _ =>
        geometry
    }
    generalizedGeometry
  }

  def generalizeEsri[T <: com.esri.core.geometry.Geometry](esriGeometry: T, maxAllowableOffset: Option[String]): T = {
    val generalizedGeometry = maxAllowableOffset match {
      case Some(offsetStr) if offsetStr.trim.nonEmpty =>
        if (esriGeometry.isInstanceOf[com.esri.core.geometry.Envelope]) {
          esriGeometry // do not generalize extents because they are rectangles by definition
        } else {
          val offset = offsetStr.trim.toDouble
          val factory = OperatorFactoryLocal.getInstance
          val operatorGeneralize = factory.getOperator(Operator.Type.Generalize).asInstanceOf[OperatorGeneralize]
          operatorGeneralize.execute(esriGeometry, offset, false, null)
        }
      case _ =>
        esriGeometry
    }
    generalizedGeometry.asInstanceOf[T]
  }

  def inflateWGS84(extent: Extent, dx: Double, dy: Double, restrictToHorizon: Boolean): Extent = {
    // Clamping keeps the box inside lon/lat limits: xmin -179 with dx 2 gives max(-181, -180) =
    // -180.
    if (restrictToHorizon) Extent(
      Math.max(extent.xmin - dx, -180.0),
      Math.max(extent.ymin - dy, -90.0),
      Math.min(extent.xmax + dx, 180.0),
      Math.min(extent.ymax + dy, 90.0),
      extent.spatialReference
    )
    else Extent(
      extent.xmin - dx,
      extent.ymin - dy,
      extent.xmax + dx,
      extent.ymax + dy,
      extent.spatialReference
    )
  }

  /**
    * Calculates the distance between two lat/lon points using the Haversine formula.
    */
  def convertToKilometers(point1: Point, point2: Point): Double = {

    val R = 6371 // Radius of the earth in km
    val dLat = Math.toRadians(point2.y - point1.y)
    val dLon = Math.toRadians(point2.x - point1.x)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
      Math.cos(Math.toRadians(point1.y)) * Math.cos(Math.toRadians(point2.y)) *
        Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // For two points one degree of latitude apart, a is about 7.615e-5 and c about 0.017453,
    // giving roughly 111.19 km.
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    R * c // Distance in km
  }

  /**
    * Converts web mercator (x,y) to (lon,lat)
    *
    * @return a tuple of (lon, lat)
    */
  def webMercatorToWGS84(mercatorX_lon: Double, mercatorY_lat: Double): (Double, Double) = {
    // Values within |x| < 180 and |y| < 90 are assumed to be lon/lat already, so a mercator point
    // within 180 m of the origin is also returned as is.
    if (math.abs(mercatorX_lon) < 180 && math.abs(mercatorY_lat) < 90) {
      (mercatorX_lon, mercatorY_lat) // the point is already in lon/lat
    } else if (
      (Math.abs(mercatorX_lon) > 20037508.3427892) ||
        (Math.abs(mercatorY_lat) > 20037508.3427892)) {
      (mercatorX_lon, mercatorY_lat) // the point is not valid web mercator (out of bounds)
    } else {
      val x = mercatorX_lon
      val y = mercatorY_lat
      val lonRadians = x / 6378137.0
      val lonDegrees = Math.toDegrees(lonRadians)
      // Wraps longitude into [-180, 180). For x = 10018754.17, lonDegrees is 90, turns is 0 and
      // the result is 90.
      val turns = Math.floor((lonDegrees + 180.0) / 360.0)
      val lonWrapped = lonDegrees - (turns * 360.0)
      // For y = 0, exp(0) is 1 and atan(1) is π/4, so latRadians is π/2 − π/2 = 0.
      val latRadians = Math.PI / 2 - (2.0 * Math.atan(Math.exp((-1.0 * y) / 6378137.0)))
      (lonWrapped, Math.toDegrees(latRadians))
    }
  }

  /**
    * Converts lon/lat to web mercator.
    *
    * @return a tuple of (mercator_X, mercator_Y)
    */
  def wgs84ToWebMercator(wgs84_X_lon: Double, wgs84_Y_lat: Double): (Double, Double) = {
    // The bounds are inclusive, so exactly 180 or 90 is still converted.
    if (Math.abs(wgs84_X_lon) > 180 || Math.abs(wgs84_Y_lat) > 90) {
      // the point is not valid lon/lat
      (wgs84_X_lon, wgs84_Y_lat)
    } else {
      val lonRadians = Math.toRadians(wgs84_X_lon)
      val mercator_X_lon = 6378137.0 * lonRadians
      val latRadians = Math.toRadians(wgs84_Y_lat)
      // At latitude 0 the log argument is 1, so mercator_Y_lat is 0.
      val mercator_Y_lat = 3189068.5 * Math.log((1.0 + Math.sin(latRadians)) / (1.0 - Math.sin(latRadians)))
      (mercator_X_lon, mercator_Y_lat)
    }
  }

}
