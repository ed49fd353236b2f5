/*
 * Turns a service's stored JSON description into a Config that names the data source, layer,
 * fields, geometry and query limits for one layer or table. The path runs from fromService, which
 * parses the JSON into a ServiceInfo, to fromServiceInfo. That method handles feature and map
 * services alike: it takes the first layer when one is present, and otherwise the first table. It
 * pulls the data store path and admin details through the private helpers. Each missing piece
 * raises an HttpException with a localized message, and the Config's with methods return altered
 * copies for later tuning.
 */
package com.esri.bds

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.bds.engine.QueryEngine
import com.esri.bds.model._
import com.esri.rf.HttpException
import play.api.libs.json.{JsValue, Json}

/**
 * BDS configuration
 */
case class Config(
                   dataStorePath: String,
                   dataSourceName: String,
                   dataSourceLayerName: String,
                   layerId: Int,
                   adminLodInfos: Array[AdminLodInfo],
                   lodInfos: Array[LodInfo],
                   fields: Array[Field],
                   geometryType: EsriGeometryType,
                   displayField: String,
                   objectIdField: Option[String],
                   globalIdField: Option[String],
                   uniqueIdField: Option[String],
                   timeInfo: TimeInfo,
                   geometryField: String,
                   drawingInfo: Option[JsValue],
                   maxRecordCount: Int,
                   definitionExpression: Option[String] = None, adminLayerInfoProperties: Map[String, String] = Map.empty) {

  /**
   * Like the other with methods, this uses the case-class copy, so the receiver is left unchanged;
   * the array is stored by reference, not duplicated.
   */
  def withFields(fields: Array[Field]): Config = copy(fields = fields)

  def withGeometryType(geometryType: EsriGeometryType): Config = copy(geometryType = geometryType)

  def withMaxRecordCount(maxRecordCount: Int): Config = copy(maxRecordCount = maxRecordCount)

  def withDefinitionExpression(definitionExpression: Option[String]): Config = copy(definitionExpression = definitionExpression)

  def withDataStorePath(dataStorePath: String): Config = copy(dataStorePath = dataStorePath)
}

object Config {

  /**
   * A None service is rejected at once; otherwise the service name and its JSON properties are
   * handed to fromServiceInfo.
   */
  def fromService(service: Option[Service]): Config = {
    service match {
      case Some(serviceObj) =>
        // parse service info json to get typed service info object
        val serviceName = serviceObj.getName
        val json = serviceObj.getJsonProperties.toString
        // Play JSON throws if the text is malformed or does not match the ServiceInfo reader, so
        // such failures surface as JSON exceptions rather than HttpException.
        val serviceInfo = Json.parse(json).as[ServiceInfo]

        fromServiceInfo(serviceName, serviceInfo)
      case _ =>
        throw new HttpException(Messages.getString("BDS_CONFIG_INVALID"))
    }
  }

  /**
   * Only FeatureServiceInfo and MapServiceInfo are accepted, and both branches build the Config
   * the same way; any other ServiceInfo subtype is reported as an invalid configuration.
   */
  def fromServiceInfo(serviceName: String, serviceInfo: ServiceInfo): Config = {

    serviceInfo match {
      case featureServiceInfo: FeatureServiceInfo =>

        // The data store path is resolved before the layer or table is inspected, so a service
        // without admin service info fails here even if its layers are valid.
        val dataStorePath = getDataStorePath(serviceName, featureServiceInfo.optional.adminServiceInfo)

        (featureServiceInfo.required.layers.headOption, featureServiceInfo.required.tables.headOption) match {
          // Only the head of the layer list is used, and only when it is FeatureLayerDetails; any
          // later layers are ignored, and a non-matching head falls through to the table case.
          case (Some(details: FeatureLayerDetails), _) =>
            val fields = details.required.fields
            val geometryType = details.required.geometryType
            val layerId = details.required.id
            val displayField = details.required.displayField
            val objectIdField = details.required.objectIdField
            val globalIdField = details.required.globalIdField
            // Yields None both when no unique id field is declared and when one is declared
            // without a name.
            val uniqueIdField = details.required.uniqueIdField.flatMap(_.name)
            val timeInfo = details.required.timeInfo
            // A zero or negative limit means unset, so it becomes MAX_RECORD_COUNT_ALLOWED (10000);
            // for example, 0 or -1 gives 10000, while 500 stays 500.
            val maxRecordCount = if (details.required.maxRecordCount > 0) details.required.maxRecordCount else QueryEngine.MAX_RECORD_COUNT_ALLOWED
            val drawingInfo = details.required.drawingInfo
            val definitionExpression = details.optional.definitionExpression
            // Throws if the layer lacks admin info or its properties lack dataSourceLayerName, so
            // a usable layer Config always carries a data source layer name.
            val adminLayerInfo = getAdminLayerInfo(serviceName, layerId, details.optional.adminLayerInfo)

            // Arguments are positional and follow the case-class order; the data source name here
            // is the admin table name, and the lod infos default to an empty array.
            Config(dataStorePath, adminLayerInfo.dataSourceName, adminLayerInfo.dataSourceLayerName, layerId,
              adminLayerInfo.adminLodInfos,
              details.optional.lodInfos.getOrElse(Array.empty),
              fields, geometryType, displayField, objectIdField, globalIdField, uniqueIdField, timeInfo,
              adminLayerInfo.geometryField, drawingInfo, maxRecordCount, definitionExpression, adminLayerInfo.properties)

          // Reached when there is no matching first layer but a first table exists; tables get the
          // null geometry type because they carry no shapes.
          case (_, Some(details: TableDetails)) =>
            val fields = details.required.fields
            val geometryType = EsriGeometryType.esriGeometryNull
            val tableId = details.required.id
            val displayField = details.required.displayField
            val objectIdField = details.required.objectIdField
            val globalIdField = details.required.globalIdField
            val uniqueIdField = details.required.uniqueIdField.flatMap(_.name)
            val timeInfo = details.required.timeInfo
            // Uses the same positive-or-default rule as the layer branch.
            val maxRecordCount = if (details.required.maxRecordCount > 0) details.required.maxRecordCount else QueryEngine.MAX_RECORD_COUNT_ALLOWED
            val definitionExpression = details.optional.definitionExpression
            val adminTableInfo = getAdminTableInfo(serviceName, tableId, details.optional.adminLayerInfo)

            // Table configs have no lod infos, a null geometry field and no drawing info, so code
            // that reads geometryField must allow for null on tables.
            Config(dataStorePath, adminTableInfo.dataSourceName, adminTableInfo.dataSourceLayerName, tableId,
              Array.empty, Array.empty,
              fields, geometryType, displayField, objectIdField, globalIdField, uniqueIdField, timeInfo,
              null, None, maxRecordCount, definitionExpression, adminTableInfo.properties)

          // Raised when the service lists neither a usable first layer nor any table.
          case _ =>
            throw new HttpException(Messages.getString("BDS_CONFIG_LAYER_INFO_MISSING", serviceName))
        }
      case mapServiceInfo: MapServiceInfo =>

        val dataStorePath = getDataStorePath(serviceName, mapServiceInfo.optional.adminServiceInfo)

        (mapServiceInfo.required.layers.headOption, mapServiceInfo.required.tables.headOption) match {
          // Mirrors the feature-service layer branch, but requires MapLayerDetails.
          case (Some(details: MapLayerDetails), _) =>
            val fields = details.required.fields
            val geometryType = details.required.geometryType
            val layerId = details.required.id
            val displayField = details.required.displayField
            val objectIdField = details.required.objectIdField
            val globalIdField = details.required.globalIdField
            val uniqueIdField = details.required.uniqueIdField.flatMap(_.name)
            val timeInfo = details.required.timeInfo
            val maxRecordCount = if (details.required.maxRecordCount > 0) details.required.maxRecordCount else QueryEngine.MAX_RECORD_COUNT_ALLOWED
            val drawingInfo = details.required.drawingInfo
            val definitionExpression = details.optional.definitionExpression
            val adminLayerInfo = getAdminLayerInfo(serviceName, layerId, details.optional.adminLayerInfo)

            Config(dataStorePath, adminLayerInfo.dataSourceName, adminLayerInfo.dataSourceLayerName, layerId,
              adminLayerInfo.adminLodInfos,
              details.optional.lodInfos.getOrElse(Array.empty),
              fields, geometryType, displayField, objectIdField, globalIdField, uniqueIdField, timeInfo,
              adminLayerInfo.geometryField, drawingInfo, maxRecordCount, definitionExpression, adminLayerInfo.properties)

          case (_, Some(details: TableDetails)) =>
            val fields = details.required.fields
            val geometryType = EsriGeometryType.esriGeometryNull
            val tableId = details.required.id
            val displayField = details.required.displayField
            val objectIdField = details.required.objectIdField
            val globalIdField = details.required.globalIdField
            val uniqueIdField = details.required.uniqueIdField.flatMap(_.name)
            val timeInfo = details.required.timeInfo
            val maxRecordCount = if (details.required.maxRecordCount > 0) details.required.maxRecordCount else QueryEngine.MAX_RECORD_COUNT_ALLOWED
            val definitionExpression = details.optional.definitionExpression
            val adminTableInfo = getAdminTableInfo(serviceName, tableId, details.optional.adminLayerInfo)

            Config(dataStorePath, adminTableInfo.dataSourceName, adminTableInfo.dataSourceLayerName, tableId,
              Array.empty, Array.empty,
              fields, geometryType, displayField, objectIdField, globalIdField, uniqueIdField, timeInfo,
              null, None, maxRecordCount, definitionExpression, adminTableInfo.properties)

          case _ =>
            throw new HttpException(Messages.getString("BDS_CONFIG_LAYER_INFO_MISSING", serviceName))
        }
      // Only reached for a ServiceInfo that is neither a feature nor a map service description.
      case _ =>
        throw new HttpException(Messages.getString("BDS_CONFIG_INVALID", serviceName))
    }
  }

  /**
   * The returned path is the name of the database datasource in the admin service info; its
   * absence is fatal.
   */
  private def getDataStorePath(serviceName: String, adminServiceInfoOpt: Option[AdminServiceInfo]) = {
    adminServiceInfoOpt match {
      case Some(adminInfo) =>
        adminInfo.database.datasource.name
      case _ =>
        throw new HttpException(Messages.getString("BDS_CONFIG_ADMIN_INFO_MISSING", serviceName))
    }
  }

  /**
   * Collects the admin-derived layer values that the Config constructor needs, so that both
   * service branches share one extraction.
   */
  case class AdminLayerInfoForConfig(geometryField: String, dataSourceName: String, dataSourceLayerName: String,
                                     adminLodInfos: Array[AdminLodInfo], properties: Map[String, String] = Map.empty)

  private def getAdminLayerInfo(serviceName: String, layerId: Int, adminLayerInfoOpt: Option[AdminLayerInfo]) = {
    adminLayerInfoOpt match {
      case Some(adminLayerInfo) =>
        // A dataSourceLayerName entry is mandatory; absent properties and a properties map without
        // that key raise the same error.
        val dataSourceLayerName = adminLayerInfo.properties match {
          case Some(props) =>
            props.get("dataSourceLayerName") match {
              case Some(value) => value
              case _ =>
                // The ascription boxes the Int into a java.lang.Integer, so it passes as an object
                // argument to the message formatter.
                throw new HttpException(Messages.getString("BDS_CONFIG_DATASOURCE_LAYER_NAME_MISSING", serviceName, layerId: Integer))
            }
          case _ =>
            throw new HttpException(Messages.getString("BDS_CONFIG_DATASOURCE_LAYER_NAME_MISSING", serviceName, layerId: Integer))
        }

        // A layer without admin lod infos gets an empty array rather than None.
        val adminLodInfos = adminLayerInfo.adminLodInfos.getOrElse(Array.empty)

        // The whole properties map is kept, including the dataSourceLayerName entry read above,
        // and it becomes the Config's adminLayerInfoProperties.
        val properties = adminLayerInfo.properties.getOrElse(Map.empty)

        // The admin table name is what the Config later calls dataSourceName.
        AdminLayerInfoForConfig(adminLayerInfo.geometryField.name, adminLayerInfo.tableName,
          dataSourceLayerName, adminLodInfos, properties)

      case _ =>
        throw new HttpException(Messages.getString("BDS_CONFIG_ADMIN_LAYER_INFO_MISSING", serviceName, layerId: Integer))
    }
  }

  /**
   * Like AdminLayerInfoForConfig, but without a geometry field or lod infos, since tables have
   * neither.
   */
  case class AdminTableInfoForConfig(dataSourceName: String, dataSourceLayerName: String,
                                     properties: Map[String, String] = Map.empty)

  /**
   * Applies the same checks as getAdminLayerInfo; the layerId parameter here holds the table id
   * and appears only in error messages.
   */
  private def getAdminTableInfo(serviceName: String, layerId: Int, adminTableInfoOpt: Option[AdminTableInfo]) = {
    adminTableInfoOpt match {
      case Some(adminTableInfo) =>
        val dataSourceLayerName = adminTableInfo.properties match {
          case Some(props) =>
            props.get("dataSourceLayerName") match {
              case Some(value) => value
              case _ =>
                throw new HttpException(Messages.getString("BDS_CONFIG_DATASOURCE_LAYER_NAME_MISSING", serviceName, layerId: Integer))
            }
          case _ =>
            throw new HttpException(Messages.getString("BDS_CONFIG_DATASOURCE_LAYER_NAME_MISSING", serviceName, layerId: Integer))
        }

        val properties = adminTableInfo.properties.getOrElse(Map.empty)

        // As for layers, the admin table name becomes the data source name, and the full
        // properties map is carried forward.
        AdminTableInfoForConfig(adminTableInfo.tableName, dataSourceLayerName, properties)

      case _ =>
        // A missing admin table info reuses the admin-layer-missing message key.
        throw new HttpException(Messages.getString("BDS_CONFIG_ADMIN_LAYER_INFO_MISSING", serviceName, layerId: Integer))
    }
  }
}
