/*
 * Registers the REST routes of a feature service on the base router: the service root, the layer
 * list, single layers, queries, edits, field calculation, SQL validation, single-feature lookup
 * and an HTML popup. Each action reads the request's operation input and turns optional string
 * parameters into Option values through clean and the validator helpers. It then calls the shared
 * query or editor engine with config and the configured data source name, serialises the result
 * with Play JSON and returns it as UTF-8 bytes in an AGSResponse. Routes are added while the
 * router is being constructed, so all of them exist once an instance is built.
 */
package com.esri.bds

import java.util.Date

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.discovery.GISServiceTypes
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.bds.engine.{EditorEngine, QueryEngine}
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.esri.bds.util.LodUtils.toLodInfosJson
import com.esri.bds.util.OptionUtils.OptionUtilsString
import com.esri.bds.util.ValidatorUtils._
import com.esri.client.AGSRequest
import com.esri.client.AGSResponse
import com.esri.rf.HttpException
import play.api.libs.json._

/**
 * Feature Service router
 * @param service ArcGIS service the router is associated with
 * @param config BDS configuration
 */
class BDSFeatureServiceRestRouter(service: Option[Service], config: Config
                                     ) extends BDSRestRouter(service, config) {
  /**
   * Both fields refer to the engine objects themselves rather than new instances, so every route
   * registered below uses the same engines.
   */
  private val queryEngine = QueryEngine
  private val editorEngine = EditorEngine

  // Service root: describes the whole service from layer 0 alone, or returns only the time extent
  // when returnUpdates is set.
  addRoute("", "", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      // The service-level description is always built from layer 0, and that same id labels both
      // the layer resource and the table resource below.
      val layerId = 0
      val metadata = queryEngine.getLayerMetadata(config, dataSourceName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, dataSourceName, layerId)
      val params = agsRequest.getOperationInput
      val bReturnUpdates = params.optBoolean("returnUpdates")
      // When returnUpdates is true the layer description is never built; ReturnUpdates carries no
      // layer id at this level, only the current time extent from the dynamic metadata.
      if (bReturnUpdates) {
        val returnUpdates = ReturnUpdates(None, dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }
      val configuredServiceInfo = getServiceInfo()
      // Point layers get a renderer derived by LayerDrawingInfo.getFeatureRenderer from the
      // configured drawing info; every other geometry type, and a layer with no geometry type,
      // uses config.drawingInfo unchanged.
      val drawingInfoOption = metadata.geometryType match {
        case Some(geometryType) =>
          if (geometryType == EsriGeometryType.esriGeometryPoint)
            LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
          else
            config.drawingInfo
        case None => config.drawingInfo
      }
      // The configured time info is given the live time extent from the dynamic metadata, so the
      // advertised time range follows the data rather than the configuration alone.
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerInfo = queryEngine.getLayerInfos(config, dataSourceName)
      // Service info comes from the configured info plus all layer infos, while the layer and
      // table details are computed separately from the same metadata; either detail may come back
      // as None.
      val serviceInfo = createServiceInfoForFS(configuredServiceInfo, layerInfo, timeInfo, dynamicMetadata.extent)
      val layerDetailsOption = createLayerInfoForFS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      val resourceInfo = ResourceInfo(dynamicMetadata.extent)
      // A resource is only added for a detail that exists; when both exist they share the id "0".
      val layersResource: Array[Resource] = layerDetailsOption match {
        case Some(layerDetails) => Array(LayerDetailsResource(layerId.toString, layerDetails))
        case None => Array.empty
      }
      val tablesResource: Array[Resource] = tableDetailsOption match {
        case Some(tableDetails) => Array(TableDetailsResource(layerId.toString, tableDetails))
        case None => Array.empty
      }
      val serviceLayersResource = ServiceResource("layers", layersResource)
      val serviceTablesResource = ServiceResource("tables", tablesResource)
      // The "layers" and "tables" resources are always included, each with zero or one entry.
      val serviceDefinition = ServiceDefinition("FeatureServer", serviceInfo, resourceInfo,
        Array(serviceLayersResource, serviceTablesResource))
      val response = Json.toJson(serviceDefinition).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Layer list: same preamble as the service root, but returnUpdates here reports layer id 0 and
  // the body is a LayersDefinition.
  addRoute("", "/layers", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      val layerId = 0
      val metadata = queryEngine.getLayerMetadata(config, dataSourceName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, dataSourceName, layerId)
      val params = agsRequest.getOperationInput
      val bReturnUpdates = params.optBoolean("returnUpdates")
      if (bReturnUpdates) {
        val returnUpdates = ReturnUpdates(Option(layerId), dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }
      val configuredServiceInfo = getServiceInfo()
      val drawingInfoOption = metadata.geometryType match {
        case Some(geometryType) =>
          if (geometryType == EsriGeometryType.esriGeometryPoint)
            LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
          else
            config.drawingInfo
        case None => config.drawingInfo
      }
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerDetailsOption = createLayerInfoForFS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      // Each present detail becomes a one-element array and each absent one an empty array; for
      // example a layer with no table details gives layers [details] and tables [].
      val definition = (layerDetailsOption, tableDetailsOption) match {
        case (Some(layerDetails), Some(tableDetails)) =>
          LayersDefinition(Array(layerDetails), Array(tableDetails))
        case (Some(layerDetails), None) =>
          LayersDefinition(Array(layerDetails), Array.empty)
        case (None, Some(tableDetails)) =>
          LayersDefinition(Array.empty, Array(tableDetails))
        case (None, None) =>
          LayersDefinition(Array.empty, Array.empty)
      }
      val response = Json.toJson(definition).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Single layer: the layer id comes from the path, so any id is passed to the engine as
  // requested.
  addRoute("", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val metadata = queryEngine.getLayerMetadata(config, dataSourceName, layerId)
      val dynamicMetadata = queryEngine.getLayerDynamicMetadata(config, dataSourceName, layerId)
      val params = agsRequest.getOperationInput
      val bReturnUpdates = params.optBoolean("returnUpdates")
      if (bReturnUpdates) {
        val returnUpdates = ReturnUpdates(Option(layerId), dynamicMetadata.timeExtent)
        val response = Json.toJson(returnUpdates).toString()
        return AGSResponse.newInstance(response.getBytes("utf-8"), "")
      }
      val configuredServiceInfo = getServiceInfo()
      val drawingInfoOption = metadata.geometryType match {
        case Some(geometryType) =>
          if (geometryType == EsriGeometryType.esriGeometryPoint)
            LayerDrawingInfo.getFeatureRenderer(config.drawingInfo)
          else
            config.drawingInfo
        case None => config.drawingInfo
      }
      val timeInfo = config.timeInfo.withTimeExtent(dynamicMetadata.timeExtent)
      val layerDetailsOption = createLayerInfoForFS(configuredServiceInfo, timeInfo, dynamicMetadata.extent, metadata, drawingInfoOption)
      val tableDetailsOption = createTableInfo(configuredServiceInfo, timeInfo, metadata)
      // Layer details take precedence over table details; when neither exists the body is an empty
      // string rather than a JSON object.
      val response = layerDetailsOption match {
        case Some(layerDetails) => Json.toJson(layerDetails).toString()
        case None => tableDetailsOption match {
          case Some(tableDetails) => Json.toJson(tableDetails).toString()
          case None => ""
        }
      }
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Service-level query: only spatial, time, output and paging parameters are accepted, and
  // results are reported as if they came from layer 0.
  addRoute("query", "", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      // The capability check runs before any parameter is parsed, so a service without Query fails
      // with this message even if the parameters are also invalid.
      if (!hasCapability("Query", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val params = agsRequest.getOperationInput
      val time = Option(params.optString("time")).clean
      // inSR and outSR fall back to SR_WGS84 when absent; geometryType and inSR must be read
      // before geometry because geometry is validated against the type and projected from inSR.
      val inSR = Option(params.optString("inSR")).clean.getSR(SR_WGS84)
      val geometryType = Option(params.optString("geometryType")).clean.validateGeometryType
      val geometry = Option(params.optString("geometry")).clean.validateAndProjectGeometry(geometryType, inSR)
      val spatialRel = Option(params.optString("spatialRel")).clean
      val outSR = Option(params.optString("outSR")).clean.getSR(SR_WGS84)
      // returnGeometry is the only flag read with an explicit default, true; the other flags use
      // optBoolean without one.
      val returnGeometry = Option(params.optBoolean("returnGeometry", true))
      val returnIdsOnly = Option(params.optBoolean("returnIdsOnly"))
      val returnUniqueIdsOnly = Option(params.optBoolean("returnUniqueIdsOnly"))
      val returnCountOnly = Option(params.optBoolean("returnCountOnly"))
      val orderByFields = Option(params.optString("orderByFields")).clean
      // resultRecordCount falls back to config.maxRecordCount when absent, so the request always
      // carries a count.
      val resultRecordCount = Option(Option(params.optString("resultRecordCount")).clean.getInt(config.maxRecordCount))
      val layerDefs = Option(params.optString("layerDefs")).clean
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val geometryPrecision = Option(params.optString("geometryPrecision")).clean
      val maxAllowableOffset = Option(params.optString("maxAllowableOffset")).clean
      val returnZ = Option(params.optBoolean("returnZ"))
      val returnM = Option(params.optBoolean("returnM"))
      // The constructor is positional; matching it with the per-layer query call below, this
      // request leaves layer id, where, objectIds, uniqueIds, distance, units, outFields,
      // returnExtentOnly, outStatistics and groupByFieldsForStatistics empty, and layerDefs fills
      // the slot the per-layer call leaves as None.
      val queryRequest = new QueryRequest(dataSourceName, None, None,
        None, Array.empty, Array.empty, time, geometry, geometryType, inSR, spatialRel,
        None, None, None, outSR, returnGeometry, returnIdsOnly, returnUniqueIdsOnly, returnCountOnly,
        None, orderByFields, resultRecordCount, None, None, layerDefs,
        geometryPrecision, maxAllowableOffset, returnZ, returnM)
      val queryResults = queryEngine.query(config, queryRequest)
      // Layer 0's metadata supplies the object id field name for the wrapped feature set.
      val layerId = 0
      val metadata = queryEngine.getLayerMetadata(config, dataSourceName, layerId)
      // Each result kind is rewrapped with layer id 0; for feature sets returnZ and returnM
      // default to false when unset. A missing result, or any other result type, becomes None.
      val results: Option[ResultSet] = queryResults match {
        case Some(fs: FeatureSet) =>
          Option(LayerFeatureSet(layerId, fs.features, fs.fields, metadata.fields.oidField.map(_.name), JsNull,
            fs.spatialReference, fs.geometryType, returnZ.getOrElse(false), returnM.getOrElse(false)))
        case Some(fsc: FeatureSetCountOnly) => Option(LayerFeatureSetCountOnly(layerId, fsc.count))
        case Some(fsoids: FeatureSetObjectIdsOnly) => Option(LayerFeatureSetObjectIdsOnly(layerId, fsoids.objectIdFieldName,
          fsoids.objectIds, fsoids.exceededTransferLimit))
        case Some(fsuids: FeatureSetUniqueIdsOnly) => Option(LayerFeatureSetUniqueIdsOnly(layerId, fsuids.uniqueIdFieldName,
          fsuids.uniqueIds, fsuids.exceededTransferLimit))
        case _ => None
      }
      // The layers envelope is built by string concatenation around the serialised result, not by
      // Play JSON.
      val response = "{\"layers\":[" + Json.toJson(results).toString() + " ]}"
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Service-level applyEdits: the edits parameter is validated as a set of per-layer edits and
  // handed to the editor engine in one call.
  addRoute("applyEdits", "", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      val params = agsRequest.getOperationInput
      val edits = Option(params.optString("edits")).clean.validateEdits
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val rollbackOnFailure = Option(params.optBoolean("rollbackOnFailure"))
      // All three capabilities are required, whatever kinds of edit the request contains, and
      // these checks only run after the parameters are parsed, so a malformed edits value is
      // reported first.
      if (!hasCapability("Create", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_CREATE_CAPABILITY"))
      if (!hasCapability("Update", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_UPDATE_CAPABILITY"))
      if (!hasCapability("Delete", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_DELETE_CAPABILITY"))
      val results = editorEngine.applyEdits(config, dataSourceName, edits, gdbVersion, rollbackOnFailure)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Level-of-detail info ignores the layer id in the path and always returns config.lodInfos
  // converted by toLodInfosJson.
  addRoute("", "layers/:" + LAYER_ID + "/lod", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val lodInfos = config.lodInfos
      val response = toLodInfosJson(lodInfos)
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Per-layer query: accepts the full parameter set and serialises the engine's result directly,
  // without the layers envelope used by the service-level query.
  addRoute("query", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Query", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      // where is checked by validateSQL before the request is built, so a rejected clause stops
      // the route before the engine is called.
      val where = Option(params.optString("where")).clean.validateSQL
      // objectIds and uniqueIds are turned into arrays by getArray and passed as they are.
      val objectIds = Option(params.optString("objectIds")).clean.getArray()
      val uniqueIds = Option(params.optString("uniqueIds")).clean.getArray()
      val time = Option(params.optString("time")).clean
      val inSR = Option(params.optString("inSR")).clean.getSR(SR_WGS84)
      val geometryType = Option(params.optString("geometryType")).clean.validateGeometryType
      val geometry = Option(params.optString("geometry")).clean.validateAndProjectGeometry(geometryType, inSR)
      val spatialRel = Option(params.optString("spatialRel")).clean
      val distance = Option(params.optString("distance")).clean
      val units = Option(params.optString("units")).clean
      val outFields = Option(params.optString("outFields")).clean
      val outSR = Option(params.optString("outSR")).clean.getSR(SR_WGS84)
      val returnGeometry = Option(params.optBoolean("returnGeometry", true))
      val returnIdsOnly = Option(params.optBoolean("returnIdsOnly"))
      val returnUniqueIdsOnly = Option(params.optBoolean("returnUniqueIdsOnly"))
      val returnCountOnly = Option(params.optBoolean("returnCountOnly"))
      val returnExtentOnly = Option(params.optBoolean("returnExtentOnly"))
      val orderByFields = Option(params.optString("orderByFields")).clean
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
      // lodSR falls back to outSR, which itself falls back to SR_WGS84, so it has to be read after
      // outSR.
      val lodSR = Option(params.optString("lodSR")).clean.getSR(outSR)
      val clusterParameters = Option(params.optString("clusterParameters")).clean
      val returnClusters = Option(params.optBoolean("returnClusters"))
      val queryRequest = new QueryRequest(dataSourceName, Option(layerId), where, None,
        objectIds, uniqueIds, time, geometry, geometryType, inSR, spatialRel,
        distance, units, outFields, outSR, returnGeometry, returnIdsOnly, returnUniqueIdsOnly,
        returnCountOnly, returnExtentOnly, orderByFields, resultRecordCount, outStatistics,
        groupByFieldsForStatistics, None, geometryPrecision, maxAllowableOffset, returnZ, returnM,
        returnDistinctValues, resultOffset, geohash, lod, lodType, lodSR, clusterParameters,
        returnClusters)
      val results = queryEngine.query(config, queryRequest)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Per-layer applyEdits: packs adds, updates and deletes into one ApplyEdit for the path's layer
  // and reuses the multi-layer engine call.
  addRoute("applyEdits", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      val adds = Option(params.optString("adds")).clean.validateFeatures
      val updates = Option(params.optString("updates")).clean.validateFeatures
      val deletes = Option(params.optString("deletes")).clean.getArray()
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val rollbackOnFailure = Option(params.optBoolean("rollbackOnFailure"))
      // deletes is always wrapped in Some, so the ApplyEdit carries the parsed delete list in
      // every case.
      val applyEdit = ApplyEdit(layerId, adds, updates, Option(deletes))
      if (!hasCapability("Create", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_CREATE_CAPABILITY"))
      if (!hasCapability("Update", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_UPDATE_CAPABILITY"))
      if (!hasCapability("Delete", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_DELETE_CAPABILITY"))
      // Same rule as the service-level route: Create, Update and Delete are all checked after
      // parsing, and the engine receives a single-element edit array.
      val applyEditsResults = editorEngine.applyEdits(config, dataSourceName, Option(Array(applyEdit)), gdbVersion, rollbackOnFailure)
      // Only one ApplyEdit was sent, so only the first per-layer result is kept; a None from the
      // engine stays None.
      val results = applyEditsResults.map(_.head)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // addFeatures needs only the Create capability, checked before parsing; features are validated,
  // then added to the path's layer.
  addRoute("addFeatures", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Create", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_CREATE_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      val features = Option(params.optString("features")).clean.validateFeatures
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val rollbackOnFailure = Option(params.optBoolean("rollbackOnFailure"))
      val results = editorEngine.addFeatures(config, dataSourceName, layerId, features, gdbVersion, rollbackOnFailure)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // updateFeatures needs only the Update capability and otherwise mirrors addFeatures.
  addRoute("updateFeatures", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Update", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_UPDATE_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      val features = Option(params.optString("features")).clean.validateFeatures
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val rollbackOnFailure = Option(params.optBoolean("rollbackOnFailure"))
      val results = editorEngine.updateFeatures(config, dataSourceName, layerId, features, gdbVersion, rollbackOnFailure)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // deleteFeatures selects the features to remove with a QueryRequest built from ids, where and a
  // spatial filter, and the editor engine deletes whatever that request matches.
  addRoute("deleteFeatures", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Delete", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_DELETE_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      // QueryRequest fields
      val objectIds = Option(params.optString("objectIds")).clean.getArray()
      val uniqueIds = Option(params.optString("uniqueIds")).clean.getArray()
      val where = Option(params.optString("where")).clean.validateSQL
      val inSR = Option(params.optString("inSR")).clean.getSR(SR_WGS84)
      val geometryType = Option(params.optString("geometryType")).clean.validateGeometryType
      val geometry = Option(params.optString("geometry")).clean.validateAndProjectGeometry(geometryType, inSR)
      val spatialRel = Option(params.optString("spatialRel")).clean
      // end QueryRequest fields
      val gdbVersion = Option(params.optString("gdbVersion")).clean
      val rollbackOnFailure = Option(params.optBoolean("rollbackOnFailure"))
      // Only the first eleven constructor arguments are given, so every output, paging and
      // statistics option keeps the constructor's defaults.
      val queryRequest = new QueryRequest(dataSourceName, Option(layerId), where,
        None, objectIds, uniqueIds, None, geometry, geometryType,
        inSR, spatialRel)
      val results = editorEngine.deleteFeatures(config, queryRequest, gdbVersion, rollbackOnFailure)
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // calculate: sets constant field values on every feature that matches where, by finding their
  // object ids and then sending ordinary updates.
  addRoute("calculate", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Update", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_UPDATE_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      val calcExpression = Option(params.optString("calcExpression")).clean
      val where = Option(params.optString("where")).clean.validateSQL
      // calcExpression [{"field": name, "value": constant}] sets those fields on the features matching where.
      val values = calcExpression.map(Json.parse(_).as[Array[JsObject]].map(e => (e \ "field").as[String] -> (e \ "value"))).getOrElse(Array.empty)
      // The pairs are turned into a plain attribute map through Feature.mapOfAnyFormat, the same
      // form Feature attributes use.
      val attributes = JsObject(values).as[Map[String, Any]](Feature.mapOfAnyFormat)
      // The id lookup uses QueryEngine.MAX_RECORD_COUNT_ALLOWED instead of config.maxRecordCount,
      // so the limit for calculate comes from the engine, not from the service configuration.
      val idsRequest = new QueryRequest(dataSourceName, Option(layerId), where, returnIdsOnly = Option(true),
        resultRecordCount = Option(QueryEngine.MAX_RECORD_COUNT_ALLOWED))
      // Only an ids-only result with at least one attribute yields features: each gets the
      // attributes plus its object id under the returned field name, so ids 4 and 9 give two
      // features. Any other case sends an empty array.
      val features = queryEngine.query(config, idsRequest) match {
        case Some(ids: FeatureSetObjectIdsOnly) if attributes.nonEmpty =>
          ids.objectIds.map(oid => Feature(attributes + (ids.objectIdFieldName -> oid), None))
        case _ => Array.empty[Feature]
      }
      // gdbVersion and rollbackOnFailure are passed as None, so calculate always uses the engine's
      // defaults for them.
      val results = editorEngine.updateFeatures(config, dataSourceName, layerId, Option(features), None, None)
      // The count is the number of update results marked successful, or 0 when the engine returns
      // None; "success" in the response is true whenever the route gets this far.
      val updated = results.map(_.updateResults.count(_.success)).getOrElse(0)
      val response = Json.obj("success" -> true, "updatedFeatureCount" -> updated).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // validateSQL reports validity in the response body instead of failing: any Throwable from
  // validateSQL becomes an invalid result with code 3002 and the throwable's message, otherwise
  // ValidateSQLResult() with its defaults is returned.
  addRoute("validateSQL", "layers/:" + LAYER_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val params = agsRequest.getOperationInput
      val sql = Option(params.optString("sql")).clean
      val sqlType = Option(params.optString("sqlType")).clean
      val result = try {
        sql.validateSQL
        ValidateSQLResult()
      } catch {
        case t: Throwable => ValidateSQLResult(false,
          Option(Array[ValidateSQLError](ValidateSQLError(3002, t.getMessage))))
      }
      val response = Json.toJson(result).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // Single feature: looks up the path's feature id as an object id with all fields and geometry,
  // and returns the first feature found.
  addRoute("", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Query", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val featureId = pathParams.getString(FEATURE_ID)
      val queryRequest = new QueryRequest(dataSourceName, Option(layerId),
        objectIds = Array(featureId), outFields = Option("*"), returnGeometry = Option(true))
      val queryResults = queryEngine.query(config, queryRequest)
      // An empty feature set and any non-feature-set result both give HTTP 400 with the not-found
      // message.
      val results = queryResults match {
        case Some(fs: FeatureSet) =>
          if (fs.features.nonEmpty)
            FeatureDescription(Option(fs.features(0)))
          else
            throw new HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
        case _ => throw new HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
      }
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }
  })

  // HTML popup: runs the same lookup as the single-feature route, but returns an HTML table of the
  // feature's attributes as the content instead of the feature itself.
  addRoute("", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID + "/htmlPopup", new BDSAction {
    override def handleRequest(serviceName: String, pathParams: PathParams, agsRequest: AGSRequest, context: RequestContext): AGSResponse = {
      if (!hasCapability("Query", GISServiceTypes.FeatureServer.toString))
        throw new HttpException(Messages.getString("BDS_NO_QUERY_CAPABILITY"))
      val dataSourceName = config.dataSourceName
      val layerId = pathParams.getInteger(LAYER_ID)
      val featureId = pathParams.getString(FEATURE_ID)
      val queryRequest = new QueryRequest(dataSourceName, Option(layerId),
        objectIds = Array(featureId), outFields = Option("*"), returnGeometry = Option(true))
      val queryResults = queryEngine.query(config, queryRequest)
      val results = queryResults match {
        case Some(fs: FeatureSet) =>
          if (fs.features.nonEmpty) {
            val htmlContent = getHTMLPopupContents(fs)
            // feature is left as None here; the popup type string and the HTML text are the only
            // content.
            FeatureDescription(feature = None,
              htmlPopupType = Option("esriServerHTMLPopupTypeAsHTMLText"), content = Option(htmlContent))
          } else
            throw new HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
        case _ => throw new HttpException(400, Messages.getString("BDS_FEATURE_NOT_FOUND"))
      }
      val response = Json.toJson(results).toString()
      AGSResponse.newInstance(response.getBytes("utf-8"), "")
    }

    // Escapes text so that attribute values are rendered as plain text in the popup
    private def escapeHtml(text: String): String =
      // "&" must be replaced first, or the ampersands produced by the later replacements would be
      // escaped again; "<a & b>" becomes "&lt;a &amp; b&gt;".
      text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    // Expects fs.features to be non-empty, as both callers check, and reads only the first
    // feature; the output is a header row holding the display field's value followed by one row
    // per field.
    private def getHTMLPopupContents(fs: FeatureSet): String = {
      val feature = fs.features(0)
      // When the display field has no value the header cell is empty.
      val displayValue = feature.attributes.get(fs.displayFieldName).map(_.toString).getOrElse("")
      val htmlStart =
        "<html xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:msxsl=\"urn:schemas-microsoft-com:xslt\">\r\n" +
        "<head>\r\n" +
        "<META http-equiv=\"Content-Type\" content=\"text/html\">\r\n" +
        "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n" +
        "</head>\r\n" +
        "<body style=\"margin:0px 0px 0px 0px;overflow:auto;background:#FFFFFF;\">\r\n" +
        "<table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-collapse:collapse;padding:3px 3px 3px 3px\">\r\n" +
        "<tr style=\"text-align:center;font-weight:bold;background:#9CBCE2\">\r\n" +
        "<td>" + escapeHtml(displayValue) + "</td>\r\n" +
        "</tr>\r\n" +
        "<tr>\r\n" +
        "<td>\r\n" +
        "<table style=\"font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-spacing:0px; padding:3px 3px 3px 3px\">\r\n"
      // Geometry fields are dropped, so only attribute fields become rows.
      val fields = fs.fields.filter(_.`type` != FieldType.EsriGeometry.name)
      val fieldsHtml = fields.zipWithIndex.map(entry => {
        val (field, index) = entry
        // The case compares against the field's own type, so the date branch runs only when that
        // type equals the date type name; date values are read as epoch milliseconds, a missing
        // value becomes 0L, and Date.toString formats in the JVM's default time zone.
        val value = FieldType.EsriDate.name match {
          case field.`type` =>
            val time = feature.attributes.get(field.name).map(_.asInstanceOf[Long]).getOrElse(0L)
            val date = new Date(time)
            date.toString
          case _ =>
            feature.attributes.get(field.name).map(_.toString).getOrElse("")
        }
        // Rows at even indices get the shaded background, so the first field row is always shaded
        // and the shading alternates from there.
        index % 2 match {
          case 0 =>
            "<tr bgcolor=\"#D4E4F3\">\r\n" +
            "<td>" + escapeHtml(field.name) + "</td>\r\n" +
            "<td>" + escapeHtml(value) + "</td>\r\n" +
            "</tr>\r\n"
          case _ =>
            "<tr>\r\n" +
            "<td>" + escapeHtml(field.name) + "</td>\r\n" +
            "<td>" + escapeHtml(value) + "</td>\r\n" +
            "</tr>\r\n"
        }
      })
      val htmlEnd =
        "</table>\r\n" +
        "</td>\r\n" +
        "</tr>\r\n" +
        "</table>\r\n" +
        "</body>\r\n" +
        "</html>\r\n"
      // The rows are joined with no separator, since each row already ends with a line break.
      htmlStart + fieldsHtml.mkString("") + htmlEnd
    }
  })

}
