/*
 * Geometry helpers built on the ESRI geometry engine. Projection and generalization each come in
 * two overloads, one for the model Geometry and one for the raw ESRI geometry; the model overloads
 * convert to ESRI form, call the engine and wrap the result with Geometry.fromEsriGeometry. The
 * shared SR_WGS84 and SR_WEB_MERCATOR values are compared by equality to decide when projection
 * can be skipped. The object also pads extents, measures great-circle distance and converts
 * coordinates directly between WGS84 and Web Mercator.
 */
package com.esri.bds.model

import com.esri.core.{geometry => esri}

object GeometryUtils {

  val WKID_WGS84: Int = 4326
  val WKID_WEB_MERCATOR: Int = 102100

  val SR_WGS84 = SpatialReference(Option(WKID_WGS84))
  val SR_WEB_MERCATOR = SpatialReference(Option(WKID_WEB_MERCATOR))

  // TODO: cache projected geometry (local map?)
  def project[T >: Geometry](geometry: Geometry, inSRSpecified: SpatialReference, outSR: SpatialReference): T = {
    val geometrySR = geometry.spatialReference.getOrElse(GeometryUtils.SR_WGS84)
    // Passing SR_WGS84 as the input reference acts as a default, so the geometry's own reference
    // is used instead, and a geometry without one is taken as WGS84.
    val inSR = if (inSRSpecified == GeometryUtils.SR_WGS84) geometrySR else inSRSpecified
    if (outSR == inSR) {
      geometry
    } else {
      val esriGeometry = geometry.toEsriGeometry
      val reprojectedGeometry = esri.GeometryEngine.project(esriGeometry, inSR.toEsriGeometry, outSR.toEsriGeometry)
      Geometry.fromEsriGeometry(reprojectedGeometry, Option(outSR))
    }
  }.asInstanceOf[T]

  // TODO: cache projected geometry (local map?)
  def project[T >: esri.Geometry](esriGeometry: esri.Geometry, inSR: SpatialReference, outSR: SpatialReference): T = {
    if (outSR == inSR) {
      esriGeometry
    } else {
      esri.GeometryEngine.project(esriGeometry, inSR.toEsriGeometry, outSR.toEsriGeometry)
    }
  }.asInstanceOf[T]

  def generalize[T >: Geometry](geometry: Geometry, maxAllowableOffset: Option[String]): T = {
    maxAllowableOffset match {
      case Some(offsetStr) if offsetStr.trim.nonEmpty =>
        // A non-blank offset is trimmed and parsed, so " 0.5 " becomes 0.5, and a non-numeric
        // string throws NumberFormatException. None or a blank string returns the geometry
        // untouched.
        val offset = offsetStr.trim.toDouble
        val factory = esri.OperatorFactoryLocal.getInstance
        val operatorGeneralize = factory.getOperator(esri.Operator.Type.Generalize).asInstanceOf[esri.OperatorGeneralize]
        val esriGeometry = geometry.toEsriGeometry
        val generalizedGeometry = operatorGeneralize.execute(esriGeometry, offset, false, null)
        Geometry.fromEsriGeometry(generalizedGeometry, geometry.spatialReference)
      case _ => geometry
    }
  }.asInstanceOf[T]

  def generalize[T >: esri.Geometry](esriGeometry: esri.Geometry, maxAllowableOffset: Option[String]): T = {
    maxAllowableOffset match {
      case Some(offsetStr) if offsetStr.trim.nonEmpty =>
        val offset = offsetStr.trim.toDouble
        val factory = esri.OperatorFactoryLocal.getInstance
        val operatorGeneralize = factory.getOperator(esri.Operator.Type.Generalize).asInstanceOf[esri.OperatorGeneralize]
        operatorGeneralize.execute(esriGeometry, offset, false, null)
      case _ => esriGeometry
    }
  }.asInstanceOf[T]

  /**
   * Pads each side by dx or dy. With restrictToHorizon the result is clamped to longitude ±180 and
   * latitude ±90, so xmin -179 with dx 2 becomes -180.
   */
  def inflateWGS84(extent: Extent, dx: Double, dy: Double, restrictToHorizon: Boolean): Extent = {
    if (restrictToHorizon) {
      Extent(
        math.max(extent.xmin - dx, -180.0),
        math.max(extent.ymin - dy, -90.0),
        math.min(extent.xmax + dx, 180.0),
        math.min(extent.ymax + dy, 90.0),
        extent.spatialReference)
    } else {
      Extent(
        extent.xmin - dx,
        extent.ymin - dy,
        extent.xmax + dx,
        extent.ymax + dy,
        extent.spatialReference)
    }
  }

  /**
   * Haversine distance on a sphere of radius 6371 km, with x as longitude and y as latitude in
   * degrees; (0,0) to (1,0) gives about 111.2 km.
   */
  def convertToKilometers(point1: Point, point2: Point):Double = {
    val R = 6371 // km
    val dLat = math.toRadians(point2.y - point1.y)
    val dLon = math.toRadians(point2.x - point1.x)
    val a = math.sin(dLat / 2) * math.sin(dLat / 2) + math.cos(math.toRadians(point1.y)) *
      math.cos(math.toRadians(point2.y)) * math.sin(dLon / 2) * math.sin(dLon / 2);
    val c = 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a));
    (R * c)
  }

  def webMercatorToWGS84(mercatorX_lon: Double, mercatorY_lat: Double) : (Double, Double) = {
    // Values already inside ±180/±90 are treated as degrees and returned as they are. Values
    // beyond ±20037508.3427892 also pass through unconverted.
    if (math.abs(mercatorX_lon) < 180 && math.abs(mercatorY_lat) < 90)
    {
      (mercatorX_lon, mercatorY_lat)
    }
    else if ((math.abs(mercatorX_lon) > 20037508.3427892) || (math.abs(mercatorY_lat) > 20037508.3427892))
    {
      (mercatorX_lon, mercatorY_lat)
    }
    else
    {
      val x = mercatorX_lon
      val y = mercatorY_lat
      val num3 = x / 6378137.0
      val num4 = num3 * 57.295779513082323
      // Wraps longitude into [-180, 180) by subtracting whole turns, so 190 becomes -170.
      val num5 = math.floor((num4 + 180.0) / 360.0 )
      val num6 = num4 - (num5 * 360.0)
      val num7 = 1.5707963267948966 - (2.0 * math.atan(math.exp((-1.0 * y) / 6378137.0)))
      val mercatorX_lon_1 = num6
      val mercatorY_lat_1 = num7 * 57.295779513082323
      (mercatorX_lon_1,mercatorY_lat_1)
    }
  }

  def wgs84ToWebMercator(wgs84_X_lon : Double, wgs84_Y_lat: Double) : (Double, Double) = {
    if ((math.abs(wgs84_X_lon) > 180 || math.abs(wgs84_Y_lat) > 90))
    {
      (wgs84_X_lon, wgs84_Y_lat)
    }
    else
    {
      val num = wgs84_X_lon * 0.017453292519943295
      val x = 6378137.0 * num
      val a = wgs84_Y_lat * 0.017453292519943295

      val mercator_X_lon = x
      // 3189068.5 is half of 6378137.0, so this equals R·ln(tan(π/4+φ/2)); latitude 0 gives y 0,
      // and longitude 180 gives x ≈ 20037508.34.
      val mercator_Y_lat = 3189068.5 * math.log((1.0 + math.sin(a)) / (1.0 - math.sin(a)))
      (mercator_X_lon, mercator_Y_lat)
    }
  }
}
