/*
 * Chooses a geohash level of detail for a map export and paints aggregated bins onto a java.awt
 * Graphics. The companion object picks a hash length, either by growing the geohash length while
 * cells stay large enough on screen, or through admin LOD infos and EsriGeoHashUtils for other LOD
 * types, and wraps it in a GeoHashUtil instance. HashFeature reads a feature's "Geohash" key and
 * weight, optionally scaling the weight by bin area. drawHash turns that weight into a 0..1 ratio,
 * blends a colour and dispatches to grid or oval drawing, with an optional label shrunk to fit the
 * bin. The projector and the per-cell degree sizes are fixed at construction and shared by every
 * draw call.
 */
package com.esri.bds.geohash

import java.awt.{Graphics, Color, Point}

import com.github.davidmoten.geo.GeoHash
import com.esri.arcgis.bds.LodType
import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.bds.util.{BdsUtils, GeometryUtils, LodUtils}

object GeoHashUtil {
  // Geohashes are composed of 32 different characters so each character is 5 bits.
  val MAX_HASH_LENGTH = 12  // 12 chars is a 60 bit geohash
  val MIN_HASH_LENGTH = 1
  // Used to calculate character index and position within the geohash character.
  val BITS = Array( 0x0010, 0x0008, 0x0004, 0x0002, 0x0001 )

  /**
   * Linearly blends each RGBA channel between the renderer's min and max colours, so ratio 0 gives
   * the min colour and 1 gives the max. For example, ratio 0.5 with red 0 and 255 gives 127.5,
   * which rounds to 128. The Color constructor throws IllegalArgumentException for components
   * outside 0..255; the ratios from drawHash stay in [0,1], so they stay in range.
   */
  def interpolateColor(ratio: Double, aggregationRenderer: AggregationRenderer): Color = {

    val binRenderer = aggregationRenderer.binRenderer
    val minColor = binRenderer.getMinColor
    val maxColor = binRenderer.getMaxColor

    val r = interpolate( ratio, minColor.getRed, maxColor.getRed )
    val g = interpolate( ratio, minColor.getGreen, maxColor.getGreen )
    val b = interpolate( ratio, minColor.getBlue, maxColor.getBlue )
    val a = interpolate( ratio, minColor.getAlpha, maxColor.getAlpha )

    new Color( r, g, b, a )
  }

  /**
   * Converts the min and max size ratios into pixel sizes for this bin, then blends between them.
   * For example, size 40 with ratios 0.25 and 1.0 gives 10 and 40, and ratio 0.5 gives 25.
   */
  private def interpolateSize(size: Int, ratio: Double, aggregationRenderer: AggregationRenderer): Int = {
    val binRenderer = aggregationRenderer.binRenderer
    val minSize = math.round( binRenderer.getMinSizeAsRatio * size )
    val maxSize = math.round( binRenderer.getMaxSizeAsRatio * size )
    interpolate( ratio, minSize, maxSize )
  }

  /**
   * Computes the weighted mean min*(1-ratio) + max*ratio and rounds it as a Float, so the result
   * is an Int. For example, ratio 0.25 with 10 and 30 gives 15.
   */
  private def interpolate(ratio: Double, min: Int, max: Int): Int = {
    val doubleResult = (min * (1 - ratio)) + (max * ratio)
    math.round( doubleResult.toFloat )
  }

  /**
   * Clamps to [1, 12], so an offset hash length of 14 becomes 12 and 0 becomes 1.
   */
  def normalizeHashLength( length: Int ): Int = {
    if ( length > MAX_HASH_LENGTH) {
      MAX_HASH_LENGTH
    } else if ( length < MIN_HASH_LENGTH ) {
      MIN_HASH_LENGTH
    } else {
      length
    }
  }

  /**
   * Decodes by bisection. interval holds [minLat, maxLat, minLon, maxLon]. Each character supplies
   * 5 bits, highest first. The bits alternate starting with longitude, and isEven carries over
   * between characters. A 1 bit keeps the upper half by raising the minimum; a 0 keeps the lower
   * half. Example: "u" = 26 = 11010 gives lon [0,180], then lat [0,90], then lon [0,90], then lat
   * [45,90], then lon [0,45]. An empty string returns the whole world.
   */
  def getGeoHashBBox(geohash: String): Extent = {
    val interval = Array(-90.0, 90.0, -180.0, 180.0)
    var isEven: Boolean = true
    var cd: Int = 0
    for ( i <- 0 to geohash.length - 1 ) {
      cd = decodeGeohashChar(geohash.charAt(i))
      for ( j <- 0 to BITS.length - 1 ) {
        if ( isEven ) {
          if ( (cd & BITS(j)) != 0 ) {
            interval(2) = (interval(2) + interval(3)) / 2
          } else {
            interval(3) = (interval(2) + interval(3)) / 2
          }
        } else {
          if ( (cd & BITS(j)) != 0 ) {
            interval(0) = (interval(0) + interval(1)) / 2
          } else {
            interval(1) = (interval(0) + interval(1)) / 2
          }
        }
        isEven = !isEven
      }
    }
    // Arguments go in min-lon, min-lat, max-lon, max-lat order, with a default SpatialReference
    // attached.
    Extent( interval(2), interval(0), interval(3), interval(1), Option( SpatialReference() ) )
  }

  /**
   * Maps the base-32 geohash alphabet, which leaves out a, i, l and o, to 0..31. Any other
   * character, including uppercase letters, decodes as 0.
   */
  private def decodeGeohashChar( geo: Char ) = {
    geo match {
      case '0' => 0
      case '1' => 1
      case '2' => 2
      case '3' => 3
      case '4' => 4
      case '5' => 5
      case '6' => 6
      case '7' => 7
      case '8' => 8
      case '9' => 9
      case 'b' => 10
      case 'c' => 11
      case 'd' => 12
      case 'e' => 13
      case 'f' => 14
      case 'g' => 15
      case 'h' => 16
      case 'j' => 17
      case 'k' => 18
      case 'm' => 19
      case 'n' => 20
      case 'p' => 21
      case 'q' => 22
      case 'r' => 23
      case 's' => 24
      case 't' => 25
      case 'u' => 26
      case 'v' => 27
      case 'w' => 28
      case 'x' => 29
      case 'y' => 30
      case 'z' => 31
      case _ => 0
    }
  }

  /**
   * Both Option.get calls throw NoSuchElementException when the renderer leaves them unset.
   * Subtracting 1 means an offset of 1 leaves the computed level unchanged. The geohash branch
   * keeps request.imageSR as lodSR. The other branch uses the SR chosen from config.adminLodInfos
   * and clamps with that LOD info rather than normalizeHashLength.
   */
  def calcBestLod(lodType: LodType, request: ExportMapRequest, config: Config, mapPixelWidth: Int,
      mapPixelHeight: Int, extentWGS84: Extent, extentOutSR: Extent, aggregationRenderer: AggregationRenderer): GeoHashUtil = {
    val minBinSizeInPixels = aggregationRenderer.minBinSizeInPixels.get
    val lodOffset = aggregationRenderer.lodOffset.get - 1
    if ( lodType == LodType.geohash ) {
      val bestHash = calcBestLodRec( lodType, request, mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR, minBinSizeInPixels )
      val lod = normalizeHashLength( bestHash.hashLength + lodOffset )
      new GeoHashUtil( lodType, request.imageSR, mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR, lod )
    } else {
      val extentOutWM = GeometryUtils.project( extentOutSR, extentOutSR.spatialReference.get, GeometryUtils.SR_WEB_MERCATOR )
      val extentWidthInMeters = extentOutWM.width
      // Converts the minimum bin size from pixels to Web Mercator metres using the map's metres
      // per pixel. For example, 20 px on a 1000 px map spanning 2,000,000 m gives 40,000 m.
      val minBinSizeInMeters = (minBinSizeInPixels * extentWidthInMeters) / mapPixelWidth
      // Calculate LOD level using image spatial reference.
      val geoHashStyle = aggregationRenderer.getGeoHashStyle
      val requestedLodSR = geoHashStyle.calcRequestedLodSR( request.imageSR )
      val adminLodInfo = LodUtils.calcBestLod( request.imageSR, requestedLodSR, Option( lodType ), config.adminLodInfos )
      val bestLodSR = adminLodInfo.lodSR
      val bestLod = EsriGeoHashUtils.calculateLODLevel( minBinSizeInMeters, bestLodSR.getId )
      val lod = adminLodInfo.normalizeLod( bestLod + lodOffset )
      new GeoHashUtil( lodType, bestLodSR, mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR, lod )
    }
  }

  /**
   * Starts at length 1 and tests length+1 on each call. It recurses while the next cell is at
   * least minBinSizeInPixels in both screen dimensions. It returns that next hash as soon as it
   * falls short. Example: with a 20 px minimum, if lengths 2 and 3 pass and 4 fails, the result is
   * 4.
   */
  private def calcBestLodRec(lodType: LodType, request: ExportMapRequest, mapPixelWidth: Int, mapPixelHeight: Int,
      extentWGS84: Extent, extentOutSR: Extent, minBinSizeInPixels: Int, currentSizeHash: Option[GeoHashUtil] = None): GeoHashUtil = {
    val currentHash = currentSizeHash getOrElse new GeoHashUtil( lodType, request.imageSR, mapPixelWidth, mapPixelHeight,
      extentWGS84, extentOutSR, 1 )    // a 1 char geohash determines the initial cell width/height.
    // At length 12 no longer hash exists, so the current one is returned and the recursion ends.
    if ( currentHash.hashLength != MAX_HASH_LENGTH )  {
      val nextHash = new GeoHashUtil( lodType, request.imageSR, mapPixelWidth, mapPixelHeight, extentWGS84,
        extentOutSR, currentHash.hashLength + 1 )
      if ( (nextHash.calcPixelHeight >= minBinSizeInPixels) && (nextHash.calcPixelWidth >= minBinSizeInPixels) ) {
        calcBestLodRec( lodType, request, mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR, minBinSizeInPixels, Option( nextHash ))
      } else nextHash
    } else currentHash
  }
}

/**
  * A key/feature pair.
  *
  * @param feature a feature that geometrically resides in the area of the specified geohash.
  */
case class HashFeature ( feature: Feature, lodType: LodType, normalizeByBinArea: Boolean, weightFieldName: String ) {
  /**
   * Throws NoSuchElementException if the feature has no "Geohash" attribute. Any value type is
   * accepted through toString.
   */
  val key = feature.attributes.get( "Geohash").get.toString
  /**
   * Gives the centre of the geohash cell, which both drawing modes use as the bin's position.
   */
  val centerPointWGS84 = GeoHash.decodeHash(key)
  /**
   * A missing weight attribute counts as 0.0.
   */
  val weight = feature.attributes.get(weightFieldName).map { value => BdsUtils.toDouble(value) }.getOrElse(0.0)
  /**
   * Geohash cells span fixed degrees, so their ground area shrinks toward the poles. Dividing by
   * cos(latitude) compensates for this: at 60° the factor is 2, so a weight of 5 becomes 10. Other
   * LOD types and non-normalized requests use 1.0.
   */
  val binSizeFactor = {
    if ( normalizeByBinArea ) {
      if ( lodType == LodType.geohash ) math.abs(1.0 / math.cos(math.toRadians(centerPointWGS84.getLat)))
      else 1.0
    } else {
      1.0
    }
  }
  val normalizedWeight = binSizeFactor * weight
}

/**
  * LOD info and methods for geohashes.
  *
  * @param lodType the LOD type.
  * @param lodSR spatial reference in use.
  * @param mapPixelWidth width in pixels of the map to display the LOD.
  * @param mapPixelHeight height in pixels of the map to display the LOD.
  * @param extentWGS84 extent of the map in WGS 84 spatial reference.
  * @param extentOutSR extent of the map in the output spatial reference.
  * @param hashLength the geohash length/precision defining the LOD.
  */
case class GeoHashUtil ( lodType: LodType, lodSR: SpatialReference, mapPixelWidth: Int, mapPixelHeight: Int,
                                 extentWGS84: Extent, extentOutSR: Extent, hashLength: Int) {

  /**
   * Built once from the map size and extents. It maps WGS84 points and model polygons to pixel
   * coordinates for every draw call.
   */
  val projector = new Projector( mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR )

  /**
   * Cell span in degrees for this hash length. Length 1 is 45° by 45°; length 2 is 11.25° wide by
   * 5.625° high.
   */
  val degreesWidthPerCell = GeoHash.widthDegrees( hashLength )
  val degreesHeightPerCell = GeoHash.heightDegrees( hashLength )

  /**
   * Falls back to a default SpatialReference when the output extent carries none.
   */
  val outSR = extentOutSR.spatialReference.getOrElse( SpatialReference() ).toEsriSpatialReference

  /**
   * Scales the cell's degree width by the map's pixels per degree and truncates. For example,
   * 11.25° on a 1000 px map covering 360° gives 31 px. The result is never below 1.
   */
  private def calcPixelWidth: Int = {
    val mapDegreeWidth = extentWGS84.width
    val pixelWidth = ((degreesWidthPerCell * mapPixelWidth) / mapDegreeWidth).toInt
    math.max( pixelWidth, 1 )
  }

  /**
   * Same as calcPixelWidth but vertical, using the WGS84 extent height and map pixel height, with
   * a floor of 1.
   */
  private def calcPixelHeight: Int = {
    val mapDegreeHeight = extentWGS84.height
    val pixelHeight = ((degreesHeightPerCell * mapPixelHeight) / mapDegreeHeight).toInt
    math.max( pixelHeight, 1 )
  }

  /**
    * Draws a hash to a graphics context.
    *
    * @param graphics a java awt Graphics context.
    * @param hashFeature a geohash key and feature that geometrically resides in the area defined by the hash.
    * @param minValue the minimum value across all hashes.
    * @param maxValue the maximum value across all hashes.
    * @param aggregationRenderer info on how to render a hash.
    */
  def drawHash(graphics: Graphics, hashFeature: HashFeature, minValue: Double, maxValue: Double,
               aggregationRenderer: AggregationRenderer): Unit = {
    // Clamps the normalized weight into [minValue, maxValue] so the ratio below stays in [0,1].
    val value = if (hashFeature.normalizedWeight < minValue) {
      minValue
    } else if ( hashFeature.normalizedWeight > maxValue ) {
      maxValue
    } else {
      hashFeature.normalizedWeight
    }
    // When every bin has the same value, or max is not above min, the ratio is 1.0 and bins get
    // the max colour.
    val ratio = if ( maxValue > minValue ) {
      (value - minValue) / (maxValue - minValue)
    } else 1.0
    val color = GeoHashUtil.interpolateColor( ratio, aggregationRenderer )
    // Only the style "grid", in any case, draws polygons; every other style draws ovals.
    if ( aggregationRenderer.style.toLowerCase == "grid" ) {
      drawHashAsGrid( graphics, hashFeature, ratio, color, aggregationRenderer )
    } else {
      drawHashAsOval( graphics, hashFeature, ratio, color, aggregationRenderer )
    }
  }

  /**
   * For geohash LODs the cell is rebuilt from its centre plus or minus half a cell. Other LOD
   * types project the feature's own polygon geometry, and non-polygon geometry draws nothing. Any
   * Throwable during drawing is swallowed, so one bad bin never stops the others.
   */
  def drawHashAsGrid(graphics: Graphics, hashFeature: HashFeature, ratio: Double, color: Color,
                     aggregationRenderer: AggregationRenderer): Unit = {
    try {
      val polygons = if ( lodType == LodType.geohash ) {
        val centerPointWGS84 = hashFeature.centerPointWGS84
        val pixelPointTL = projector.wgs84PointToScreen(
          centerPointWGS84.getLon - (0.5 * degreesWidthPerCell), centerPointWGS84.getLat + (0.5 * degreesHeightPerCell) )
        val pixelPointTR = projector.wgs84PointToScreen(
          centerPointWGS84.getLon + (0.5 * degreesWidthPerCell), centerPointWGS84.getLat + (0.5 * degreesHeightPerCell) )
        val pixelPointBR = projector.wgs84PointToScreen(
          centerPointWGS84.getLon + (0.5 * degreesWidthPerCell), centerPointWGS84.getLat - (0.5 * degreesHeightPerCell) )
        val pixelPointBL = projector.wgs84PointToScreen(
          centerPointWGS84.getLon - (0.5 * degreesWidthPerCell), centerPointWGS84.getLat - (0.5 * degreesHeightPerCell) )
        // A cell crossing the dateline projects its right edge left of its left edge, which gives
        // a negative width, so such cells are skipped.
        val widthT = pixelPointTR.x - pixelPointTL.x
        val widthB = pixelPointBR.x - pixelPointBL.x
        // Check for across dateline condition.
        if ( widthT >= 0 && widthB >= 0 ) {
          val polygon = new java.awt.Polygon()
          polygon.addPoint( pixelPointTL.x, pixelPointTL.y )
          polygon.addPoint( pixelPointTR.x, pixelPointTR.y )
          polygon.addPoint( pixelPointBR.x, pixelPointBR.y )
          polygon.addPoint( pixelPointBL.x, pixelPointBL.y )
          Array( polygon )
        } else {
          Array.empty[java.awt.Polygon]
        }
      } else {
        hashFeature.feature.geometry match {
          case Some( modelPolygon: com.esri.bds.model.Polygon ) => projector.toScreen( modelPolygon )
          case _ => Array.empty[java.awt.Polygon]
        }
      }
      // Render the polygon.
      polygons.foreach { polygon =>
        // Outline and fill use the same colour.
        graphics.setColor(color)
        graphics.drawPolygon(polygon)
        graphics.fillPolygon(polygon)
        // Draw labels if the input has them enabled.
        if (aggregationRenderer.labels.isDefined) {
          // The label is centred on the polygon's bounding box and sized to it. It shows the raw
          // weight, not the area-normalized one.
          val bounds = polygon.getBounds2D
          val pixelPointCenter = new Point( bounds.getCenterX.toInt, bounds.getCenterY.toInt )
          drawLabel(hashFeature.weight, bounds.getWidth.toFloat, bounds.getHeight.toFloat, graphics, pixelPointCenter,
            aggregationRenderer.labels.get )
        }
      }
    } catch {
      case _: Throwable =>  // ignore; a hash that fails to draw is skipped.
    }
  }

  /**
   * Unlike drawHashAsGrid, only IllegalArgumentException is caught here; other exceptions reach
   * the caller.
   */
  def drawHashAsOval(graphics: Graphics, hashFeature: HashFeature, ratio: Double, color: Color,
                     aggregationRenderer: AggregationRenderer): Unit = {
    try {
      var ovalPixelPointTL: Point = null
      var ovalPixelPointCenter: Point = null
      var ovalPixelWidth = 0
      var ovalPixelHeight = 0
      // Non-geohash LODs draw one oval per projected polygon, each centred on that polygon's
      // bounds and scaled by the renderer's size ratios.
      if ( lodType != LodType.geohash ) {
        hashFeature.feature.geometry match {
          case Some(modelPolygon: com.esri.bds.model.Polygon) =>
            val polygons = projector.toScreen(modelPolygon)
            polygons.foreach { polygon =>
              val bounds = polygon.getBounds2D
              ovalPixelPointCenter = new Point( bounds.getCenterX.toInt, bounds.getCenterY.toInt )
              ovalPixelWidth = GeoHashUtil.interpolateSize(math.round(bounds.getWidth).toInt, ratio, aggregationRenderer )
              ovalPixelHeight = GeoHashUtil.interpolateSize(math.round(bounds.getHeight).toInt, ratio, aggregationRenderer )
              ovalPixelPointTL = new Point( math.round( ovalPixelPointCenter.getX - (0.5 * ovalPixelWidth)).toInt,
                math.round( ovalPixelPointCenter.getY - (0.5 * ovalPixelHeight)).toInt )
              drawOval(graphics, hashFeature, color, aggregationRenderer, ovalPixelPointCenter, ovalPixelPointTL, ovalPixelWidth, ovalPixelHeight)
            }
          case _ =>
        }
      } else {
        val centerPointWGS84 = hashFeature.centerPointWGS84
        ovalPixelPointCenter = projector.wgs84PointToScreen( centerPointWGS84.getLon, centerPointWGS84.getLat )
        val pixelPointTL = projector.wgs84PointToScreen(
          centerPointWGS84.getLon - (0.5 * degreesWidthPerCell), centerPointWGS84.getLat + (0.5 * degreesHeightPerCell) )
        val pixelPointBR = projector.wgs84PointToScreen(
          centerPointWGS84.getLon + (0.5 * degreesWidthPerCell), centerPointWGS84.getLat - (0.5 * degreesHeightPerCell) )
        // On screen, y grows downward, so a normal cell has positive width and height from its
        // top-left to its bottom-right corner.
        var binWidthPixels = pixelPointBR.x - pixelPointTL.x
        var binHeightPixels = pixelPointBR.y - pixelPointTL.y
        ovalPixelPointTL = new Point( pixelPointTL )
        // Check for across dateline condition.
        if ( binWidthPixels < 0 ) {
          return
        }
        if ( binWidthPixels < 0 ) {
          binWidthPixels = -binWidthPixels
          ovalPixelPointTL.x = pixelPointBR.x
        }
        // If the projection flips the vertical direction, the height is made positive and the top
        // edge is taken from the bottom-right corner.
        if (binHeightPixels < 0) {
          binHeightPixels = -binHeightPixels
          ovalPixelPointTL.y = pixelPointBR.y
        }
        ovalPixelWidth = GeoHashUtil.interpolateSize(binWidthPixels, ratio, aggregationRenderer)
        ovalPixelHeight = GeoHashUtil.interpolateSize(binHeightPixels, ratio, aggregationRenderer)
        // Shifts the top-left corner by half the size difference so the scaled oval stays centred
        // on the bin. For example, a 40 px bin with a 20 px oval moves x right by 10.
        if (ovalPixelWidth != binWidthPixels) {
          ovalPixelPointTL.x = ovalPixelPointTL.x - math.round(0.5f * (ovalPixelWidth - binWidthPixels))
        }
        if (ovalPixelHeight != binHeightPixels) {
          ovalPixelPointTL.y = ovalPixelPointTL.y - math.round(0.5f * (ovalPixelHeight - binHeightPixels))
        }
        drawOval(graphics, hashFeature, color, aggregationRenderer, ovalPixelPointCenter, ovalPixelPointTL, ovalPixelWidth, ovalPixelHeight)
      }
    } catch {
      case ilEx: IllegalArgumentException => // ignore; a hash that fails to draw is skipped.
    }
  }

  /**
   * Fills the oval without an outline, then sizes any label to the oval rather than to the whole
   * bin.
   */
  private def drawOval(graphics: Graphics, hashFeature: HashFeature, color: Color,
                       aggregationRenderer: AggregationRenderer, ovalPixelPointCenter: Point,
                       ovalPixelPointTL: Point, ovalPixelWidth: Int, ovalPixelHeight: Int ): Unit = {
    graphics.setColor(color)
    graphics.fillOval(ovalPixelPointTL.x, ovalPixelPointTL.y, ovalPixelWidth, ovalPixelHeight)
    if ( aggregationRenderer.labels.isDefined ) drawLabel( hashFeature.weight, ovalPixelWidth.toFloat,
      ovalPixelHeight.toFloat, graphics, ovalPixelPointCenter, aggregationRenderer.labels.get )
  }

  /**
   * drawString places the baseline, so the y offset (half height minus ascent) centres the text
   * vertically. For example, height 20 and ascent 15 give dy = -5, so the baseline sits 5 px below
   * the centre.
   */
  private def drawLabel(label: Double, binWidth: Double, binHeight: Double, graphics: Graphics,
                        pixelPointCenter: Point, labels: Labels): Unit = {
    val text = BdsUtils.formatDouble( label, labels.getFormat )
    setFont(text, binWidth, binHeight, graphics, labels )
    val fontMetrics = graphics.getFontMetrics
    val bounds = fontMetrics.getStringBounds( text, graphics )
    val ascent = fontMetrics.getAscent
    val dx = 0.5 * bounds.getWidth
    val dy = (0.5 * bounds.getHeight) - ascent.toDouble
    graphics.setColor( labels.getColor )
    graphics.drawString( text, pixelPointCenter.x - dx.toInt, pixelPointCenter.y - dy.toInt )
  }

  private def setFont(text: String, binWidth: Double, binHeight: Double, graphics: Graphics, labels: Labels): Unit = {
    val MAX_LABEL_TO_BIN_SIZE_RATIO = 0.97
      // the label is shrunk to fit within the bin
    val style = labels.getStyle.toUpperCase match {
      case "ITALIC" => java.awt.Font.ITALIC
      case "BOLD" => java.awt.Font.BOLD
      case _ => java.awt.Font.PLAIN
    }
    val initialFontSize = labels.getSize
    val font = new java.awt.Font( labels.font, style, initialFontSize )
    graphics.setFont( font )
    val fontMetrics = graphics.getFontMetrics( font )
    val textBounds = fontMetrics.getStringBounds( text, graphics )
    val ratioX = textBounds.getWidth / binWidth
    val ratioY = textBounds.getHeight / binHeight
    // Assumes text size scales linearly with font size. For example, a 60 px wide label in a 40 px
    // bin at size 12 gives ratioX 1.5, so the new size is 0.97 × 12 / 1.5 = 7.76.
    if ( ratioX > MAX_LABEL_TO_BIN_SIZE_RATIO || ratioY > MAX_LABEL_TO_BIN_SIZE_RATIO ) {
      val scale = 1.0 / math.max(ratioX, ratioY)
      val fontSize = (MAX_LABEL_TO_BIN_SIZE_RATIO * scale * initialFontSize).toFloat
      graphics.setFont( graphics.getFont.deriveFont(fontSize) )
    }
  }
}
