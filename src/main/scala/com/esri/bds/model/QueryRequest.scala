/*
 * Holds the parameters of one query against a named dataset as an immutable value, storing each
 * option as a read-only field with no parsing or validation. Only the dataset name and id must be
 * given. Input and output spatial references default to WGS84 and the level-of-detail reference to
 * Web Mercator. Other options default to None or empty arrays.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.{EsriGeometryType, LodType}
import com.esri.bds.util.GeometryUtils._
import org.elasticsearch.index.query.QueryBuilder

object QueryRequest {
  /**
   * Record-count fallback of 1000; the constructor does not apply it, so an omitted
   * resultRecordCount stays None.
   */
  val DEFAULT_RESULT_RECORD_COUNT = 1000
}

/**
 * Options such as distance, resultOffset and geometryPrecision stay raw Strings, and where pairs
 * an optional Elasticsearch QueryBuilder with a Boolean, so callers must interpret them.
 */
class QueryRequest(val datasetName: String, val id: Option[Int],
                   val where: Option[(Option[QueryBuilder], Boolean)] = None, val text: Option[String] = None,
                   val objectIds: Array[String] = Array.empty, val uniqueIds: Array[String] = Array.empty,
                   val time: Option[String] = None, val geometry: Option[Geometry] = None,
                   val geometryType: EsriGeometryType = EsriGeometryType.esriGeometryUnknown,
                   val inSR: SpatialReference = SR_WGS84, val spatialRel: Option[String] = None,
                   val distance: Option[String] = None, val units: Option[String] = None,
                   val outFields: Option[String] = None, val outSR: SpatialReference = SR_WGS84,
                   val returnGeometry: Option[Boolean] = None, val returnIdsOnly: Option[Boolean] = None,
                   val returnUniqueIdsOnly: Option[Boolean] = None, val returnCountOnly: Option[Boolean] = None,
                   val returnExtentOnly: Option[Boolean] = None, val orderByFields: Option[String] = None,
                   val resultRecordCount: Option[Int] = None, val outStatistics: Option[Array[OutStatistics]] = None,
                   val groupByFieldsForStatistics: Option[String] = None, val layerDefs: Option[String] = None,
                   val geometryPrecision: Option[String] = None, val maxAllowableOffset: Option[String] = None,
                   val returnZ: Option[Boolean] = None, val returnM: Option[Boolean] = None,
                   val returnDistinctValues: Option[Boolean] = None, val resultOffset: Option[String] = None,
                   val geoHash: Option[String] = None, val lod: Option[String] = None,
                   val lodType: Option[LodType] = None, val lodSR: SpatialReference = SR_WEB_MERCATOR,
                   val clusterParameters: Option[String] = None, val returnClusters: Option[Boolean] = None)
