/*
 * Serves the REST resources and operations of a map service over one configured data source, by
 * registering one action per route on the router it extends. Each action reads the operation input
 * from the AGSRequest and builds a request or metadata object from the model package. It hands
 * that object to the shared QueryEngine or MapEngine along with the constructor's config, and
 * returns the result as UTF-8 JSON bytes in an AGSResponse. The metadata routes share one pattern:
 * load static and dynamic layer metadata, answer a returnUpdates request early with only the time
 * extent, and otherwise assemble service, layer and table descriptions. The export, identify,
 * find, query and feature routes first check a service capability and throw an HttpException when
 * it is missing.
 */
package com.esri.bds

import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, File}
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.discovery.GISServiceTypes
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.bds.engine.{MapEngine, QueryEngine}
import com.esri.bds.model._
import com.esri.bds.util.{GeometryUtils, LodUtils}
import com.esri.bds.util.OptionUtils._
import com.esri.bds.util.ValidatorUtils._
import com.esri.client.{AGSRequest, AGSResponse}
import com.esri.rf.HttpException
import play.api.libs.json._

/**
 * The service and config are passed up to BDSRestRouter, and every action below also reads config,
 * for the data source name, the engine calls or configured values.
 */
class BDSMapServiceRestRouter(service: Option[Service], config: Config)
  extends BDSRestRouter(service, config) {
  /**
   * The engines are held as the objects themselves, so every action calls the same QueryEngine and
   * MapEngine rather than its own instance.
   */
  private val queryEngine = QueryEngine
  private val mapEngine = MapEngine
  // MapServer root: lists the layers, tables and legend resources and the service properties.
  addRoute("", "", new BDSAction() {

    // Builds the full root description as one JSON document: the service properties, a layers
    // resource and a tables resource each holding at most layer 0, and the data source legend.
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // The data source is mapped to a single map layer with id 0.
      val bdsName = config.dataSourceName
      val layerId = 0

      // Static metadata, such as the geometry type, feeds the layer and table descriptions, and
      // dynamic metadata supplies the extent and time extent. Both are loaded before the
      // returnUpdates check because the early answer needs the time extent.
      val metadata = queryEngine.getLayerMetadata(config, bdsName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, bdsName, layerId)

      val params = request.getOperationInput
      // check for returnUpdates only parameter
      val bReturnUpdates = params.optBoolean("returnUpdates")
      // With returnUpdates the answer is only the time extent, and nothing else is built. The root
      // passes None as the layer id, while the layer routes pass Some(layerId).
      if (bReturnUpdates) {
        val returnUpdates = ReturnUpdates(None, dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        // An empty properties string is passed here, unlike the image branch of export, which sets
        // a content type.
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }

      // --- Build ServiceInfo ---

      val configuredServiceInfo = getServiceInfo

      // --- Build LayerDetails ---

      // Point layers use the feature renderer of the configured drawing info.
      val drawingInfoOption = metadata.geometryType match {
        // Only a Some holding the point geometry type takes the feature renderer; any other type,
        // or no geometry type at all, keeps config.drawingInfo as it is.
        case Some(geometryType) if geometryType == EsriGeometryType.esriGeometryPoint =>
          LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
        case _ => config.drawingInfo
      }
      // The configured time info is combined with the time extent from the dynamic metadata, so
      // the same timeInfo value is shared by the service, layer and table descriptions.
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerInfo = queryEngine.getLayerInfos(config, bdsName)
      // Service-level info uses the layer list from the query engine plus the same time info and
      // extent as the layer details, so root and layer descriptions report matching values.
      val serviceInfo = createServiceInfoForMS(configuredServiceInfo, layerInfo, timeInfo, dynamicMetadata.extent)
      // createLayerInfoForMS and createTableInfo return Options. The matches below turn a None
      // into an empty resource array, so the layers and tables entries are present even when
      // empty.
      val layerDetailsOption = createLayerInfoForMS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      val resourceInfo = ResourceInfo(dynamicMetadata.extent)

      val layersResource = layerDetailsOption match {
        // The resource id is the layer id as text, here "0".
        case Some(layerDetails) => Array[Resource](LayerDetailsResource(layerId.toString, layerDetails))
        case _ => Array.empty[Resource]
      }

      val tablesResource = tableDetailsOption match {
        case Some(tableDetails) => Array[Resource](TableDetailsResource(layerId.toString, tableDetails))
        case _ => Array.empty[Resource]
      }

      val serviceLayersResource = ServiceResource("layers", layersResource)
      val serviceTablesResource = ServiceResource("tables", tablesResource)

      // The legend is computed through MapEngine on each root request, the same call the legend
      // route makes.
      val legend = mapEngine.legend(config, LegendRequest(bdsName))
      val legendResource = LegendResource("legend", legend)

      // Resources are listed in the order layers, tables, legend, after the service and resource
      // info.
      val serviceDefinition = ServiceDefinition("MapServer", serviceInfo, resourceInfo,
        Array[Resource](serviceLayersResource, serviceTablesResource, legendResource))

      val response = Json.toJson(serviceDefinition).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Answers the layers resource with the same layer and table descriptions the root builds, but
  // without service-level info or legend.
  addRoute("", "/layers", new BDSAction() {

    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // The data source is mapped to a single map layer with id 0.
      val bdsName = config.dataSourceName
      val layerId = 0

      val metadata = queryEngine.getLayerMetadata(config, bdsName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, bdsName, layerId)

      val params = request.getOperationInput
      // check for returnUpdates only parameter
      val bReturnUpdates = params.optBoolean("returnUpdates")
      if (bReturnUpdates) {
        // Here the layer id is sent as Some(0), where the root sends None.
        val returnUpdates = ReturnUpdates(Option(layerId), dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }

      // --- Build ServiceInfo ---

      val configuredServiceInfo = getServiceInfo

      // --- Build LayerDetails ---

      // Point layers use the feature renderer of the configured drawing info.
      val drawingInfoOption = metadata.geometryType match {
        case Some(geometryType) if geometryType == EsriGeometryType.esriGeometryPoint =>
          LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
        case _ => config.drawingInfo
      }
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerDetailsOption = createLayerInfoForMS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      // Each side of the LayersDefinition gets one element when its Option is Some and an empty
      // array otherwise; for example, layer details with no table details give one layer and zero
      // tables.
      val definition = (layerDetailsOption, tableDetailsOption) match {
        case (Some(layerDetails), Some(tableDetails)) => LayersDefinition(Array(layerDetails), Array(tableDetails))
        case (Some(layerDetails), _) => LayersDefinition(Array(layerDetails), Array.empty[Table])
        case (_, Some(tableDetails)) => LayersDefinition(Array.empty[LayerInfo], Array(tableDetails))
        case (_, _) => LayersDefinition(Array.empty[LayerInfo], Array.empty[Table])
      }

      val response = Json.toJson(definition).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Renders the map for the requested box and size, then returns either the image bytes or a JSON
  // result holding the image URL, chosen by the request's output format.
  addRoute("export", "", new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Map", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_MAP_CAPABILITY"))

      val bdsName = config.dataSourceName
      val params = request.getOperationInput
      val bbox = Option(params.optString("bbox")).clean
      val bboxSR = Option(params.optString("bboxSR")).clean
      // The bbox spatial reference and, below, the image spatial reference each fall back to WGS84
      // on their own when not given.
      val sr = bboxSR.getSR(GeometryUtils.SR_WGS84)
      val layers = Option(params.optString("layers")).clean
      val layerDefs = Option(params.optString("layerDefs")).clean
      // When a parameter is absent these defaults apply: size "400,400", format "png" and dpi
      // "96".
      val size = Option(params.optString("size", "400,400")).clean
      val imageSR = Option(params.optString("imageSR")).clean
      val imgSR = imageSR.getSR(GeometryUtils.SR_WGS84)
      val format = Option(params.optString("format", "png")).clean
      // Wrapping a Boolean in Option always yields Some, so the export request carries a
      // transparency value even when the client sent none.
      val transparent = Option(params.optBoolean("transparent"))
      val dpi = Option(params.optString("dpi", "96")).clean
      val time = Option(params.optString("time")).clean
      val layerTimeOptions = Option(params.optString("layerTimeOptions")).clean
      val dynamicLayers = Option(params.optString("dynamicLayers")).clean
      val mapScale = Option(params.optString("mapScale")).clean
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      // f is the request's output format, not a query parameter; a null output format becomes
      // None.
      val f = Option(request.getOutputFormat)

      // The bbox travels with the resolved spatial reference sr instead of the raw bboxSR text,
      // and the image spatial reference as imgSR.
      val exportRequest = ExportMapRequest(bdsName, bbox, sr, layers, layerDefs, size, imgSR, format,
        transparent, dpi, time, layerTimeOptions, dynamicLayers, mapScale)
      // create image
      val (image, results) = mapEngine.exportMap(config, exportRequest)
      // default image format is png
      val imageFormat = format match {
        // The format is trimmed and lowercased first, so " JPEG " becomes "jpeg", which maps to
        // extension "jpg" and type image/jpeg; a blank or missing format falls to "png".
        case Some(value) if !value.trim.isEmpty => value.trim.toLowerCase
        case _ => "png"
      }
      // Only f=image, in any letter case, streams the bytes; any other output format, or none,
      // takes the file-and-URL branch.
      val asImage = f.exists(_.equalsIgnoreCase("image"))
      val bytesToSend = f match {
        case _ if asImage =>
          // return the image
          val imageStream = new ByteArrayOutputStream
          // ImageIO has no writer for pdf or svg: no image is made, and the request is refused
          if (!ImageIO.write(writable(image, getFileExtension(imageFormat)), getFileExtension(imageFormat), imageStream))
            throw HttpException(400, Messages.getString("BDS_UNSUPPORTED_IMAGE_FORMAT", imageFormat))
          imageStream.toByteArray
        case _ =>
          // return the image url
          val siteManager = SiteManager.getInstance
          val sysManager = siteManager.getSystemManager
          val agsOutput = sysManager.getDirectory("arcgisoutput")
          val outputDirectory = agsOutput.getDirectoryPath
          val file = writeImageToDisk(bdsName, outputDirectory, image, imageFormat)
          val url = context.baseUrl + agsOutput.getVirtualPath + "/" + file.getName
          // Width, height, extent, scale and lod come from the results the export returned, not
          // recomputed here.
          val mapResult = ExportMapResult(url, results.width, results.height, results.extent, results.scale, results.lod)
          val jsonResponse = Json.toJson(mapResult)
          jsonResponse.toString().getBytes("utf-8")
      }
      // set as Success; the image content type only when the body is the image
      val properties = if (asImage) s"""{ "Success":true, "Content-Type":"${getMimeType(imageFormat)}" }""" else ""
      AGSResponse.newInstance(bytesToSend, properties)
    }

    // Names the file after the data source and a millisecond timestamp; for example source "trips"
    // with format "jpeg" gives trips_<timestamp>.jpg inside outputDirectory.
    private def writeImageToDisk(dataSourceName: String, outputDirectory: String, image: BufferedImage, format: String): File = {
      // The pattern uses kk, the hour field counted 1 to 24, so midnight is written as 24 rather
      // than 00.
      val timestamp = new SimpleDateFormat("yyyy_MM_dd_kk_mm_ss_SSS").format(System.currentTimeMillis())
      val ext = getFileExtension(format)
      val fileName = s"$outputDirectory${File.separatorChar}${dataSourceName}_$timestamp.$ext"
      val file = new File(fileName)
      // ImageIO.write returns false when no writer handles the extension, as for pdf and svg. That
      // becomes a 400 error naming the requested format rather than the mapped extension.
      if (!ImageIO.write(writable(image, ext), ext, file))
        throw HttpException(400, Messages.getString("BDS_UNSUPPORTED_IMAGE_FORMAT", format))
      file
    }

    // ImageIO writes no JPEG or BMP from an image with alpha: those get the image drawn onto an RGB one.
    private def writable(image: BufferedImage, ext: String): BufferedImage = if (ext != "jpg" && ext != "bmp") image else {
      // Drawing with a white background color fills transparent pixels, so transparent parts of
      // the map come out white in jpg and bmp files.
      val rgb = new BufferedImage(image.getWidth, image.getHeight, BufferedImage.TYPE_INT_RGB)
      val graphics = rgb.createGraphics()
      graphics.drawImage(image, 0, 0, java.awt.Color.WHITE, null)
      // Disposing releases only the graphics context; the rgb image stays usable and is returned.
      graphics.dispose()
      rgb
    }

    // Any format not listed, such as "tiff" or "png32", falls to image/png. That matches the png
    // fallback of getFileExtension, so the label and the written bytes agree.
    private def getMimeType(format: String) = format match {
      case "jpg" | "jpeg" => "image/jpeg"
      case "pdf" => "application/pdf"
      case "bmp" => "image/bmp"
      case "gif" => "image/gif"
      case "svg" => "image/svg+xml"
      case _ => "image/png"
    }

    // Maps the requested format to the ImageIO format name, which is also used as the file
    // extension. "jpeg" and "jpg" both give "jpg", and pdf and svg come back unchanged.
    private def getFileExtension(format: String) = format match {
      case "jpg" | "jpeg" => "jpg"
      case "pdf" => "pdf"
      case "bmp" => "bmp"
      case "gif" => "gif"
      case "svg" => "svg"
      case _ => "png"
    }
  })

  // Returns only the legend of the data source, built by MapEngine on each request, with no
  // capability check.
  addRoute("", "/legend", new BDSAction() {

    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      val bdsName = config.dataSourceName
      val legend = mapEngine.legend(config, LegendRequest(bdsName))
      // No matter the output format, the legend is returned as a json string.
      val response = Json.toJson(legend).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Identifies features at a geometry across the requested layers after a Query capability check,
  // and returns the MapEngine results as JSON.
  addRoute("identify", "", new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Query", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))

      val bdsName = config.dataSourceName
      val params = request.getOperationInput
      val sr = Option(params.optString("sr")).clean.getSR(GeometryUtils.SR_WGS84)
      // The geometry type defaults to point. It and sr are resolved first because
      // validateAndProjectGeometry on the next line needs both.
      val geometryType = Option(params.optString("geometryType", EsriGeometryType.esriGeometryPoint.name)).clean.validateGeometryType
      val geometry = Option(params.optString("geometry")).clean.validateAndProjectGeometry(geometryType, sr)
      val layers = Option(params.optString("layers")).clean

      // layerDefs optional in identify
      val layerDefs = Option(params.optString("layerDefs")).clean
      val time = Option(params.optString("time")).clean
      val layerTimeOptions = Option(params.optString("layerTimeOptions")).clean
      // tolerance and the Boolean flags are always Some, since Option around a primitive value is
      // never None. returnGeometry and hasZ default to true.
      val tolerance = Option(params.optInt("tolerance"))
      val mapExtent = Option(params.optString("mapExtent")).clean
      val imageDisplay = Option(params.optString("imageDisplay")).clean
      val returnGeometry = Option(params.optBoolean("returnGeometry", true))
      val maxAllowableOffset = Option(params.optString("maxAllowableOffset")).clean
      val geometryPrecision = Option(params.optString("geometryPrecision")).clean
      val dynamicLayers = Option(params.optString("dynamicLayers")).clean
      val hasZ = Option(params.optBoolean("hasZ", true))
      val hasM = Option(params.optBoolean("hasM"))
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val identifyRequest = IdentifyRequest(bdsName, geometry, geometryType, sr, layers, layerDefs, time,
        layerTimeOptions, tolerance, mapExtent, imageDisplay, returnGeometry,
        maxAllowableOffset, geometryPrecision, dynamicLayers, hasZ, hasM, gdbVersion)
      // submit query
      val results = mapEngine.identify(config, identifyRequest)
      // return response as MapFeatureSet
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Searches text across the requested layers and fields after a Query capability check; contains
  // defaults to true, and the results are serialized as in identify.
  addRoute("find", "", new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Query", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))
      val bdsName = config.dataSourceName
      val params = request.getOperationInput
      val searchText = Option(params.optString("searchText")).clean
      val contains = Option(params.optBoolean("contains", true))
      val searchFields = Option(params.optString("searchFields")).clean
      // sr falls back to WGS84 when not given, as in identify.
      val sr = Option(params.optString("sr")).clean.getSR(GeometryUtils.SR_WGS84)
      val layers = Option(params.optString("layers")).clean

      // layerDefs optional in find
      val layerDefs = Option(params.optString("layerDefs")).clean
      val returnGeometry = Option(params.optBoolean("returnGeometry", true))
      val maxAllowableOffset = Option(params.optString("maxAllowableOffset")).clean
      val geometryPrecision = Option(params.optString("geometryPrecision")).clean
      val dynamicLayers = Option(params.optString("dynamicLayers")).clean
      val hasZ = Option(params.optBoolean("hasZ", true))
      val hasM = Option(params.optBoolean("hasM"))
      val gdbVersion = Option(params.optString("gdbVersion")).clean

      val findRequest = FindRequest(bdsName, searchText, contains, searchFields, sr,
        layers, layerDefs, returnGeometry, maxAllowableOffset, geometryPrecision,
        dynamicLayers, hasZ, hasM, gdbVersion)
      // find features
      val results = mapEngine.find(config, findRequest)
      // return response as MapFeatureSet
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Describes one layer chosen by the path; unlike the root and layers routes, the layer id comes
  // from the URL instead of being fixed at 0.
  addRoute("", "layers/:" + LAYER_ID, new BDSAction() {

    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      val bdsName = config.dataSourceName
      // getInteger reads the LAYER_ID path parameter; this id drives the name, metadata and
      // returnUpdates answer below.
      val layerId = pathParams.getInteger(LAYER_ID)
      val layerName = queryEngine.getLayerName(config, bdsName, layerId)

      val metadata = queryEngine.getLayerMetadata(config, bdsName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, bdsName, layerId)

      val params = request.getOperationInput
      // check for returnUpdates only parameter
      val bReturnUpdates = params.optBoolean("returnUpdates")
      if (bReturnUpdates) {
        val returnUpdates = ReturnUpdates(Option(layerId), dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }

      // --- Build ServiceInfo ---

      val configuredServiceInfo = getServiceInfo

      // --- Build LayerDetails ---

      // Point layers use the feature renderer of the configured drawing info.
      val drawingInfoOption = metadata.geometryType match {
        case Some(geometryType) if geometryType == EsriGeometryType.esriGeometryPoint =>
          LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
        case _ => config.drawingInfo
      }
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerDetailsOption = createLayerInfoForMS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      // When both layer and table details exist, the layer wins; with neither, the body is empty
      // bytes rather than a JSON object. Each branch passes its formatter explicitly to
      // Json.toJson.
      val response = (layerDetailsOption, tableDetailsOption) match {
        case (Some(layerDetails), _) =>
          Json.toJson(layerDetails)(LayerInfo.layerInfoFormatter).toString()
        case (_, Some(tableDetails)) =>
          Json.toJson(tableDetails)(Table.tableInfoFormatter).toString()
        case _ => ""
      }

      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Returns the configured LOD infos as JSON. It reads only config.lodInfos, so any layer id in
  // the path gives the same answer.
  addRoute("", "layers/:" + LAYER_ID + "/lod", new BDSAction() {

    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      val lodInfos = config.lodInfos
      val response = LodUtils.toLodInfosJson(lodInfos)
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Queries one layer after a Query capability check. Each parameter is read and checked on its
  // own, then all are passed positionally into a QueryRequest that QueryEngine runs.
  addRoute("query", "layers/:" + LAYER_ID, new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Query", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))

      val bdsName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = request.getOperationInput
      val where = Option(params.optString("where")).clean.validateSQL
      val text = Option(params.optString("text")).clean
      // objectIds and uniqueIds are turned into arrays with getArray, the same shape the feature
      // routes build directly with Array(featureId).
      val objectIds = Option(params.optString("objectIds")).clean.getArray()
      val uniqueIds = Option(params.optString("uniqueIds")).clean.getArray()
      val time = Option(params.optString("time")).clean
      // inSR and outSR each fall back to WGS84 independently; inSR is needed before the geometry
      // line, which projects with it.
      val inSR = Option(params.optString("inSR")).clean.getSR(GeometryUtils.SR_WGS84)
      val geometryType = Option(params.optString("geometryType")).clean.validateGeometryType
      val geometry = Option(params.optString("geometry")).clean.validateAndProjectGeometry(geometryType, inSR)
      val spatialRel = Option(params.optString("spatialRel")).clean
      val outFields = Option(params.optString("outFields")).clean
      val outSR = Option(params.optString("outSR")).clean.getSR(GeometryUtils.SR_WGS84)
      val returnGeometry = Option(params.optBoolean("returnGeometry", true))
      val returnIdsOnly = Option(params.optBoolean("returnIdsOnly"))
      val returnUniqueIdsOnly = Option(params.optBoolean("returnUniqueIdsOnly"))
      val returnCountOnly = Option(params.optBoolean("returnCountOnly"))
      val orderByFields = Option(params.optString("orderByFields")).clean
      // resultRecordCount defaults to config.maxRecordCount
      val resultRecordCount = Option(Option(params.optString("resultRecordCount")).clean.getInt(config.maxRecordCount))
      val outStatistics = Option(params.optString("outStatistics")).clean.validateOutStatistics
      val groupByFieldsForStatistics = Option(params.optString("groupByFieldsForStatistics")).clean
      val maxAllowableOffset = Option(params.optString("maxAllowableOffset")).clean
      val geometryPrecision = Option(params.optString("geometryPrecision")).clean
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val returnDistinctValues = Option(params.optBoolean("returnDistinctValues"))
      val returnZ = Option(params.optBoolean("returnZ"))
      val returnM = Option(params.optBoolean("returnM"))
      val resultOffset = Option(params.optString("resultOffset")).clean
      val geohash = Option(params.optString("geohash")).clean
      val lod = Option(params.optString("lod")).clean
      val lodType = Option(params.optString("lodType")).clean.getLodType
      // lodSR falls back to outSR rather than to WGS84, so without it the level of detail follows
      // the output spatial reference; this is why outSR is resolved earlier.
      val lodSR = Option(params.optString("lodSR")).clean.getSR(outSR)
      val clusterTolerance = Option(params.optString("clusterTolerance")).clean

      // Arguments are positional, so their order must match the QueryRequest constructor; the None
      // slots are values this route always leaves empty.
      val queryRequest = new QueryRequest(bdsName, Option(layerId), where, text, objectIds, uniqueIds, time, geometry,
        geometryType, inSR, spatialRel, None, None, outFields, outSR, returnGeometry,
        returnIdsOnly, returnUniqueIdsOnly, returnCountOnly, None, orderByFields, resultRecordCount,
        outStatistics, groupByFieldsForStatistics, None, geometryPrecision, maxAllowableOffset,
        returnZ, returnM, returnDistinctValues, resultOffset, geohash, lod, lodType, lodSR, clusterTolerance)

      val results = queryEngine.query(config, queryRequest)
      // return response as ResultSet
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Fetches one feature by id after a Query capability check, using a QueryRequest with just that
  // object id, all fields and geometry, and returns the first feature found.
  addRoute("", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Query", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))

      val bdsName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val featureId = pathParams.getString(FEATURE_ID)
      val queryRequest = new QueryRequest(bdsName, Option(layerId), objectIds = Array(featureId),
        outFields = Option("*"), returnGeometry = Option(true))
      val queryResults = queryEngine.query(config, queryRequest)
      queryResults match {
        // Only a FeatureSet with at least one feature is answered; None, an empty set or any other
        // result gives a 400 with the not-found message.
        case Some(set: FeatureSet) if set.features.nonEmpty =>
          val results = new FeatureDescription(Option(set.features(0)))
          val response = Json.toJson(results).toString()
          AGSResponse.newInstance(response.getBytes("utf-8"), "")
        case _ =>
          throw HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
      }
    }
  })

  // Builds an HTML popup for one feature from the same single-id query, and returns it as HTML
  // text in a FeatureDescription that carries no feature.
  addRoute("", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID + "/htmlPopup", new BDSAction() {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest,
                      context: RequestContext): AGSResponse = {
      // A map service only supports the operations specified by its capabilites property.
      if (!hasCapability("Query", GISServiceTypes.MapServer.toString))
        throw HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))

      val bdsName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val featureId = pathParams.getString(FEATURE_ID)
      val queryRequest = new QueryRequest(bdsName, Option(layerId), objectIds = Array(featureId),
        outFields = Option("*"), returnGeometry = Option(true))
      val queryResults = queryEngine.query(config, queryRequest)
      queryResults match {
        case Some(set: FeatureSet) if set.features.nonEmpty =>
          val htmlContent = getHTMLPopupContents(set)
          val results = new FeatureDescription(None, Option("esriServerHTMLPopupTypeAsHTMLText"), Option(htmlContent))
          val response = Json.toJson(results).toString()
          AGSResponse.newInstance(response.getBytes("utf-8"), "")
        case _ =>
          throw HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
      }
    }

    // Escapes attribute values before they are placed in the popup html.
    private def escapeHtml(text: String): String =
      // The ampersand must be replaced first. Done later, the "&" inside "&lt;" would become
      // "&amp;lt;", so "<" would show up as "&lt;" in the popup.
      text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // Builds an outer table with a header row holding the display field value, then a nested table
    // with one row per non-geometry field, name beside value.
    private def getHTMLPopupContents(fs: FeatureSet): String = {
      val feature = fs.features(0)
      // A feature without the display field gets an empty header cell.
      val displayValue = feature.attributes.get(fs.displayFieldName).map {
        _.toString
      }.getOrElse("")
      val htmlStart = "<html xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:msxsl=\"urn:schemas-microsoft-com:xslt\">\r\n<head>\r\n<META http-equiv=\"Content-Type\" content=\"text/html\">\r\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n</head>\r\n<body style=\"margin:0px 0px 0px 0px;overflow:auto;background:#FFFFFF;\">\r\n<table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-collapse:collapse;padding:3px 3px 3px 3px\">\r\n<tr style=\"text-align:center;font-weight:bold;background:#9CBCE2\">\r\n<td>" + escapeHtml(displayValue) + "</td>\r\n</tr>\r\n<tr>\r\n<td>\r\n<table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-spacing:0px; padding:3px 3px 3px 3px\">\r\n"
      // Geometry fields are dropped so the shape never appears as text; row shading is counted
      // after this filter.
      val fields = fs.fields.filter(p => p.`type` != FieldType.EsriGeometry.name)
      val fieldsHtml = fields.zipWithIndex.map { case (field, index) =>
        // Date fields are read as epoch milliseconds and printed with Date.toString in the JVM
        // default time zone. A missing date prints as time 0, and this text needs no escaping.
        val value = if (FieldType.EsriDate.name == field.`type`) {
          val time = feature.attributes.get(field.name) match {
            case Some(millis) => millis.asInstanceOf[Long]
            case _ => 0L
          }
          new Date(time).toString
        } else {
          escapeHtml(feature.attributes.get(field.name).map {
            _.toString
          }.getOrElse(""))
        }
        // Even indexes get the light blue background; with fields name, created and count, the
        // first and third rows are shaded and the second is plain.
        if (index % 2 == 0) {
          "<tr bgcolor=\"#D4E4F3\">\r\n<td>" + field.name + "</td>\r\n<td>" + value + "</td>\r\n</tr>\r\n"
        } else {
          "<tr>\r\n<td>" + field.name + "</td>\r\n<td>" + value + "</td>\r\n</tr>\r\n"
        }
      }
      val htmlEnd = "</table>\r\n</td>\r\n</tr>\r\n</table>\r\n</body>\r\n</html>\r\n"
      // Rows are joined with no separator because each row string already ends in CRLF.
      htmlStart + fieldsHtml.mkString("") + htmlEnd
    }
  })

}
