/*
 * Writes feature edits to a data store: adds and updates become JSON records saved in bulk through
 * the BDS client, and deletes run as an Elasticsearch delete-by-query. The public object forwards
 * each call to one private instance, whose methods first resolve the layer name and its fields
 * through the query engine. Adds and updates both find the data source by name ignoring case,
 * project geometry to WGS84, keep only the layer's non-reserved fields, save, refresh the data
 * source and turn each record's outcome into an edit result. applyEdits runs these per layer edit,
 * either stopping at the first failed edit or applying them all.
 */
package com.esri.bds.engine

import java.time.{Instant, ZoneId}
import java.util.UUID

import com.esri.arcgis.bds.elastic.TcpBDSClient
import com.esri.arcgis.bds.{Defaults, ObjectIdStrategy, Record}
import com.esri.bds.Messages
import com.esri.bds.elasticsearch.{ElasticsearchClient, TcpBDSClientFactory}
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils._
import com.esri.bds.util.OptionUtils._
import com.esri.bds.util.ValidatorUtils._
import com.esri.bds.Config
import com.esri.rf.HttpException
import play.api.libs.json.Json


object EditorEngine {

  /**
   * One shared instance serves every call; it keeps no state of its own beyond the query engine
   * reference.
   */
  private val editorEngine = new EditorEngine()

  // adds features and returns assigned object ids
  def addFeatures(config: Config, datasetName: String, id: Int, features: Option[Array[Feature]],
                  gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[AddResults] = {
    editorEngine.addFeatures(config, datasetName, id, features, gdbVersion, rollbackOnFailure)
  }

  // updates features and returns success/failure for each update
  def updateFeatures(config: Config, datasetName: String, id: Int, features: Option[Array[Feature]],
                     gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[UpdateResults] = {
    editorEngine.updateFeatures(config, datasetName, id, features, gdbVersion, rollbackOnFailure)
  }

  // deletes the features matching the query request and returns the delete count
  def deleteFeatures(config: Config, queryRequest: QueryRequest,
                     gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[DeleteResultsBasic] = {
    editorEngine.deleteFeatures(config, queryRequest, gdbVersion, rollbackOnFailure)
  }

  // applies a set of add, update, or delete operations to a dataset
  def applyEdits(config: Config, datasetName: String, edits: Option[Array[ApplyEdit]],
                 gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[Array[ApplyEditResult]] = {
    editorEngine.applyEdits(config, datasetName, edits, gdbVersion, rollbackOnFailure)
  }

}

/**
 * Private so callers reach these operations only through the companion object's forwarding
 * methods.
 */
private class EditorEngine {

  private val queryEngine = QueryEngine

  /**
   * Returns None when no features are given; throws an HttpException with status 500 when the data
   * source is not found or the whole bulk save fails.
   */
  private def addFeatures(config: Config, dataSourceName: String, id: Int, features: Option[Array[Feature]],
                          gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[AddResults] = {
    val featureArray = features.getOrElse(Array.empty)
    if (featureArray.isEmpty) {
      return None
    }
    // parse and get fields
    val layerName = queryEngine.getLayerName(config, dataSourceName, id)
    val fields = queryEngine.getFields(config, dataSourceName, layerName)
    val geometryFieldName = fields.geometryFieldName

    val reservedFieldNames = fields.getReservedFieldNames
    val fieldsWithoutReserves = fields.fields.filter(field => !reservedFieldNames.contains(field.name))
    val fieldNames = fieldsWithoutReserves.map(_.name)

    val bdsClient: TcpBDSClient = TcpBDSClientFactory.getClient(config.dataStorePath)
    // The data source is matched by name ignoring case, so "Roads" also finds "roads".
    val dataSourceOption = bdsClient.getDataSources.find(_.getName.equalsIgnoreCase(dataSourceName))

    if (dataSourceOption.isEmpty) {
      throw new HttpException(500, Messages.getString("BDS_INVALID_DATASOURCE", dataSourceName))
    }

    // setup oid generation
    val dataSourceObj = dataSourceOption.get
    val metadata = dataSourceObj.getProperties
    // The strategy comes from the data source's "objectIdStrategy" property, and the generator is
    // sized to the number of features, one id per record.
    val oidStrategy = ObjectIdStrategy.getObjectIdStrategy(metadata.get("objectIdStrategy").asInstanceOf[String])
    val oidGenerator = bdsClient.getObjectIdGenerator(dataSourceName, featureArray.length)
    val objectIdFieldName = fields.oidField.map(_.name).getOrElse("objectid")
    val globalIdFieldName = fields.globalIdField.map(_.name).getOrElse("globalid")
    // Geo-hash output needs more than one level of detail; a null or single-entry lodInfos turns
    // it off.
    val hasGeoHashes = config.lodInfos != null && config.lodInfos.length > 1

    // build bulk payload of records
    val records = featureArray.map { feature =>
      // Each record is stamped with the current time in the system's default zone.
      val localDateTime = Instant.ofEpochMilli(System.currentTimeMillis).atZone(ZoneId.systemDefault).toLocalDateTime
      // %S upper-cases the UUID text, so the global id is an upper-case UUID wrapped in braces.
      val globalId = String.format("{%S}", UUID.randomUUID)

      // Geometry is projected from its own spatial reference, or from WGS84 when it has none, into
      // WGS84. Points keep their toGeoJson value as is, while other shapes have theirs parsed into
      // JSON values.
      val geometryMap = feature.geometry.map(geom => project(geom, geom.spatialReference.getOrElse(SR_WGS84), SR_WGS84)) match {
        // With geo hashes on, a point is also written under the "---geo_hash---" key; other shapes
        // never are.
        case Some(point: Point) if hasGeoHashes =>
          Map(geometryFieldName -> point.toGeoJson,
            "---geo_hash---" -> point.toGeoJson)

        case Some(point: Point) => Map(geometryFieldName -> point.toGeoJson)

        case Some(multiPoint: MultiPoint) =>
          Map(geometryFieldName -> Json.parse(multiPoint.toGeoJson))

        case Some(polyline: Polyline) =>
          Map(geometryFieldName -> Json.parse(polyline.toGeoJson))

        case Some(extent: Extent) =>
          Map(geometryFieldName -> Json.parse(extent.toGeoJson))

        case Some(polygon: Polygon) =>
          Map(geometryFieldName -> Json.parse(polygon.toGeoJson))

        case _ =>
          // no geometry provided
          Map.empty[String, Any]
      }

      // Both the 32-bit and the 64-bit strategies take the next id from the generator; any other
      // strategy leaves the record id at 0.
      val oid = if (oidStrategy == ObjectIdStrategy.ObjectId32Bit ) {
        oidGenerator.getObjectId
      } else if (oidStrategy == ObjectIdStrategy.ObjectId64Bit ) {
        oidGenerator.getObjectId
      } else {
        0L
      }

      // The object id field is written into the source only for the 32-bit and 64-bit strategies.
      val oidMap = if (oidStrategy == ObjectIdStrategy.ObjectId32Bit ) {
        Map(objectIdFieldName -> oid)
      } else if (oidStrategy == ObjectIdStrategy.ObjectId64Bit ) {
        Map(objectIdFieldName -> oid)
      } else {
        Map.empty[String, Long]
      }

      val globalIdMap = Map(globalIdFieldName -> globalId)
      // Since ++ lets later keys win, a kept attribute with the same name as a generated key would
      // replace it. The attribute filter compares names with exact case.
      val featureMap = geometryMap ++ oidMap ++ globalIdMap ++ feature.attributes.filter { attr =>
        // keep only attributes of the layer's non-reserved fields
        fieldNames.contains(attr._1)
      }

      val sourceJSON = Json.toJson(featureMap)(Feature.mapOfAnyFormat).toString
      new Record(oid, localDateTime, sourceJSON)
    }

    // add records
    val response = bdsClient.saveToBDS(dataSourceObj, records, true, null)
    // A failure of the whole request aborts with 500; failures of single records are reported in
    // the results below instead.
    if (response.hasFailed) {
      throw new HttpException(500, Messages.getString("BDS_INSERT_FAILURE", response.getFailureMessage))
    }
    // The data source is refreshed after every successful save, before the results are built.
    bdsClient.refresh(dataSourceName)

    // return result ids with success/failures
    val results = response.getResults.map { result =>
      val error = if (result.hasFailed) {
        Option(AGSError(500, result.getFailureMessage))
      } else None
      EditResult(result.getId, !result.hasFailed, None, error)
    }
    Option(AddResults(results, RequestInfo.empty))
  }

  /**
   * Returns None when no features are given or when none of them carries an object id attribute.
   */
  private def updateFeatures(config: Config, dataSourceName: String, id: Int, features: Option[Array[Feature]],
                             gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[UpdateResults] = {
    val featureArray = features.getOrElse(Array.empty)
    if (featureArray.isEmpty) {
      return None
    }
    // parse and get fields
    val layerName = queryEngine.getLayerName(config, dataSourceName, id)
    val fields = queryEngine.getFields(config, dataSourceName, layerName)
    val objectIdFieldName = fields.oidField.map(_.name).getOrElse("objectid")
    val hasGeoHashes = config.lodInfos != null && config.lodInfos.length > 1

    // ignore features that do not have an OID attribute
    val filteredFeatures = featureArray.filter { feature =>
      feature.attributes.keys.exists(_.toLowerCase == objectIdFieldName.toLowerCase)
    }
    if (filteredFeatures.isEmpty) {
      return None
    }

    val geometryFieldName = fields.geometryFieldName

    val reservedFieldNames = fields.getReservedFieldNames
    val fieldsWithoutReserves = fields.fields.filter(field => !reservedFieldNames.contains(field.name))
    val fieldNames = fieldsWithoutReserves.map(_.name)

    val bdsClient: TcpBDSClient = TcpBDSClientFactory.getClient(config.dataStorePath)
    val dataSourceOption = bdsClient.getDataSources.find(_.getName.equalsIgnoreCase(dataSourceName))

    if (dataSourceOption.isEmpty) {
      throw new HttpException(500, Messages.getString("BDS_INVALID_DATASOURCE", dataSourceName))
    }

    // setup
    val dataSourceObj = dataSourceOption.get
    val globalIdFieldName = fields.globalIdField.map(_.name).getOrElse("globalid")

    // build bulk payload of records
    val records = filteredFeatures.map { feature =>
      // Update records are stamped with the current time in the system's default zone, as adds
      // are.
      val localDateTime = Instant.ofEpochMilli(System.currentTimeMillis).atZone(ZoneId.systemDefault).toLocalDateTime
      // The object id is read by its field name ignoring case, as the filter above found it, with 0 as the default.
      val objectId = feature.attributes.collectFirst { case (name, value) if name.equalsIgnoreCase(objectIdFieldName) => value }.getLong(0L)

      val geometryMap = feature.geometry.map(geom => project(geom, geom.spatialReference.getOrElse(SR_WGS84), SR_WGS84)) match {
        case Some(point: Point) if hasGeoHashes =>
          Map(geometryFieldName -> point.toGeoJson,
            "---geo_hash---" -> point.toGeoJson)

        case Some(point: Point) => Map(geometryFieldName -> point.toGeoJson)

        case Some(multiPoint: MultiPoint) =>
          Map(geometryFieldName -> Json.parse(multiPoint.toGeoJson))

        case Some(polyline: Polyline) =>
          Map(geometryFieldName -> Json.parse(polyline.toGeoJson))

        case Some(extent: Extent) =>
          Map(geometryFieldName -> Json.parse(extent.toGeoJson))

        case Some(polygon: Polygon) =>
          Map(geometryFieldName -> Json.parse(polygon.toGeoJson))

        case _ =>
          // no geometry provided
          Map.empty[String, Any]
      }

      // The source gets object id 0 and global id "0", which a same-named kept attribute would
      // replace because it is merged last.
      val idMap = Map(objectIdFieldName -> 0, globalIdFieldName -> "0")
      val featureMap = geometryMap ++ idMap ++ feature.attributes.filter { attr =>
        // keep only attributes of the layer's non-reserved fields
        fieldNames.contains(attr._1)
      }

      val sourceJSON = Json.toJson(featureMap)(Feature.mapOfAnyFormat).toString
      // The record carries the feature's object id both as a number and, in the fourth argument,
      // as text.
      new Record(objectId, localDateTime, sourceJSON, objectId.toString)
    }

    // update records
    val response = bdsClient.saveToBDS(dataSourceObj, records, false, objectIdFieldName)
    if (response.hasFailed) {
      throw new HttpException(500, Messages.getString("BDS_UPDATE_FAILURE", response.getFailureMessage))
    }
    bdsClient.refresh(dataSourceName)

    // return success/failures
    val results = response.getResults.map { result =>
      val error = if (result.hasFailed) {
        Option(AGSError(500, result.getFailureMessage))
      } else None
      EditResult(result.getId, !result.hasFailed, None, error)
    }
    Option(UpdateResults(results, RequestInfo.empty))
  }

  /**
   * Returns None when the request yields neither a query nor a filter, so nothing is deleted.
   * Otherwise success is true only when no deletion failed, and the count comes from the request
   * info.
   */
  private def deleteFeatures(config: Config, queryRequest: QueryRequest,
                             gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[DeleteResultsBasic] = {
    val esClient = ElasticsearchClient.getClient(config.dataStorePath)

    // With a layer id only that layer is targeted; without one, every index type of the dataset
    // whose lower-cased name is not reserved is targeted.
    val layerNames = queryRequest.id match {
      case Some(idValue) => Array(queryEngine.getLayerName(config, queryRequest.datasetName, idValue))
      case _ => esClient.getIndexTypes(queryRequest.datasetName).filter(typeName => !Defaults.RESERVED_TYPE_NAMES.contains(typeName.toLowerCase))
    }

    // Fields for building the filter are always taken from the first target layer.
    val fields = queryEngine.getFields(config, queryRequest.datasetName, layerNames(0))
    val query = queryEngine.getQuery(queryRequest, config)
    val (filter, _) = queryEngine.getFilters(queryRequest, fields)

    if (query.isDefined || filter.isDefined) {
      val (response, requestInfo) = esClient.deleteByQuery(queryRequest.datasetName, layerNames, query, filter)
      val totalFailures = response.failed
      val isSuccessful = totalFailures == 0
      val bdsClient: TcpBDSClient = TcpBDSClientFactory.getClient(config.dataStorePath)
      bdsClient.refresh(queryRequest.datasetName)
      Option(DeleteResultsBasic(isSuccessful, requestInfo.count, requestInfo))
    } else {
      None
    }
  }

  /**
   * Returns None when no edits are given; otherwise returns one result per processed layer edit,
   * in input order.
   */
  private def applyEdits(config: Config, datasetName: String, applyEdits: Option[Array[ApplyEdit]],
                         gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[Array[ApplyEditResult]] = {
    applyEdits match {
      case Some(edits) =>
        val applyEditsResults =
          // Inside each edit, adds run before updates, which run before deletes; a failure in one
          // phase skips the later phases and all later edits.
          if (rollbackOnFailure.getOrElse(false)) { // stop at the first failing edit
            var results = Array.empty[ApplyEditResult]
            for (edit <- edits) {
              val adds = edit.adds.flatMap { features =>
                addFeatures(config, datasetName, edit.id, Option(features), gdbVersion, rollbackOnFailure)
              }
              // An edit fails only when a phase produced results and at least one of them reports
              // success false.
              if (adds.isDefined && adds.get.addResults.nonEmpty && adds.get.addResults.exists(!_.success)) {
                results :+= ApplyEditResult(Option(edit.id), adds.map(_.addResults))
                // This returns from applyEdits itself, not just the loop, with the results
                // gathered so far, the failing edit last.
                return Option(results)
              }

              val updates = edit.updates.flatMap { features =>
                updateFeatures(config, datasetName, edit.id, Option(features), gdbVersion, rollbackOnFailure)
              }
              if (updates.isDefined && updates.get.updateResults.nonEmpty && updates.get.updateResults.exists(!_.success)) {
                results :+= ApplyEditResult(Option(edit.id), adds.map(_.addResults), updates.map(_.updateResults))
                return Option(results)
              }

              // For each delete list, the first entry is checked as SQL to tell a where clause
              // from a list of object ids.
              val deletes = edit.deletes.map { ids =>
                val queryRequest = try {
                  // the first id may be a where clause instead of an object id
                  val where = ids.headOption.validateSQL
                  where match {
                    // When validation yields a result whose second element is true or whose first
                    // is defined, the request is built from that result; otherwise the ids are
                    // deleted as object ids.
                    case Some(parsed) if parsed._2 || parsed._1.isDefined =>
                      new QueryRequest(datasetName, Option(edit.id), where)
                    case _ => new QueryRequest(datasetName, Option(edit.id), objectIds = ids)
                  }
                } catch {
                  // A validation error of any kind falls back to deleting by object ids.
                  case ex: Throwable => new QueryRequest(datasetName, Option(edit.id), objectIds = ids)
                }
                val results =  deleteFeatures(config, queryRequest, gdbVersion, rollbackOnFailure)
                // One delete request covers all ids, so each id gets the same success flag, and
                // None from deleteFeatures marks them all failed.
                ids.map { id =>
                  EditResult(id, results.exists(_.success))
                }
              }
              // A failed delete phase returns with this edit's adds, updates and deletes recorded,
              // skipping later edits.
              if (deletes.isDefined && deletes.get.nonEmpty && deletes.get.exists(!_.success)) {
                results :+= ApplyEditResult(Option(edit.id), adds.map(_.addResults), updates.map(_.updateResults), deletes)
                return Option(results)
              }

              // Reached only when all phases of this edit succeeded or produced no results.
              results :+= ApplyEditResult(Option(edit.id), adds.map(_.addResults), updates.map(_.updateResults), deletes)
            }
            results
          } else { // apply every edit
            // Every edit is applied whatever earlier edits returned, and its adds, updates and
            // deletes all run.
            edits.map { edit =>
              val adds = edit.adds.flatMap { features =>
                addFeatures(config, datasetName, edit.id, Option(features), gdbVersion, rollbackOnFailure)
              }
              val updates = edit.updates.flatMap { features =>
                updateFeatures(config, datasetName, edit.id, Option(features), gdbVersion, rollbackOnFailure)
              }
              val deletes = edit.deletes.map { ids =>
                // Without rollback, delete entries are always taken as object ids and never as a
                // where clause.
                val queryRequest = new QueryRequest(datasetName, Option(edit.id), objectIds = ids)
                val results =  deleteFeatures(config, queryRequest, gdbVersion, rollbackOnFailure)
                // Every id in the list shares the outcome of the single delete request.
                ids.map { id =>
                  EditResult(id, results.exists(_.success))
                }
              }
              ApplyEditResult(Option(edit.id), adds.map(_.addResults), updates.map(_.updateResults), deletes)
            }
          }
        Option(applyEditsResults)

      case _ => None
    }
  }

}
