/*
 * Serves requests for one service by choosing a REST router for each request and passing the
 * request to it. Construction splits the folder and service name, builds the fully qualified name
 * that all log entries use, and loads the map and feature configs from the site config store once.
 * For each request, getRestRouter first tries a router class named in the config's "router"
 * property and otherwise builds a feature or map router. Failures are logged under the fully
 * qualified name and reach callers as HttpException.
 */
package com.esri.bds

import com.esri.arcgis.discovery.GISServiceTypes._
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.arcgis.discovery.logging.{LoggerFactory, Level}
import com.esri.arcgis.discovery.statistics.StatLogCode
import com.esri.arcgis.discovery.util.{ServiceNameBuilder, PathFinder}
import com.esri.client._
import com.esri.rf.HttpException

class BDSService(serviceNameAndFolder: String, serviceType: String) extends AGSService {

  private val split = serviceNameAndFolder.split("/")

  /**
   * "f/s" gives ("f", "s") and "s" gives ("", "s"); in "a/b/c" the third part is dropped.
   */
  private val folderAndServiceName = if (split.length == 1) ("", split(0)) else (split(0), split(1))

  private val (folderName, serviceName) = folderAndServiceName

  private val fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType)

  /**
   * Both lookups run once, at construction, and any lookup failure is logged and stored as None.
   */
  private val mapServiceConfig = getServiceFromConfigStore(MapServer.name)

  private val featureServiceConfig = getServiceFromConfigStore(FeatureServer.name)

  override def handleRequest(request: AGSRequest): AGSResponse = {
    try {
      val extension = request.getExtensionName
      val restRouter = getRestRouter(extension)
      restRouter.handle(serviceName, request)
    } catch {
      // An HttpException is rethrown unchanged, while anything else is wrapped in one below, so
      // callers only ever see HttpException.
      case e: HttpException =>
        val logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir, PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir)
        logger.log(Level.SEVERE, StatLogCode.FAILED, e)
        throw e
      case e: Throwable =>
        val logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir, PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir)
        logger.log(Level.SEVERE, StatLogCode.FAILED, e)
        throw new HttpException(e.getMessage, e)
    }
  }

  override def getSchema(schemaRequest: AGSSchemaRequest): AGSSchemaResponse = {
    null
  }

  private def getServiceFromConfigStore(serviceTypeStr: String): Option[Service] = {
    try {
      Option(SiteManager.getInstance.getConfigStore.getService(folderName, serviceName, serviceTypeStr))
    } catch {
      case e: Throwable =>
        val logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir, PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir)
        logger.log(Level.SEVERE, StatLogCode.FAILED, e)
        None
    }
  }

  private def getRestRouter(extension: String): RestRouter = {
    // Example: serviceType "MapServer" with extension "FeatureServer" picks the feature router.
    // Any other serviceType throws MatchError, which handleRequest logs and wraps.
    val useFeature = (serviceType, extension) match {
      case ("FeatureServer", _) ⇒ true
      case ("MapServer", "FeatureServer") ⇒ true
      case ("MapServer", _) ⇒ false
    }
    if (useFeature) {
      // Falls back to the map config when the feature lookup gave None.
      val service = featureServiceConfig.orElse(mapServiceConfig)
      val config = Config.fromService(service)
      getRestRouterProxy(service, config).getOrElse(new BDSFeatureServiceRestRouter(service, config))
    } else {
      val config = Config.fromService(mapServiceConfig)
      getRestRouterProxy(mapServiceConfig, config).getOrElse(new BDSMapServiceRestRouter(mapServiceConfig, config))
    }
  }

  private def getRestRouterProxy(service: Option[Service], config: Config): Option[RestRouter] = {
    val properties = config.adminLayerInfoProperties
    // The property names a class that is loaded by reflection. If the class is missing, is not a
    // RestRouter, or cannot be built, the result is None and the built-in router is used.
    properties.get("router").flatMap { proxyClassName ⇒
      try {
        val clazz = Class.forName(proxyClassName)
        // check if class is rest router
        if (classOf[RestRouter].isAssignableFrom(clazz)) {
          // The class's first declared constructor must accept (Option[Service], Config).
          val restRouter = clazz.getDeclaredConstructors()(0).newInstance(service, config).asInstanceOf[RestRouter]
          Option(restRouter)
        } else {
          None
        }
      } catch {
        case _: Throwable ⇒ None
      }
    }
  }

}
