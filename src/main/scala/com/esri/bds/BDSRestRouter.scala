/*
 * Routes REST requests for a service and builds the service, layer and table descriptions that the
 * routes return. Subclasses register routes with addRoute, and handle later finds a route whose
 * operation and path pattern fit the request. handle then pulls the ":name" path segments into
 * PathParams and passes them to the route's BDSAction, turning failures into HttpException. The
 * routes set is shared mutable state that must be filled before requests arrive. The create*
 * helpers merge an optional configured ServiceInfo with runtime layer lists, time info, extent and
 * metadata.
 */
package com.esri.bds

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.discovery.admin.services.{Extension, Service}
import com.esri.bds.model._
import com.esri.client.{AGSRequest, AGSResponse}
import com.esri.rf.HttpException
import org.elasticsearch.client.transport.NoNodeAvailableException
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * service may be None; the service-based helpers then fall back to empty properties, no
 * capabilities, no ServiceInfo and default-built descriptions.
 */
abstract class BDSRestRouter(service: Option[Service], config: Config) extends RestRouter {

  /**
   * Names of path placeholders: a route path writes them with a leading colon (for example
   * ":layerId"), and actions read them back from PathParams by these bare names.
   */
  protected val LAYER_ID = "layerId"
  protected val FEATURE_ID = "featureId"
  protected val JOB_ID = "jobId"
  protected val ATTACHMENT_ID = "attachmentId"
  protected val REPLICA_ID = "replicaID"
  
  /**
   * A hash-based set, so iteration order is not registration order. Re-adding an equal RouteEntry
   * does not create a second entry.
   */
  protected val routes = mutable.Set.empty[RouteEntry]

  /**
   * lookupRouteFor and pathParamsFor run outside the try, so the unsupported-operation
   * HttpException reaches the caller as is. RequestContext construction and the action are inside
   * the try, so their errors are translated.
   */
  override def handle(serviceName: String, request: AGSRequest): AGSResponse = {
    val route = lookupRouteFor(request)
    val pathParams = pathParamsFor(request, route)
    try {
      val context = new RequestContext(request)
      route.getAction.handleRequest(serviceName, pathParams, request, context)
    } catch {
      // An Elasticsearch client that reaches no node becomes an HttpException with the localized
      // connect-failed message, and the original stays as the cause.
      case t: NoNodeAvailableException =>
        throw new HttpException(Messages.getString("BDS_CONNECT_FAILED"), t)
      // Rethrown unchanged so an HttpException raised deliberately by an action keeps its own
      // message instead of being wrapped again.
      case t: HttpException =>
        throw t
      // Any other failure is wrapped with its own message; that message may be null, for example
      // for a bare NullPointerException.
      case t: Throwable =>
        throw new HttpException(t.getMessage, t)
    }
  }

  // Route segments starting with ":" are placeholders; their values are taken from the request path
  protected def pathParamsFor(request: AGSRequest, route: RouteEntry): PathParams = {
    val pathParams = mutable.Map.empty[String, String]
    val routePathParts: Array[String] = pathParts(route.getPath)
    val requestPathParts: Array[String] = pathParts(request.getResourceName)
    // Segment counts must agree or the map stays empty; a route found by lookupRouteFor has
    // already passed this check in matchPath.
    if (routePathParts.length == requestPathParts.length) {
      for (i <- routePathParts.indices) {
        // A placeholder segment that literally equals the request segment is skipped. Example:
        // route "layers/:layerId/query" with request "/layers/7/query" yields Map("layerId" ->
        // "7"). If a name repeats in a pattern, the later segment's value wins.
        if (!routePathParts(i).equalsIgnoreCase(requestPathParts(i)) && routePathParts(i).startsWith(":")) {
          pathParams.put(routePathParts(i).substring(1), requestPathParts(i))
        }
      }
    }
    PathParams(pathParams.toMap)
  }

  /**
   * Operation and resource name are both checked through RouteEntry.matches. If several routes
   * fit, the one returned depends on set iteration order, because find stops at the first hit.
   */
  protected def lookupRouteFor(request: AGSRequest): RouteEntry = {
    routes.find(_.matches(request.getOperationName, request.getResourceName)).getOrElse(
      throw new HttpException(Messages.getString("BDS_UNSUPPORTED_OPERATION", request.getResourceName, request.getOperationName))
    )
  }

  /**
   * Routes are kept only in memory, so a subclass must call this, typically while it is being
   * built, before handle sees a request.
   */
  protected def addRoute(operation: String, path: String, bdsAction: BDSAction): Unit = {
    routes.add(RouteEntry(operation, path, bdsAction))
  }

  /**
   * Drops a single leading slash, and split discards trailing empty segments: "/a/b/" gives
   * Array("a", "b"), while "a//b" keeps an empty middle segment.
   */
  protected def pathParts(path: String): Array[String] = if (path.startsWith("/")) path.substring(1).split("/") else path.split("/")

  /**
   * Copies the service's Java property map into an immutable Scala map, so later changes on either
   * side are not shared.
   */
  protected def getServiceProperties(): Map[String, String] = service match {
    case Some(serviceObj) => mapAsScalaMap(serviceObj.getServiceProperties).toMap
    case None => Map.empty
  }

  /**
   * If the service itself is of the asked type, its own capabilities are used; otherwise the
   * extension registered under that type name supplies them. The raw comma-split parts keep their
   * surrounding spaces.
   */
  protected def getServiceCapabilities(serviceType: String): Array[String] = service match {
    case Some(serviceObj) =>
      if (serviceObj.getType == serviceType)
        serviceObj.getCapabilities.split(",")
      else {
        val extension: Extension = serviceObj.getExtension(serviceType)
        if (extension != null) extension.getCapabilities.split(",") else Array.empty
      }
    case None => Array.empty
  }

  /**
   * The comparison ignores case and surrounding spaces: capabilities "Query, Create" make
   * hasCapability("create", …) true.
   */
  protected def hasCapability(capability: String, serviceType: String): Boolean = {
    val capabilities = getServiceCapabilities(serviceType).map(_.trim.toLowerCase)
    capabilities.contains(capability.toLowerCase)
  }

  /**
   * Parses the service's JSON properties with the implicit Play Reads for ServiceInfo; as throws
   * JsResultException when the JSON does not fit, rather than returning None.
   */
  protected def getServiceInfo(): Option[ServiceInfo] = service match {
    case Some(serviceObj) =>
      val json = serviceObj.getJsonProperties.toString
      Option(Json.parse(json).as[ServiceInfo])
    case None => None
  }

  protected def createServiceInfoForMS(configuredServiceInfo: Option[ServiceInfo],
                                       layerInfo: Array[FeatureLayerInfo],
                                       timeInfo: TimeInfo,
                                       extent: Extent): ServiceInfo = configuredServiceInfo match {
    // Case order matters: a configured info that has both layers and tables takes this branch, so
    // every input is emitted as a layer.
    case Some(info: MapServiceInfo) if info.required.layers.headOption.isDefined =>
      // Each input layer is reduced to id and name only, whatever fields FeatureLayerInfo carries.
      val mapLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        MapLayerInfo(layer.id, layer.name)
      }
      // Keeps the configured version, spatial reference, scales, record limit and image size
      // limits, and drops configured tables. The given extent serves as both full and initial
      // extent.
      MapServiceInfo(
        MapServiceInfoRequired(
          mapLayerInfo,
          Option(timeInfo),
          info.required.currentVersion,
          Array.empty[Table],
          info.required.spatialReference,
          extent,
          extent,
          info.required.minScale,
          info.required.maxScale,
          info.required.maxRecordCount,
          info.required.maxImageHeight,
          info.required.maxImageWidth
        ),
        info.optional.cloneWithoutAdminInfo
      )
    // Reached only when the configured map info has tables but no layers; the same inputs are then
    // emitted as tables and the layer list stays empty.
    case Some(info: MapServiceInfo) if info.required.tables.headOption.isDefined =>
      val tableInfo: Array[Table] = layerInfo map { layer =>
        TableInfo(layer.id, layer.name)
      }
      MapServiceInfo(
        MapServiceInfoRequired(
          Array.empty[LayerInfo],
          Option(timeInfo),
          info.required.currentVersion,
          tableInfo,
          info.required.spatialReference,
          extent,
          extent,
          info.required.minScale,
          info.required.maxScale,
          info.required.maxRecordCount,
          info.required.maxImageHeight,
          info.required.maxImageWidth
        ),
        info.optional.cloneWithoutAdminInfo
      )
    // A configured info that is not a MapServiceInfo, or that has neither layers nor tables, gets
    // the same default-valued result as None; none of its settings carry over.
    case Some(info) =>
      val mapLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        MapLayerInfo(layer.id, layer.name)
      }
      MapServiceInfo(
        MapServiceInfoRequired(
          layers = mapLayerInfo,
          timeInfo = Option(timeInfo),
          fullExtent = extent,
          initialExtent = extent
        ),
        MapServiceInfoOptional()
      )
    case None =>
      val mapLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        MapLayerInfo(layer.id, layer.name)
      }
      MapServiceInfo(
        MapServiceInfoRequired(
          layers = mapLayerInfo,
          timeInfo = Option(timeInfo),
          fullExtent = extent,
          initialExtent = extent
        ),
        MapServiceInfoOptional()
      )
  }

  protected def createServiceInfoForFS(configuredServiceInfo: Option[ServiceInfo],
                                       layerInfo: Array[FeatureLayerInfo],
                                       timeInfo: TimeInfo,
                                       extent: Extent): ServiceInfo = configuredServiceInfo match {
    // Like the map version, a configured FeatureServiceInfo with layers wins over its tables, and
    // its optional part is kept through cloneWithoutAdminInfo.
    case Some(info: FeatureServiceInfo) if info.required.layers.headOption.isDefined =>
      val featureLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        FeatureLayerInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          featureLayerInfo,
          info.required.currentVersion,
          info.required.maxRecordCount,
          Array.empty[Table],
          info.required.spatialReference,
          extent,
          extent
        ),
        info.optional.cloneWithoutAdminInfo
      )
    case Some(info: FeatureServiceInfo) if info.required.tables.headOption.isDefined =>
      val tableInfo: Array[Table] = layerInfo map { layer =>
        TableInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          Array.empty[LayerInfo],
          info.required.currentVersion,
          info.required.maxRecordCount,
          tableInfo,
          info.required.spatialReference,
          extent,
          extent
        ),
        info.optional.cloneWithoutAdminInfo
      )
    // A configured MapServiceInfo is converted: shared required settings carry over, but the
    // optional part is reset to defaults because the map-side optional type is not reused.
    case Some(info: MapServiceInfo) if info.required.layers.headOption.isDefined =>
      val featureLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        FeatureLayerInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          featureLayerInfo,
          info.required.currentVersion,
          info.required.maxRecordCount,
          Array.empty[Table],
          info.required.spatialReference,
          extent,
          extent
        ),
        FeatureServiceInfoOptional()
      )
    case Some(info: MapServiceInfo) if info.required.tables.headOption.isDefined =>
      val tableInfo: Array[Table] = layerInfo map { layer =>
        TableInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          Array.empty[LayerInfo],
          info.required.currentVersion,
          info.required.maxRecordCount,
          tableInfo,
          info.required.spatialReference,
          extent,
          extent
        ),
        FeatureServiceInfoOptional()
      )
    // Any other configured type, or a feature or map info with neither layers nor tables, falls
    // back to defaults; tables are set empty explicitly.
    case Some(info) =>
      val featureLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        FeatureLayerInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          layers = featureLayerInfo,
          tables = Array.empty[Table],
          fullExtent = extent,
          initialExtent = extent
        ),
        FeatureServiceInfoOptional()
      )
    case None =>
      val featureLayerInfo: Array[LayerInfo] = layerInfo map { layer =>
        FeatureLayerInfo(layer.id, layer.name)
      }
      FeatureServiceInfo(
        FeatureServiceInfoRequired(
          layers = featureLayerInfo,
          tables = Array.empty[Table],
          fullExtent = extent,
          initialExtent = extent
        ),
        FeatureServiceInfoOptional()
      )
  }

  /**
   * Only the first configured layer acts as template, and it must be MapLayerDetails or the result
   * is None. The template supplies id, datasource, type-id field, capabilities, version and
   * limits. The metadata supplies name, fields and key fields, with an empty display field and
   * unknown geometry type when absent.
   */
  protected def createLayerInfoForMS(configuredServiceInfo: Option[ServiceInfo],
                                     timeInfo: TimeInfo,
                                     extent: Extent,
                                     metadata: LayerMetadata,
                                     drawingInfoOption: Option[JsValue]): Option[LayerInfo] = configuredServiceInfo match {
    case Some(info: MapServiceInfo) if info.required.layers.headOption.isDefined =>
      info.required.layers.headOption match {
        case Some(details: MapLayerDetails) =>
          Option(MapLayerDetails(
            MapLayerDetailsRequired(
              details.required.id,
              metadata.name,
              metadata.fields.fields,
              details.required.datasource,
              timeInfo,
              metadata.fields.oidField.map(_.name),
              metadata.fields.globalIdField.map(_.name),
              metadata.fields.uniqueIdField.map(f => UniqueIdFieldInfo(Option(f.name))),
              metadata.fields.displayField.map(_.name).getOrElse(""),
              extent,
              metadata.geometryType.getOrElse(EsriGeometryType.esriGeometryUnknown),
              details.required.typeIdField,
              details.required.capabilities,
              details.required.currentVersion,
              details.required.maxRecordCount,
              details.required.minScale,
              details.required.maxScale,
              drawingInfoOption
            ),
            details.optional.cloneWithoutAdminInfo,
            details.capabilities
          ))
        case _ =>
          None
      }
    case _ =>
      None
  }

  /**
   * Geometry-typed fields are removed from the field list, matched on type name ignoring case,
   * unlike the map-service variant, which keeps them.
   */
  protected def createLayerInfoForFS(configuredServiceInfo: Option[ServiceInfo],
                                     timeInfo: TimeInfo,
                                     extent: Extent,
                                     metadata: LayerMetadata,
                                     drawingInfoOption: Option[JsValue]): Option[LayerInfo] = configuredServiceInfo match {
    // A FeatureLayerDetails template passes its type-id field through as is and keeps its optional
    // part and capabilities.
    case Some(info: FeatureServiceInfo) if info.required.layers.headOption.isDefined =>
      info.required.layers.headOption match {
        case Some(details: FeatureLayerDetails) =>
          Option(FeatureLayerDetails(
            FeatureLayerDetailsRequired(
              details.required.id,
              metadata.name,
              metadata.fields.fields filterNot { field =>
                "esriFieldTypeGeometry".equalsIgnoreCase(field.`type`)
              },
              details.required.datasource,
              timeInfo,
              metadata.fields.oidField.map(_.name),
              metadata.fields.globalIdField.map(_.name),
              metadata.fields.uniqueIdField.map(f => UniqueIdFieldInfo(Option(f.name))),
              metadata.fields.displayField.map(_.name).getOrElse(""),
              extent,
              metadata.geometryType.getOrElse(EsriGeometryType.esriGeometryUnknown),
              details.required.typeIdField,
              details.required.capabilities,
              details.required.currentVersion,
              details.required.maxRecordCount,
              details.required.minScale,
              details.required.maxScale,
              drawingInfoOption
            ),
            details.optional.cloneWithoutAdminInfo,
            details.capabilities
          ))
        case _ =>
          None
      }
    // A map-layer template is converted: its optional type-id field becomes "" when absent. The
    // optional part and capabilities are defaults because the map-side values have another type.
    case Some(info: MapServiceInfo) if info.required.layers.headOption.isDefined =>
      info.required.layers.headOption match {
        case Some(details: MapLayerDetails) =>
          Option(FeatureLayerDetails(
            FeatureLayerDetailsRequired(
              details.required.id,
              metadata.name,
              metadata.fields.fields filterNot { field =>
                "esriFieldTypeGeometry".equalsIgnoreCase(field.`type`)
              },
              details.required.datasource,
              timeInfo,
              metadata.fields.oidField.map(_.name),
              metadata.fields.globalIdField.map(_.name),
              metadata.fields.uniqueIdField.map(f => UniqueIdFieldInfo(Option(f.name))),
              metadata.fields.displayField.map(_.name).getOrElse(""),
              extent,
              metadata.geometryType.getOrElse(EsriGeometryType.esriGeometryUnknown),
              details.required.typeIdField.getOrElse(""),
              details.required.capabilities,
              details.required.currentVersion,
              details.required.maxRecordCount,
              details.required.minScale,
              details.required.maxScale,
              drawingInfoOption
            ),
            FeatureLayerDetailsOptional(),
            FeatureLayerDetailsCapabilities()
          ))
        case _ =>
          None
      }
    case _ =>
      None
  }

  /**
   * Builds a table from the first configured table of either service kind, which must be
   * TableDetails or the result is None. Unlike layers, it carries no extent, geometry type or
   * drawing info, and keeps all metadata fields.
   */
  protected def createTableInfo(configuredServiceInfo: Option[ServiceInfo],
                                timeInfo: TimeInfo,
                                metadata: LayerMetadata): Option[Table] = configuredServiceInfo match {
    case Some(info: FeatureServiceInfo) if info.required.tables.headOption.isDefined =>
      info.required.tables.headOption match {
        case Some(details: TableDetails) =>
          Option(TableDetails(
            TableDetailsRequired(
              details.required.id,
              metadata.name,
              metadata.fields.fields,
              details.required.datasource,
              timeInfo,
              metadata.fields.oidField.map(_.name),
              metadata.fields.globalIdField.map(_.name),
              metadata.fields.uniqueIdField.map(f => UniqueIdFieldInfo(Option(f.name))),
              metadata.fields.displayField.map(_.name).getOrElse(""),
              details.required.typeIdField,
              details.required.capabilities,
              details.required.currentVersion,
              details.required.maxRecordCount
            ),
            details.optional.cloneWithoutAdminInfo,
            details.capabilities
          ))
        case _ =>
          None
      }
    case Some(info: MapServiceInfo) if info.required.tables.headOption.isDefined =>
      info.required.tables.headOption match {
        case Some(details: TableDetails) =>
          Option(TableDetails(
            TableDetailsRequired(
              details.required.id,
              metadata.name,
              metadata.fields.fields,
              details.required.datasource,
              timeInfo,
              metadata.fields.oidField.map(_.name),
              metadata.fields.globalIdField.map(_.name),
              metadata.fields.uniqueIdField.map(f => UniqueIdFieldInfo(Option(f.name))),
              metadata.fields.displayField.map(_.name).getOrElse(""),
              details.required.typeIdField,
              details.required.capabilities,
              details.required.currentVersion,
              details.required.maxRecordCount
            ),
            details.optional.cloneWithoutAdminInfo,
            details.capabilities
          ))
        case _ =>
          None
      }
    case _ =>
      None
  }

  /**
   * An operation of "*" accepts any operation; otherwise the operation name must match exactly,
   * case included. Path segments are compared ignoring case.
   */
  protected case class RouteEntry(operation: String, path: String, action: BDSAction) {
    def getAction: BDSAction = action

    def getPath: String = path

    def matches(operationToMatch: String, pathToMatch: String): Boolean = {
      (operation == "*" || operationToMatch == operation) && matchPath(pathToMatch)
    }

    /**
     * Stops at the first mismatching segment. Pattern "layers/:layerId" matches "/Layers/12" but
     * not "layers/12/query", since the counts differ. An empty resource name splits to one empty
     * segment, so it matches only a one-segment pattern that is empty or a placeholder.
     */
    private def matchPath(pathToCheck: String): Boolean = {
      val expectedPathParts: Array[String] = pathParts(path)
      val actualPathParts: Array[String] = pathParts(pathToCheck)
      if (expectedPathParts.length != actualPathParts.length) {
        false
      } else {
        var matches: Boolean = true
        var i: Int = 0
        while (matches && i < expectedPathParts.length) {
          matches = expectedPathParts(i).equalsIgnoreCase(actualPathParts(i)) || expectedPathParts(i).startsWith(":")
          i += 1
        }
        matches
      }
    }
  }

  /**
   * Implemented by each route's handler; handle gives it the already-extracted path parameters and
   * a fresh RequestContext for every request.
   */
  protected trait BDSAction {
    def handleRequest(serviceName: String, pathParams: PathParams, request: AGSRequest, context: RequestContext): AGSResponse
  }

  /**
   * getInteger returns -1 for a missing key but throws NumberFormatException for a non-numeric
   * value, which handle turns into an HttpException. getString returns null when the key is
   * absent.
   */
  protected case class PathParams(params: Map[String, String]) {
    def getInteger(key: String): Int = params.get(key).map(_.toInt).getOrElse(-1)

    def getString(key: String): String = params.get(key).orNull
  }
}
