/*
 * Serves the map-service operations export, legend, identify and find over a dataset, drawing
 * images with Java2D and fetching rows through QueryEngine. The companion object holds one
 * MapEngine instance and forwards each public call to its private method. An export parses the
 * image size and layer definitions and projects the bounding box. It then merges the drawing info
 * and chooses one of two paths, either drawing individual features or drawing geohash bins, based
 * on geometry type and a count-only query. Identify and find build a QueryRequest against layer 0
 * and wrap each returned feature as a MapFeature carrying its display-field value.
 * queryForFeatures is the shared query builder for the render paths, and each call draws on its
 * own new image and Graphics.
 */
package com.esri.bds.engine

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import com.esri.arcgis.bds.{EsriGeometryType, LodType}
import com.esri.bds.Config
import com.esri.bds.geohash.{GeoHashUtil, HashFeature, Projector}
import com.esri.bds.model._
import java.awt.{BasicStroke, Color, Graphics2D, Polygon, RenderingHints}
import com.esri.bds.util.ValidatorUtils._
import com.esri.bds.util.{BdsUtils, GeometryUtils}
import org.apache.commons.codec.binary.Base64

/**
 * Holds no mutable state, only a reference to the QueryEngine object, so the single shared
 * instance in the companion can serve concurrent calls without per-call setup.
 */
private class MapEngine {

  /**
   * Alias for the QueryEngine singleton, used for every metadata, field and feature query in this
   * class.
   */
  private val queryEngine = QueryEngine

  // Performs an export operation and returns an image with its corresponding extent and size.
  private def exportMap(config: Config, request: ExportMapRequest): (BufferedImage, ExportMapResult) = {
    import MapEngine._

    // Define image dimension
    val (mapPixelWidth, mapPixelHeight) = request.size match {
      case Some(sizeValues) if sizeValues.trim.nonEmpty && sizeValues.trim.contains(",") =>
        val sizesArr = sizeValues.trim.split(",") map (_.toDouble.toInt)
        // A zero or negative dimension, or a single value such as "800,", falls back to the
        // default 1024x768.
        if (sizesArr.length > 1 && sizesArr(0) > 0 && sizesArr(1) > 0) {
          (sizesArr(0), sizesArr(1))
        }
        else {
          (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
        }
      case _ => (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
    }

    // Layer definitions map a layer id, as a string, to a where clause. queryForFeatures later
    // looks them up by id.
    val layerDefsMap = request.layerDefs match {
      case Some(defsStr) if defsStr.trim.nonEmpty =>
      // Try to parse it as JSON first
        try {
          import play.api.libs.json._
          // Expects a JSON object whose values are all strings, e.g. {"0":"POP > 10"}. Input that
          // is not JSON, or has non-string values, throws and falls through to parseLayerDefs.
          Json.parse(defsStr).as[Map[String, String]]

        } catch {
          case e: Throwable => parseLayerDefs(defsStr)
        }
      case _ => Map.empty[String, String]
    }

    // Three views of one box: as given in bboxSR, projected to imageSR for the result and the
    // screen projector, and projected to WGS84 for querying.
    val extentBB = Extent.fromBBox(request.bbox, request.bboxSR)
    val extent = extentBB.project(request.imageSR)
    val extentWGS84 = extentBB.project(GeometryUtils.SR_WGS84)

    // If layers are hidden or the geometry type is unknown, return an empty image
    if ((request.layers.isDefined && "show:-1".equalsIgnoreCase(request.layers.get)) ||
      config.geometryType == EsriGeometryType.esriGeometryNull ||
      config.geometryType == EsriGeometryType.esriGeometryUnknown) {

      // The last argument is the hash length, 0 here because no aggregation happened.
      val result = ExportMapResult("", mapPixelWidth, mapPixelHeight, extent, 0.0, 0)
      val image = new BufferedImage(mapPixelWidth, mapPixelHeight, BufferedImage.TYPE_INT_ARGB)
      val graphics = image.getGraphics
      graphics.setColor(new Color(0, 0, 0, 0))
      graphics.fillRect(0, 0, image.getWidth, image.getHeight)

      (image, result)

    } else {
      // Symbology precedence rules:
      //    1. Server:  What is defined in the map service
      //    2. Client:  What is requested by the client (dynamicLayers)
      //    3. Default: The default value
      val isGeometryTypePoly =
        // Multipoint is listed with the line and area types, so multipoint layers always take the
        // feature-view path below.
        Seq(EsriGeometryType.esriGeometryEnvelope,
          EsriGeometryType.esriGeometryLine,
          EsriGeometryType.esriGeometryMultipoint,
          EsriGeometryType.esriGeometryPolygon,
          EsriGeometryType.esriGeometryPolyline).contains(config.geometryType)
      // The drawing info is layered default, then service, then the dynamicLayers request, each
      // step combining the next on top of the result so far.
      val serviceDrawingInfo = LayerDrawingInfo.parse(config.drawingInfo)
      val requestedDrawingInfo = LayerDrawingInfo.parseDynamicLayers(request.dynamicLayers)
      val defaultDrawingInfo = LayerDrawingInfo.createDefaultByType(serviceDrawingInfo)
      val serviceDrawingInfoAugmented = defaultDrawingInfo.combine(serviceDrawingInfo)
      val layerDrawingInfo = serviceDrawingInfoAugmented.combine(requestedDrawingInfo)
      // Only an aggregation renderer supplies a threshold, capped at
      // QueryEngine.MAX_RECORD_COUNT_ALLOWED. Any other renderer gets 0.
      val featureThreshold = layerDrawingInfo.renderer match {
        case _: AggregationRenderer =>
          math.min(layerDrawingInfo.getAggregationRenderer.featureThreshold.getOrElse(0), QueryEngine.MAX_RECORD_COUNT_ALLOWED)
        case _ => 0
      }
      // The render methods compute this same inflated extent, so the count below covers the area
      // they draw.
      val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, 0.0, 0.0, RESTRICT_TO_HORIZON)
      // With no threshold the count is set to 1, which makes the feature-view test false for point
      // data. Example: threshold 5000 and a count of 3200 draws features; a count of 8000 draws
      // bins.
      val featureCount =
        if (featureThreshold > 0) {
          queryForFeatures(config, request.datasetName, Option(0), layerDefsMap, request.time,
            Option(normalizedWGS84Extent), Option(true)) match {
            case Some(rs: FeatureSetCountOnly) => rs.count
            case _ => 0
          }
        } else {
          1
        }
      val hasAggregationRenderer = layerDrawingInfo.renderer.isInstanceOf[AggregationRenderer]
      if (isGeometryTypePoly || (hasAggregationRenderer && featureCount <= featureThreshold)) {
        // Render in feature view
        // If the data is polygon, cap the number of features returned
        val maxRecordCount =
          // For line and area data the cap is the service maximum, limited by the global maximum.
          // For points it is the threshold just used, so at most that many symbols are requested.
          if (isGeometryTypePoly) math.min(config.maxRecordCount, QueryEngine.MAX_RECORD_COUNT_ALLOWED)
          else featureThreshold
        val image = renderFeatureView(config, request, mapPixelWidth, mapPixelHeight,
          extentWGS84, extent, layerDefsMap, layerDrawingInfo, maxRecordCount)
        val result = ExportMapResult("", mapPixelWidth, mapPixelHeight, extent, 0.0, 0)
        (image, result)
      } else {
        // Render in aggregate view
        val aggregated = renderAggregatedView(config, request, mapPixelWidth, mapPixelHeight,
          extentWGS84, extent, layerDefsMap, layerDrawingInfo)
        // The result reports the geohash length that renderAggregatedView chose.
        val result = ExportMapResult("", mapPixelWidth, mapPixelHeight, extent,
          0.0, aggregated._2.hashLength)
        (aggregated._1, result)
      }
    }
  }

  // Returns the symbology for the queried layers
  def legend(config: Config, request: LegendRequest): Legend = {
    // Only the layer name is taken from this metadata, for the single legend layer.
    val layerMetadata = queryEngine.getLayerMetadata(config, request.datasetName, 0)

    // Symbology precedence rules:
    //    1. Server:  What is defined in the map service
    //    2. Client:  What is requested by the client (dynamicLayers)
    //    3. Default: The default value
    val serviceDrawingInfo = LayerDrawingInfo.parse(config.drawingInfo)
    // Unlike export, the legend uses the service drawing info alone, with no type default and no
    // dynamicLayers.
    val layerDrawingInfo = new LayerDrawingInfo().combine(serviceDrawingInfo)

    // For now only one layer
    val aggregationRenderer = layerDrawingInfo.getAggregationRenderer
    val binRenderer = aggregationRenderer.binRenderer
    val minSize = binRenderer.getMinSizeAsRatio
    val maxSize = binRenderer.getMaxSizeAsRatio
    // Scales so the larger symbol fits the swatch. Example: min 0.5 and max 2.0 give a factor of
    // 0.5, so the swatches draw at scales 0.25 and 1.0. If both ratios are at most 1, sizes are
    // left as is.
    val sizeNormalizationFactor = {
      val max = math.max(minSize, maxSize)
      if (max > 1.0f) 1 / max
      else 1.0f
    }
    // Only an "oval" style, in any case, draws circles and puts sizes in the labels. Any other
    // style draws full squares.
    val isOval = aggregationRenderer.style.toLowerCase match {
      case "oval" => true
      case _ => false
    }

    val minLabel =
      if (isOval) s"Min (size: ${binRenderer.getMinSizeAsPercentage}%)"
      else "Min"
    val maxLabel =
      if (isOval) s"Max (size:${binRenderer.getMaxSizeAsPercentage}%)"
      else "Max"

    val base64 = new Base64()
    // Each swatch is a 20x20 PNG, returned as bytes and Base64-encoded for inline image data in
    // the legend item.
    val minImageBytes = renderLegendImage(20, 20, isOval, binRenderer.getMinColor,
      sizeNormalizationFactor * minSize)
    val maxImageBytes = renderLegendImage(20, 20, isOval, binRenderer.getMaxColor,
      sizeNormalizationFactor * maxSize)
    val minImageData = base64.encodeToString(minImageBytes)
    val maxImageData = base64.encodeToString(maxImageBytes)
    // These fixed strings are passed as each legend item's url value.
    val minUrl = "3a403bb333c97864aa6b4f60e21e5f3c"
    val maxUrl = "0d03ae095c1dc938ec36786355767bf6"
    val legendItemMin = new LegendItem(minLabel, minUrl, minImageData)
    val legendItemMax = new LegendItem(maxLabel, maxUrl, maxImageData)
    // The legend always has exactly one layer, id 0, with two items, min then max.
    val layer = Layer(0, layerMetadata.name, "Feature Layer", 0, 0, Array(legendItemMin, legendItemMax))
    new Legend(None, Array(layer))
  }

  /**
   * Draws one legend swatch on a transparent ARGB image and returns it PNG-encoded.
   */
  def renderLegendImage(width: Int, height: Int, isOval: Boolean, color: Color, scale: Float) = {
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.getGraphics
    val graphics2d = graphics.asInstanceOf[Graphics2D]
    graphics2d.setStroke(new BasicStroke(2))
    graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.setColor(new Color(0, 0, 0, 0)) // transparent
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    graphics.setColor(color)
    if (isOval) {
      // A scale below 1 shrinks the oval and centres it. Example: width 20 at scale 0.5 gives
      // moveFactor 0.25, so the oval is 10 pixels wide at offset 5. A scale of 1 or more fills the
      // whole image.
      if (scale < 1.0f) {
        val moveFactor = 0.5f * (1.0f - scale)
        graphics.fillOval(math.round(moveFactor * width), math.round(moveFactor * height), math.round(scale*width), math.round(scale*height))
      } else {
        graphics.fillOval(0, 0, width, height)
      }
    } else {
      graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    }
    val imageStream = new ByteArrayOutputStream
    ImageIO.write(image, "png", imageStream)
    imageStream.toByteArray
  }

  // Performs an identify operation for the given point in map coordinates.
  private def identify(config: Config, request: IdentifyRequest): Option[MapFeatureSet] = {
    // The extent and its WGS84 projection are needed to turn a pixel tolerance into map units.
    val extent = Extent.fromBBox(request.mapExtent, request.sr)
    val extentWGS84 = extent.project(GeometryUtils.SR_WGS84)

    if (request.isValid) {
      // Define image dimension
      val (mapWidth, mapHeight) = request.imageDisplay match {
        case Some(sizeValues) if sizeValues.trim.nonEmpty && sizeValues.trim.contains(",") =>
          val sizesArr = sizeValues.trim.split(",") map (_.toDouble.toInt)
          if (sizesArr.length > 1 && sizesArr(0) > 0 && sizesArr(1) > 0) {
            (sizesArr(0), sizesArr(1))
          }
          else {
            (MapEngine.DEFAULT_MAP_WIDTH, MapEngine.DEFAULT_MAP_HEIGHT)
          }
        case _ => (MapEngine.DEFAULT_MAP_WIDTH, MapEngine.DEFAULT_MAP_HEIGHT)
      }

      val layerDefsMap = request.layerDefs match {
        case Some(defsStr) if defsStr.trim.nonEmpty =>
        // Try to parse it as JSON first
          try {
            import play.api.libs.json._
            Json.parse(defsStr).as[Map[String, String]]

          } catch {
            case e: Throwable => parseLayerDefs(defsStr)
          }
        case _ => Map.empty[String, String]
      }

      // Map units per pixel, taking the coarser axis. Example: 10 degrees across 1000 pixels gives
      // 0.01.
      val wRatio = (extentWGS84.xmax - extentWGS84.xmin) / mapWidth
      val hRatio = (extentWGS84.ymax - extentWGS84.ymin) / mapHeight
      val ratio = math.max(wRatio, hRatio)
      // The tolerance is in pixels and defaults to 1. With 0.01 per pixel, a tolerance of 3 gives
      // 0.03.
      val tolerance = request.tolerance.getOrElse(1)
      val mapUnitTolerance = tolerance * ratio

      // note: converting to km if input is a point, otherwise the unit is unknown
      val distanceOptions: (Double, String) = request.geometry match {
        // For a point, the tolerance becomes a kilometre distance by measuring from the point to a
        // copy shifted east by the tolerance. Other geometries pass the raw value with the unit
        // "unknown".
        case Some(point: Point) =>
          val toPoint = Point(point.x + mapUnitTolerance, point.y)
          val distanceInKM = GeometryUtils.convertToKilometers(point, toPoint)
          (distanceInKM, "esriSRUnit_Kilometer")
        case _ => (mapUnitTolerance, "unknown")
      }

      // Identify and find always query layer 0.
      val layerId = 0

      val layerName = queryEngine.getLayerName(config, request.datasetName, layerId)
      val fields = queryEngine.getFields(config, request.datasetName, layerName)
      val displayField = fields.displayField
      // Point is assumed when the field metadata reports no geometry type.
      val geometryType = fields.geometryType.getOrElse(EsriGeometryType.esriGeometryPoint)

      val outFields = Option("*")

      // The point and the returned geometries both use the request's spatial reference. All fields
      // are requested so that every attribute, including the display field, comes back.
      val queryRequest = new QueryRequest(
        datasetName = request.datasetName,
        id = Option(layerId),
        time = request.time,
        geometry = request.geometry,
        geometryType = request.geometryType,
        inSR = request.sr,                              // sr of input geometry
        distance = Option(distanceOptions._1.toString),
        units = Option(distanceOptions._2),
        outFields = outFields,
        outSR = request.sr,                             // geometry output sr
        returnGeometry = request.returnGeometry,
        layerDefs = request.layerDefs,
        geometryPrecision = request.geometryPrecision,
        maxAllowableOffset = request.maxAllowableOffset)

      // Any result that is not a FeatureSet, such as a count-only result or None, yields an empty
      // feature set.
      val queryResults = queryEngine.query(config, queryRequest)
      queryResults match {
        case Some(set: FeatureSet) =>
          val idResults = set.features map { feature =>
            // The value shown is the display field's attribute as text. It becomes an empty string
            // when the layer has no display field or the attribute is null.
            val value = fields.displayField match {
              case Some(field) =>
                val valueAsObj = feature.attributes.get(field.name).get
                if (valueAsObj != null) valueAsObj.toString
                else ""
              case _ => ""
            }
            MapFeature(layerId,
              layerName,
              displayField.map(_.name).getOrElse(""),
              value,
              feature.attributes,
              feature.geometry, geometryType.toString)
          }
          // The transfer-limit flag is carried over so clients can tell the result was truncated.
          Option(MapFeatureSet(idResults, set.exceededTransferLimit))
        case _ => Option(MapFeatureSet.empty)
      }
    }
    else {
      Option(MapFeatureSet.empty)
    }
  }

  // Search the contents of a dataset layer for text that matches the search_text input.
  private def find(config: Config, request: FindRequest): Option[MapFeatureSet] = {
    // An invalid request returns an empty set without querying.
    if (request.isValid) {
      val layerId = 0
      val layerName = queryEngine.getLayerName(config, request.datasetName, layerId)
      val fields = queryEngine.getFields(config, request.datasetName, layerName)
      val displayField = fields.displayField
      val geometryType = fields.geometryType.getOrElse(EsriGeometryType.esriGeometryPoint)

      // The text is searched through QueryRequest.text. searchFields doubles as the returned field
      // list.
      val queryRequest = new QueryRequest(
        datasetName = request.datasetName,
        id = Option(layerId),
        text = request.searchText,
        outFields = request.searchFields,
        returnGeometry = request.returnGeometry,
        outSR = request.sr,                                 // geometry output sr
        layerDefs = request.layerDefs,
        geometryPrecision = request.geometryPrecision,
        maxAllowableOffset = request.maxAllowableOffset,
        returnZ = request.returnZ,
        returnM = request.returnM)

      val queryResults = queryEngine.query(config, queryRequest)
      queryResults match {
        case Some(set: FeatureSet) =>
          val idResults = set.features map { feature =>
            val value = fields.displayField match {
              case Some(field) =>
                // Unlike identify, a missing attribute is read as null here and shown as an empty
                // string.
                val valueAsObj = feature.attributes.getOrElse(field.name, null)
                if (valueAsObj != null) valueAsObj.toString
                else ""
              case _ => ""
            }

            MapFeature(layerId,
              layerName,
              displayField.map(_.name).getOrElse(""),
              value,
              feature.attributes,
              feature.geometry,
              geometryType.toString)
          }
          Option(MapFeatureSet(idResults, set.exceededTransferLimit))
        case _ => Option(MapFeatureSet.empty)
      }
    }
    else {
      Option(MapFeatureSet.empty)
    }
  }

  /**
   * Builds the QueryRequest used by both render paths. Omitted arguments mean: no time filter,
   * WGS84 output, geohash level of detail in Web Mercator, and the global record cap.
   */
  private def queryForFeatures(config: Config,
                               datasetName: String,
                               layerId: Option[Int],
                               layerDefsMap: Map[String, String],
                               time: Option[String] = None,
                               extentOption: Option[com.esri.bds.model.Extent] = None,
                               returnCountOnly: Option[Boolean] = None,
                               outFields: Option[String] = None,
                               outSR: SpatialReference = GeometryUtils.SR_WGS84,
                               lod: Option[String] = None,
                               lodType: Option[LodType] = Option(LodType.geohash),
                               lodSR: SpatialReference = GeometryUtils.SR_WEB_MERCATOR,
                               resultRecordCount: Option[Int] = Option(QueryEngine.MAX_RECORD_COUNT_ALLOWED),
                               outStatistics: Option[Array[OutStatistics]] = None): Option[ResultSet] = {
    // No layer id means layer 0, both for the where-clause lookup and the request id.
    val id = layerId match {
      case Some(i) => i
      case _ => 0
    }

    // Picks the where clause defined for this layer id, for example "0" -> "POP > 10". Any other
    // layer gets "1=1", which matches all rows. The clause passes through validateSQL before use.
    val where = StringOptionValidation(
      layerDefsMap.get(id.toString).orElse(Some("1=1"))).validateSQL
    // An extent becomes an intersecting envelope filter. Without one the query has no spatial
    // filter and the geometry type is unknown.
    val (geometry, geometryType, spatialRel) = extentOption match {
      case Some(extent) => (Option(extent), EsriGeometryType.esriGeometryEnvelope, Option(SpatialRel.esriSpatialRelIntersects))
      case _ => (None, EsriGeometryType.esriGeometryUnknown, None)
    }
    val request = new QueryRequest(
      datasetName = datasetName,
      id = layerId,
      where = where,
      time = time,
      geometry = geometry,
      geometryType = geometryType,
      spatialRel = spatialRel.map(t => t.name),
      outFields = outFields,
      outSR = outSR,
      returnGeometry = Option(true),
      returnCountOnly = returnCountOnly,
      resultRecordCount = resultRecordCount,
      outStatistics = outStatistics,
      lod = lod,
      lodType = lodType,
      lodSR = lodSR)
    queryEngine.query(config, request)
  }

  /**
   * Draws each returned feature as a symbol, ring, path or box in screen pixels. The
   * featureThreshold parameter receives the record cap chosen in exportMap.
   */
  private def renderFeatureView(config: Config,
                                request: ExportMapRequest,
                                mapWidth: Int,
                                mapHeight: Int,
                                extentWGS84: Extent,
                                extentOutSR: Extent,
                                layerDefsMap: Map[String, String],
                                layerDrawingInfo: LayerDrawingInfo,
                                featureThreshold: Int) = {
    val aggregationRenderer = layerDrawingInfo.getAggregationRenderer
    val projector = new Projector(mapWidth, mapHeight, extentWGS84, extentOutSR)
    val image = new BufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.getGraphics
    val graphics2d = graphics.asInstanceOf[Graphics2D]

    // The background comes from the aggregation renderer even in feature view.
    graphics.setColor(aggregationRenderer.getBackgroundColor)
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)

    // The symbol comes from an aggregation renderer's feature renderer or from a point renderer.
    // Any other renderer falls back to the aggregation renderer's feature renderer.
    val pointRenderer = layerDrawingInfo.renderer match {
      case ar: AggregationRenderer => ar.featureRenderer.get
      case fr: PointRenderer => fr
      case _ => aggregationRenderer.featureRenderer.get
    }

    val style = pointRenderer.symbol.style

    // Example: size 7 gives radius 3, so shapes span 6 pixels while circles are drawn 7 wide from
    // -3.
    val size = pointRenderer.symbol.size.round.toInt
    val radius = (0.5 * size).toInt
    val xOffset = pointRenderer.symbol.xoffset.round.toInt
    val yOffset = pointRenderer.symbol.yoffset.round.toInt
    val symbolArithmeticAngleRad = math.toRadians(pointRenderer.symbol.angle)
    // Circles look the same at every angle, so they skip rotation entirely.
    val symbolCanRotate = !style.equalsIgnoreCase("esriSMSCircle")
    val featureRotationArithmetic =
      pointRenderer.rotationType.getOrElse("geographic")
        .equalsIgnoreCase("arithmetic")
    // A rotation expression such as "[heading]" becomes the field name "heading". It is also
    // requested as the only output field.
    val featureRotationFieldName =
      pointRenderer.rotationExpression.getOrElse("").replace("[", "").replace("]", "")

    val color = layerDrawingInfo.getColor
    val outlineColor = layerDrawingInfo.getOutlineColor
    val lineWidth = layerDrawingInfo.getLineWidth
    graphics2d.setStroke(new BasicStroke(lineWidth.toFloat))
    graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, 0.0, 0.0, MapEngine.RESTRICT_TO_HORIZON)
    val results = queryForFeatures(config, request.datasetName, Option(0), layerDefsMap, request.time,
      Option(normalizedWGS84Extent), Option(false), outFields = Option(featureRotationFieldName),
        resultRecordCount = Option(featureThreshold))

    results match {
      case Some(fs: FeatureSet) =>
        for (feature <- fs.features) {
          // Point and multipoint features yield the points to stamp. Every other geometry yields
          // none here and is drawn by the match after this loop.
          val points = feature.geometry match {
            case Some(point: Point) => Array(point).iterator
            case Some(multiPoint: MultiPoint) => multiPoint.toPoints().iterator
            case _ => Array.empty[Point].iterator
          }
          for (point <- points) {
            val pixelPoint = projector.wgs84PointToScreen(point.x, point.y)

            val x = pixelPoint.x + xOffset
            val y = pixelPoint.y + yOffset

            var rotation = symbolArithmeticAngleRad

            if (symbolCanRotate) {
              // A per-feature angle applies only when the rotation field exists and its value
              // converts to a number. Otherwise the symbol's own angle is kept.
              val featureRotationOption =
                if (!featureRotationFieldName.isEmpty &&
                  feature.attributes.contains(featureRotationFieldName)) {
                  BdsUtils.toDoubleOption(feature.attributes(featureRotationFieldName))
                } else {
                  None
                }
              if (featureRotationOption.isDefined) {
                // Arithmetic angles add to the symbol angle. Geographic angles are measured
                // clockwise from north, so they convert as 90 minus the value. Example: geographic
                // 30 with symbol angle 0 gives 60 degrees.
                if (featureRotationArithmetic) {
                  rotation = math.toRadians(featureRotationOption.get + pointRenderer.symbol.angle)
                } else {
                  rotation = math.toRadians(90.0 - featureRotationOption.get + pointRenderer.symbol.angle)
                }
              }
            }

            // The origin moves to the symbol's pixel so every shape can be drawn around (0, 0).
            graphics.translate(x, y)
            if (symbolCanRotate && rotation != 0.0) {
              // Screen y points down, so the arithmetic (counter-clockwise) angle is negated for
              // Java2D.
              graphics2d.rotate(-rotation)
            }
            style match {
              case "esriSMSCross" =>
                graphics.setColor(color)
                graphics.drawLine(0, -radius, 0, radius)
                graphics.drawLine(-radius, 0, radius, 0)

              case "esriSMSDiamond" =>
                val diamond = new Polygon
                diamond.addPoint(0, -radius)
                diamond.addPoint(radius, 0)
                diamond.addPoint(0, radius)
                diamond.addPoint(-radius, 0)
                graphics.setColor(color)
                graphics.fillPolygon(diamond)
                graphics.setColor(outlineColor)
                graphics.drawPolygon(diamond)

              case "esriSMSSquare" =>
                val square = new Polygon
                square.addPoint(-radius, -radius)
                square.addPoint(radius, -radius)
                square.addPoint(radius, radius)
                square.addPoint(-radius, radius)
                graphics.setColor(color)
                graphics.fillPolygon(square)
                graphics.setColor(outlineColor)
                graphics.drawPolygon(square)

              case "esriSMSX" =>
                graphics.setColor(color)
                graphics.drawLine(-radius, -radius, radius, radius)
                graphics.drawLine(radius, -radius, -radius, radius)

              // Triangle and pointer both point along +x, so rotation 0 faces east.
              case "esriSMSTriangle" =>
                val triangle = new Polygon
                triangle.addPoint(radius, 0)
                triangle.addPoint(-radius, radius)
                triangle.addPoint(-radius, -radius)
                graphics.setColor(color)
                graphics.fillPolygon(triangle)
                graphics.setColor(outlineColor)
                graphics.drawPolygon(triangle)

              case "esriSMSPointer" =>
                val pointer = new Polygon
                pointer.addPoint(radius, 0)
                pointer.addPoint(-radius, radius)
                pointer.addPoint(-math.round(0.5 * radius).toInt, 0)
                pointer.addPoint(-radius, -radius)
                graphics.setColor(color)
                graphics.fillPolygon(pointer)
                graphics.setColor(outlineColor)
                graphics.drawPolygon(pointer)

              case _ => // esriSMSCircle
                graphics.setColor(color)
                graphics.fillOval(-radius, -radius, size, size)
                graphics.setColor(outlineColor)
                graphics.drawOval(-radius, -radius, size, size)
            }
            // The rotation is undone before the translation, the reverse of setting them up, so
            // the next point starts from the untransformed graphics.
            if (symbolCanRotate && rotation != 0.0) {
              graphics2d.rotate(rotation)
            }
            graphics.translate(-x, -y)
          }
          feature.geometry match {
            case Some(polygon: com.esri.bds.model.Polygon) =>
              // Each ring is filled on its own. Null points and points with fewer than two
              // coordinates are skipped.
              for (ring <- polygon.rings) {
                val areaPolygon = new Polygon
                for (point <- ring if point != null) {
                  if (point.length > 1) {
                    val pixelPoint = projector.wgs84PointToScreen(point(0), point(1))
                    areaPolygon.addPoint(pixelPoint.x, pixelPoint.y)
                  }
                }
                graphics.setColor(color)
                graphics.fillPolygon(areaPolygon)
                graphics.setColor(outlineColor)
                graphics.drawPolygon(areaPolygon)
              }

            case Some(polyline: Polyline) =>
              for (path <- polyline.paths) {
                // The arrays are sized for the whole path. nPoints counts only the valid points
                // written, so drawPolyline uses just that prefix.
                val xPoints = Array.ofDim[Int](path.length)
                val yPoints = Array.ofDim[Int](path.length)
                var nPoints = 0
                for (point <- path if point != null) {
                  if (point.length > 1) {
                    val pixelPoint = projector.wgs84PointToScreen(point(0), point(1))
                    xPoints(nPoints) = pixelPoint.x
                    yPoints(nPoints) = pixelPoint.y
                    nPoints += 1
                  }
                }
                graphics.setColor(color)
                graphics.drawPolyline(xPoints, yPoints, nPoints)
              }

            // An envelope is drawn through its four WGS84 corners, which keeps the corners correct
            // after projection.
            case Some(extent: Extent) =>
              val awtPolygon = new Polygon
              val pixelPointLL = projector.wgs84PointToScreen(extent.xmin, extent.ymin)
              awtPolygon.addPoint(pixelPointLL.x, pixelPointLL.y)
              val pixelPointTL = projector.wgs84PointToScreen(extent.xmin, extent.ymax)
              awtPolygon.addPoint(pixelPointTL.x, pixelPointTL.y)
              val pixelPointTR = projector.wgs84PointToScreen(extent.xmax, extent.ymax)
              awtPolygon.addPoint(pixelPointTR.x, pixelPointTR.y)
              val pixelPointLR = projector.wgs84PointToScreen(extent.xmax, extent.ymin)
              awtPolygon.addPoint(pixelPointLR.x, pixelPointLR.y)
              graphics.setColor(color)
              graphics.fillPolygon(awtPolygon)
              graphics.setColor(outlineColor)
              graphics.drawPolygon(awtPolygon)

            case _ => // do not render
          }
        }

      case _ => // do not render
    }
    image
  }

  /**
   * Draws geohash bins with aggregated statistics and returns the image together with the chosen
   * hash, whose hashLength exportMap reports.
   */
  private def renderAggregatedView(config: Config,
                                   request: ExportMapRequest,
                                   mapPixelWidth: Int,
                                   mapPixelHeight: Int,
                                   extentWGS84: Extent,
                                   extentOutSR: Extent,
                                   layerDefsMap: Map[String, String],
                                   layerDrawingInfo: LayerDrawingInfo) = {
    val aggregationRenderer = layerDrawingInfo.getAggregationRenderer
    val normalizeByBinArea = aggregationRenderer.binRenderer.getNormalizeByBinArea
    val geoHashStyle = aggregationRenderer.getGeoHashStyle
    val lodType = LodType.fromString(geoHashStyle.style)

    val layerId = 0
    val image = new BufferedImage(mapPixelWidth, mapPixelHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.getGraphics
    graphics.setColor(aggregationRenderer.getBackgroundColor)
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    graphics.setColor(Color.RED)

    // calcBestLod picks the hash level of detail and its spatial reference from the image size,
    // the extents and the renderer. Its hashLength is sent as the query's lod.
    val hash = GeoHashUtil.calcBestLod(lodType, request, config, mapPixelWidth, mapPixelHeight,
      extentWGS84, extentOutSR, aggregationRenderer)
    val lod = hash.hashLength
    // An optional field statistic from the renderer becomes a one-element outStatistics array.
    // Without one, bins are weighted by the count field.
    val stat = aggregationRenderer.fieldStatistics map (statistics => statistics.asOutStatistics())
    val outStatistics = {
      stat map { statValue =>
        Array(statValue)
      }
    }
    val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, 0.0, 0.0, MapEngine.RESTRICT_TO_HORIZON)
    val aggregation = queryForFeatures(config, request.datasetName, Option(layerId), layerDefsMap, request.time,
      Option(normalizedWGS84Extent), Option(false), outFields = None, outSR = request.imageSR, lod = Option(lod.toString),
      lodType = Option(lodType), lodSR = hash.lodSR, resultRecordCount = Option(0), outStatistics = outStatistics)
    for (resultSet <- aggregation) resultSet match {
      case fs: FeatureSet =>
        // minBy and maxBy throw on an empty collection, so an empty result draws nothing.
        if (fs.features.nonEmpty) {
          // Each bin's weight is read from the statistic's output field, or from
          // QueryEngine.COUNT_FIELD_NAME when no statistic was set.
          val weightFieldName = stat match {
            case Some(statValue) => statValue.outStatisticFieldName
            case _ => QueryEngine.COUNT_FIELD_NAME
          }
          val features = fs.features map {
            HashFeature(_, lodType, normalizeByBinArea, weightFieldName)
          }

          val minValueData = features.minBy(f => f.normalizedWeight).normalizedWeight

          val maxValueData = features.maxBy(f => f.normalizedWeight).normalizedWeight

          // Renderer limits override the data range. They are then ordered so that min is at most
          // max. Example: a renderer minValue of 100 with a data maximum of 40 gives the range 40
          // to 100.
          val minValueCandidate = aggregationRenderer.binRenderer.minValue.getOrElse(minValueData)
          val maxValueCandidate = aggregationRenderer.binRenderer.maxValue.getOrElse(maxValueData)

          val minValue = math.min(minValueCandidate, maxValueCandidate)
          val maxValue = math.max(maxValueCandidate, minValueCandidate)

          // drawHash maps each bin's weight into [minValue, maxValue] for its styling.
          for (feature <- features) {
            hash.drawHash(graphics, feature, minValue, maxValue, aggregationRenderer)
          }
        }
      case _ => // nothing to draw
    }
    (image, hash)
  }

  // Parses layer definitions of the form "id:expression;id:expression" into a map keyed by layer id
  private def parseLayerDefs(defsStr: String): Map[String, String] = {
    // Example: "0:POP > 10;1:x=1" becomes Map("0" -> "POP > 10", "1" -> "x=1"). Entries without a
    // colon are dropped by collect, and the limit of 2 keeps any later colons inside the
    // expression.
    if (defsStr.contains(";")) {
      // assume preceding layer ids
      try {
        defsStr.split(";") map { f => f.trim.split(":", 2)} collect { case Array(id, expression) => id -> expression } toMap
      } catch {
        case e: Throwable =>
          Map.empty[String, String]
      }
    } else {
      // A single "0:a:b" becomes Map("0" -> "a:b"). Unlike the semicolon form, this id and
      // expression are not trimmed.
      if (defsStr.contains(":")) {
        // assume preceding layer id
        val layerDefArray = defsStr.split(":", 2)
        Map(layerDefArray(0) -> layerDefArray(1))
      } else {
        // Definitions without a layer id are not supported
        Map.empty[String, String]
      }
    }
  }
}

/**
 * Public entry point, backed by one shared MapEngine instance. It can call the class's private
 * methods because it is the companion object.
 */
object MapEngine {
  private val mapEngine = new MapEngine

  /**
   * Used when a request gives no usable width and height.
   */
  val DEFAULT_MAP_WIDTH = 1024
  val DEFAULT_MAP_HEIGHT = 768
  /**
   * Passed to GeometryUtils.inflateWGS84 wherever the query extent is normalized, in both the
   * count and the render queries.
   */
  val RESTRICT_TO_HORIZON = true

  // Performs an export operation and returns an image with its corresponding extent and size.
  def exportMap(config: Config, request: ExportMapRequest): (BufferedImage, ExportMapResult) = {
    mapEngine.exportMap(config, request)
  }

  // Returns the symbology for the queried layers
  def legend(config: Config, request: LegendRequest): Legend = {
    mapEngine.legend(config, request)
  }

  // Performs an identify operation for the given point in map coordinates.
  def identify(config: Config, request: IdentifyRequest): Option[MapFeatureSet] = {
    mapEngine.identify(config, request)
  }

  // Search the contents of a dataset layer for text that matches the search_text input.
  def find(config: Config, request: FindRequest): Option[MapFeatureSet] = {
    mapEngine.find(config, request)
  }
}
