/*
 * Turns layer requests into Elasticsearch 2.x queries and aggregations, and turns the responses
 * into feature sets, counts, id lists, extents, statistics rows or bins. The companion object
 * forwards each public call to one shared private instance. getSchema builds Fields from the
 * Config and the index mapping. queryParts and getFilters turn a QueryRequest into attribute and
 * spatial QueryBuilders, which `and` combines. query then picks one result shape from the
 * request's flags, checked in a fixed order. The layer's dynamic metadata is cached in
 * LayerDynamicMetadata.cache, keyed by store path, index, type, hit count and last write time.
 */
package com.esri.bds.engine

import com.esri.arcgis.bds.{EsriGeometryType, LodType}
import com.esri.bds.Config
import com.esri.bds.elasticsearch.ElasticsearchClient
import com.esri.bds.geohash.GeoHashUtil
import com.esri.bds.model._
import com.esri.bds.util.{EsriGeometryTypeUtils, GeometryUtils, LodUtils}
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.esri.bds.util.OptionUtils._
import com.esri.bds.util.ValidatorUtils._
import com.github.davidmoten.geo.GeoHash
import org.elasticsearch.action.search.SearchResponse
import org.elasticsearch.common.geo.ShapeRelation
import org.elasticsearch.common.geo.builders.ShapeBuilder
import org.elasticsearch.common.joda.Joda
import org.elasticsearch.common.unit.{DistanceUnit, TimeValue}
import org.elasticsearch.common.xcontent.{XContentFactory, XContentType}
import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}
import org.elasticsearch.search.SearchHit
import org.elasticsearch.search.aggregations.{AbstractAggregationBuilder, Aggregation, AggregationBuilders, Aggregations}
import org.elasticsearch.search.aggregations.bucket.filters.Filters
import org.elasticsearch.search.aggregations.bucket.geogrid.GeoHashGrid
import org.elasticsearch.search.aggregations.bucket.terms.Terms
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation
import org.elasticsearch.search.aggregations.metrics.geobounds.GeoBounds
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount
import org.elasticsearch.search.sort.{SortBuilder, SortBuilders, SortOrder}
import play.api.libs.json._

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Public entry points: each method delegates to the private instance, so callers never construct
 * QueryEngine themselves.
 */
object QueryEngine {

  /**
   * A single shared instance; it holds no per-request state.
   */
  private val queryEngine = new QueryEngine()

  // Most features one query returns (the default Elasticsearch result window)
  val MAX_RECORD_COUNT_ALLOWED = 10000

  // Attribute that carries the number of points in an aggregation bin
  val COUNT_FIELD_NAME = "count"

  // Names and types of the layer's fields, from the service description checked against the index mapping
  def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata =
    queryEngine.getLayerMetadata(config, dataSourceName, layerId)

  // Extent, time extent and last write time of the stored features
  def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int): LayerDynamicMetadata =
    queryEngine.getLayerDynamicMetadata(config, dataSourceName, layerId)

  // The layers of the data source: the configured one
  def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo] =
    queryEngine.getLayerInfos(config, dataSourceName)

  // The Elasticsearch type that holds the layer
  def getLayerName(config: Config, dataSourceName: String, layerId: Int): String =
    queryEngine.getLayerName(config, dataSourceName, layerId)

  /**
   * Only the Fields half of getSchema is returned; the mapping is dropped, so every call reads the
   * index mapping again.
   */
  def getFields(config: Config, dataSourceName: String, layerName: String): Fields =
    queryEngine.getFields(config, dataSourceName, layerName)

  // Runs a layer query and returns the result shape its flags ask for
  def query(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    queryEngine.query(config, queryRequest)

  // The attribute criteria of a request, or None when it has none (so an empty delete deletes nothing)
  def getQuery(queryRequest: QueryRequest, config: Config): Option[QueryBuilder] =
    queryEngine.getQuery(queryRequest, config)

  // The spatial criteria of a request (geometry, distance, geohash cell) on the geometry field
  def getFilters(queryRequest: QueryRequest, fields: Fields): (Option[QueryBuilder], Option[DistanceFilter]) =
    queryEngine.getFilters(queryRequest, fields)
}

/**
 * Reads the Config and Elasticsearch afresh on every call; the only state kept between calls is
 * the dynamic metadata cache.
 */
private class QueryEngine {
  import QueryEngine._

  /**
   * When the mapping has a field of this name, bins aggregate on it instead of the geometry field;
   * it is also left out of fields built from the mapping.
   */
  private val GEO_HASH_FIELD = "---geo_hash---"
  /**
   * Attribute of each bin feature that holds its cell key: a geohash, or for square bins the
   * geohash of the square's centre.
   */
  private val GEOHASH_ATTRIBUTE = "Geohash"
  private val GEOMETRY = FieldType.EsriGeometry.name
  private val DATE = FieldType.EsriDate.name
  /**
   * Used to parse a text date when the mapping gives no format for that field; a value that fails
   * to parse is returned unchanged.
   */
  private val DEFAULT_DATE_FORMAT = "strict_date_optional_time||epoch_millis"
  /**
   * Web Mercator x of longitude 180; twice this is the world width in metres used for square bin
   * sizes.
   */
  private val HALF_WORLD_MERCATOR = 20037508.342789244
  /**
   * Latitude where Web Mercator ends; latitudes are clamped to it before projecting.
   */
  private val MAX_MERCATOR_LAT = 85.0511287798
  // about a centimetre in degrees, near the precision of a stored geo_point
  private val EPSILON = 1e-7

  /**
   * Always the configured type name: dataSourceName and layerId are ignored, so every layer id
   * maps to the same type.
   */
  private def getLayerName(config: Config, dataSourceName: String, layerId: Int): String = config.dataSourceLayerName

  /**
   * Always exactly one layer, under the configured layer id.
   */
  private def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo] =
    Array(FeatureLayerInfo(config.layerId, getLayerName(config, dataSourceName, config.layerId)))

  private def getFields(config: Config, dataSourceName: String, layerName: String): Fields =
    getSchema(config, dataSourceName, layerName)._1

  /**
   * The geometry type is taken from the Fields, so it is None when the geometry field has no
   * usable type.
   */
  private def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata = {
    val name = getLayerName(config, dataSourceName, layerId)
    val fields = getFields(config, dataSourceName, name)
    LayerMetadata(layerId, name, fields, fields.geometryType)
  }

  // Fields from the service description (or, when it lists none, from the index mapping), with the geometry
  // type taken from the mapping of the geometry field (geo_point gives points), and the mapping itself.
  private def getSchema(config: Config, dataSourceName: String, layerName: String): (Fields, Option[Mapping]) = {
    // None when the index or type does not exist; getLayerDynamicMetadata relies on this to return
    // an empty result early.
    val mapping = ElasticsearchClient.getClient(config.dataStorePath).getIndexMapping(dataSourceName, layerName)
      .map { metaData =>
        // read field by field, so that a field the model cannot read (an object) leaves out only itself
        val json = Json.parse(metaData.source.string) \ layerName
        val properties = (json \ "properties").asOpt[Map[String, JsValue]].getOrElse(Map.empty)
        // A property whose details do not read as EsFieldDetails is dropped, and only that
        // property.
        Mapping(properties.flatMap { case (name, details) => details.asOpt[EsFieldDetails].map(name -> _) },
          (json \ "_timestamp").asOpt[TimestampOptions])
      }
    val properties = mapping.map(_.properties).getOrElse(Map.empty)
    // Configured fields win outright. From the mapping, each field keeps its name as its alias,
    // and fields of unknown type are skipped.
    val configured = if (config.fields.nonEmpty) config.fields else properties.toArray.collect {
      case (name, details) if name != GEO_HASH_FIELD && FieldType.toEsriFieldType(details.fieldType) != FieldType.Unknown.name =>
        Field(name, FieldType.toEsriFieldType(details.fieldType), name)
    }
    val geometryFieldName = config.geometryField
    // The mapping type of the geometry field decides first, with config.geometryType as a hint; a
    // missing mapping falls back to config.geometryType. Null or unknown types become None, which
    // turns off spatial filters, extents and geometry output.
    val geometryType = Option(geometryFieldName).flatMap { name =>
      properties.get(name).flatMap(details => EsriGeometryTypeUtils.fromEsGeometryType(details.fieldType, config.geometryType))
        .orElse(Option(config.geometryType))
    }.filterNot(t => t == EsriGeometryType.esriGeometryNull || t == EsriGeometryType.esriGeometryUnknown)
    // Any geometry-typed configured field is replaced by a single geometry field named after
    // config.geometryField, added only when a geometry type was found.
    val allFields = configured.filterNot(_.`type` == GEOMETRY) ++
      geometryType.map(t => Field(geometryFieldName, GEOMETRY, geometryFieldName, length = None, geometryType = Option(t)))
    // Blank names give None. Names match case-insensitively, and a name not found still yields a
    // Field of the given type, so a configured id field absent from the mapping is still used.
    def find(name: Option[String], fieldType: String): Option[Field] = name.filter(_.trim.nonEmpty).map { n =>
      allFields.find(_.name.equalsIgnoreCase(n)).getOrElse(Field(n, fieldType, n))
    }
    // With no configured name, the object id and global id fall back to the first field of that
    // type.
    val fields = Fields(
      find(config.objectIdField, FieldType.EsriObjectId.name).orElse(allFields.find(_.`type` == FieldType.EsriObjectId.name)),
      find(config.globalIdField, FieldType.EsriGlobalId.name).orElse(allFields.find(_.`type` == FieldType.EsriGlobalId.name)),
      find(config.uniqueIdField, FieldType.EsriString.name),
      geometryFieldName,
      find(config.timeInfo.startTimeField, DATE),
      find(config.timeInfo.endTimeField, DATE),
      find(Option(config.displayField), FieldType.EsriString.name),
      find(config.timeInfo.trackIdField, FieldType.EsriString.name),
      allFields,
      geometryType)
    (fields, mapping)
  }

  private def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int): LayerDynamicMetadata = {
    val name = getLayerName(config, dataSourceName, layerId)
    val (fields, mapping) = getSchema(config, dataSourceName, name)
    if (mapping.isEmpty) {
      // no such index or type yet: the world and no time extent
      return LayerDynamicMetadata(layerId, name, Extent(), Array.empty)
    }
    val esClient = ElasticsearchClient.getClient(config.dataStorePath)
    val isPoint = fields.geometryType.contains(EsriGeometryType.esriGeometryPoint)
    // Max of the write timestamp, min of the start time, max of the end time (the start field when
    // there is no end field), and geo bounds only for points.
    val aggregations = Seq(AggregationBuilders.max("lastTimeStamp").field(esClient.TIMESTAMP_FIELD_NAME)) ++
      fields.startTimeField.map(f => AggregationBuilders.min("startTime").field(f.name)) ++
      fields.endTimeField.orElse(fields.startTimeField).map(f => AggregationBuilders.max("endTime").field(f.name)) ++
      (if (isPoint) Seq(bounds(fields.geometryFieldName)) else Seq.empty)
    // Only the total hit count and the aggregations of this response are read.
    val (response, _) = esClient.search(dataSourceName, Array(name), Array.empty,
      aggregations = Option(aggregations.toArray), returnCountOnly = Option(true))
    val count = response.getHits.getTotalHits
    val aggs = response.getAggregations
    // A missing aggregation is None. So is an infinite or NaN value, which Elasticsearch gives for
    // a min or max over no documents.
    def value(aggName: String): Option[Long] = Option(aggs.get[NumericMetricsAggregation.SingleValue](aggName))
      .map(_.value).filter(v => !v.isInfinite && !v.isNaN).map(_.toLong)
    val lastTimeStamp = value("lastTimeStamp").getOrElse(0L)
    // Cached per layer, count and last write, so a layer of shapes is scanned again only after it changed.
    val prefix = s"${config.dataStorePath}|$dataSourceName|$name|"
    val key = s"$prefix$count|$lastTimeStamp"
    // The cache returns null on a miss; a hit skips the time extent and extent work, including the
    // shape scroll.
    val metadata = Option(LayerDynamicMetadata.cache.get(key)).getOrElse {
      val timeExtent = (for (start <- value("startTime"); end <- value("endTime")) yield Array(start, end)).getOrElse(Array.empty[Long])
      // No extent for an empty layer or a layer without geometry. Points use the bounds
      // aggregation; shapes need the full scroll in scanExtent.
      val extent = if (count == 0 || fields.geometryType.isEmpty) None
        else if (isPoint) boundsOf(aggs)
        else scanExtent(esClient, dataSourceName, name, None, fields.geometryFieldName)
      val metadata = LayerDynamicMetadata(layerId, name, extent.getOrElse(Extent()), timeExtent, lastTimeStamp)
      // Older entries of this layer share the prefix and are removed before the new one is stored,
      // so the cache does not grow with each write.
      LayerDynamicMetadata.cache.keySet.asScala.filter(_.startsWith(prefix)).foreach(LayerDynamicMetadata.cache.remove)
      LayerDynamicMetadata.cache.put(key, metadata)
      metadata
    }
    // The key has no layer id, so a cached entry may carry another id; copy sets the requested
    // one.
    metadata.copy(id = layerId)
  }

  // Bounds of the points on a geo_point field, not wrapped across the dateline
  private def bounds(field: String) = AggregationBuilders.geoBounds("extent").field(field).wrapLongitude(false)

  /**
   * topLeft is null when no point matched, which gives None. Otherwise xmin and ymax come from the
   * top-left corner, and ymin and xmax from the bottom-right corner.
   */
  private def boundsOf(aggs: Aggregations): Option[Extent] = {
    val bounds = aggs.get[GeoBounds]("extent")
    Option(bounds.topLeft).map(topLeft => Extent(topLeft.lon, bounds.bottomRight.lat, bounds.bottomRight.lon, topLeft.lat, Option(SR_WGS84)))
  }

  // Extent of the geo_shape geometries matching a query: Elasticsearch 2.x has no bounds aggregation for shapes,
  // so they are read with a scroll.
  private def scanExtent(esClient: ElasticsearchClient, index: String, layerName: String, query: Option[QueryBuilder],
                         geometryField: String): Option[Extent] = {
    // Each round renews the one-minute scroll; pages hold 1000 hits and fetch only the geometry
    // field from the source.
    val keepAlive = TimeValue.timeValueMinutes(1)
    var response = esClient.client.prepareSearch(index).setTypes(layerName)
      .setQuery(query.getOrElse(QueryBuilders.matchAllQuery())).setFetchSource(geometryField, null)
      .setScroll(keepAlive).setSize(1000).execute().actionGet()
    var extent: Option[Extent] = None
    // Stops at the first empty page; hits whose geometry toGeometry cannot read are skipped, and
    // the first readable one seeds the extent.
    while (response.getHits.getHits.nonEmpty) {
      for (hit <- response.getHits.getHits; geometry <- toGeometry(source(hit).getOrElse(geometryField, null))) {
        extent = Option(extent.fold(geometry.extent)(_.union(geometry.extent)))
      }
      response = esClient.client.prepareSearchScroll(response.getScrollId).setScroll(keepAlive).execute().actionGet()
    }
    // Releases the scroll context without waiting for the reply.
    esClient.client.prepareClearScroll().addScrollId(response.getScrollId).execute()
    extent
  }

  /**
   * With no criteria of its own the request gives None, even when restrictions exist, so
   * restrictions alone never select everything.
   */
  private def getQuery(request: QueryRequest, config: Config): Option[QueryBuilder] = {
    val (criteria, restrictions) = queryParts(request, config, getFields(config, request.datasetName, layerOf(request, config)))
    if (criteria.isEmpty) None else and(criteria ++ restrictions)
  }

  /**
   * A request without an id uses the configured layer id; getLayerName ignores the id either way.
   */
  private def layerOf(request: QueryRequest, config: Config): String =
    getLayerName(config, request.datasetName, request.id.getOrElse(config.layerId))

  // The request's own criteria (where, ids, text, time) and the layer's restrictions (definition expression
  // and layerDefs), which alone select nothing to delete.
  private def queryParts(request: QueryRequest, config: Config, fields: Fields): (Seq[QueryBuilder], Seq[QueryBuilder]) = {
    // A parsed where gives its query, and an unparsed one flagged true gives match-all. The case
    // (None, false) adds no criterion.
    val where = request.where.collect {
      case (Some(query), _) => query
      case (None, true) => QueryBuilders.matchAllQuery()
    }
    // Blank entries are dropped; an empty list, or a layer without that id field, gives no
    // criterion rather than one matching nothing.
    def ids(values: Array[String], field: Option[Field]) = {
      val cleaned = values.map(_.trim).filter(_.nonEmpty)
      if (cleaned.isEmpty) None else field.map(f => QueryBuilders.termsQuery(f.name, cleaned: _*))
    }
    // Matches the text anywhere in any of the chosen string or global id fields (an OR of
    // wildcards). With no such field there is no text criterion.
    val text = request.text.clean.flatMap { text =>
      // the listed outFields (find passes its search fields there), else the display field
      val listed = outFieldNames(request.outFields).filterNot(_ == "*")
      val searched = if (listed.nonEmpty) fields.fields.filter(f => listed.exists(_.equalsIgnoreCase(f.name)))
        else fields.displayField.toArray
      val stringFields = searched.filter(f => f.`type` == FieldType.EsriString.name || f.`type` == FieldType.EsriGlobalId.name)
      if (stringFields.isEmpty) None
      else Option(stringFields.foldLeft(QueryBuilders.boolQuery())((q, f) => q.should(QueryBuilders.wildcardQuery(f.name, s"*$text*"))))
    }
    // Needs a start time field. "100,200" keeps features that start at or before 200 and end at or
    // after 100, an overlap test. A single "150" tests the instant 150. A part that is not a
    // number drops that bound, so "x,200" keeps only the upper bound.
    val time = for (time <- request.time.clean; start <- fields.startTimeField) yield {
      val values = time.split(",").map(v => Try(v.trim.toLong).toOption)
      val (from, to) = (values.head, values.last)
      val query = QueryBuilders.boolQuery()
      to.foreach(t => query.must(QueryBuilders.rangeQuery(start.name).lte(t).format("epoch_millis")))
      from.foreach(t => query.must(QueryBuilders.rangeQuery(fields.endTimeField.getOrElse(start).name).gte(t).format("epoch_millis")))
      query
    }
    // Uses the request's layer id, or the configured one, to pick the matching layerDefs entry.
    val layerDef = layerDefinition(request.layerDefs, request.id.getOrElse(config.layerId))
    // Only the parts that validateSQL yields a query for are kept as restrictions.
    val restrictions = (config.definitionExpression.clean.validateSQL ++ layerDef.validateSQL).flatMap(_._1)
    ((where ++ ids(request.objectIds, fields.oidField) ++ ids(request.uniqueIds, fields.uniqueIdField) ++ text ++ time).toSeq,
      restrictions.toSeq)
  }

  // The where clause for a layer in layerDefs: {"0":"where"}, [{"layerId":0,"where":"..","outFields":".."}] or 0:where;1:where
  private def layerDefinition(layerDefs: Option[String], layerId: Int): Option[String] = layerDefs.clean.flatMap { defs =>
    // JSON is tried first; text that is not JSON, or JSON that is neither object nor array, is
    // read as the semicolon form.
    val byLayer: Map[String, String] = Try(Json.parse(defs)).toOption match {
      case Some(obj: JsObject) => obj.fields.collect { case (id, JsString(where)) => id.trim -> where }.toMap
      case Some(array: JsArray) => array.value.flatMap(_.asOpt[LayerDefs]).map(d => d.layerId.toString -> d.where).toMap
      // "0:a=1;1:b=2" gives 0 to "a=1" and 1 to "b=2". The split limit of 2 keeps colons inside a
      // where, and an entry without a colon is dropped.
      case _ => defs.split(";").map(_.split(":", 2)).collect { case Array(id, where) => id.trim -> where }.toMap
    }
    byLayer.get(layerId.toString)
  }

  /**
   * Empty gives None and one query stays as it is; more are combined as must clauses of one bool
   * query.
   */
  private def and(queries: Seq[QueryBuilder]): Option[QueryBuilder] = queries match {
    case Seq() => None
    case Seq(query) => Option(query)
    case _ => Option(queries.foldLeft(QueryBuilders.boolQuery())(_ must _))
  }

  /**
   * A layer without a geometry field or geometry type gets no spatial criteria, even when the
   * request has geometry.
   */
  private def getFilters(request: QueryRequest, fields: Fields): (Option[QueryBuilder], Option[DistanceFilter]) = {
    val field = fields.geometryFieldName
    if (field == null || fields.geometryType.isEmpty) {
      return (None, None)
    }
    val isPoint = fields.geometryType.contains(EsriGeometryType.esriGeometryPoint)
    val distanceFilter = for {
      // A distance applies only to a point geometry with a positive number; "0" or text that is
      // not a number gives none.
      point <- request.geometry.collect { case p: Point => p }
      distance <- request.distance.flatMap(d => Try(d.trim.toDouble).toOption) if distance > 0
    } yield DistanceFilter(point, distance, distanceUnit(request.units))
    val geometryFilter = request.geometry.map { geometry =>
      spatialQuery(field, isPoint, geometry, SpatialRel.fromString(request.spatialRel.orNull), distanceFilter)
    }
    // A geohash cell acts as an intersects test with the cell's box, ANDed with any geometry
    // filter.
    val cellFilter = request.geoHash.clean.map { hash =>
      spatialQuery(field, isPoint, GeoHashUtil.getGeoHashBBox(hash), SpatialRel.esriSpatialRelIntersects, None)
    }
    (and(geometryFilter.toSeq ++ cellFilter), distanceFilter)
  }

  // A box on a geo_point field; a degenerate one (a point) is widened, since Elasticsearch rejects it
  private def box(field: String, south: Double, west: Double, north: Double, east: Double): QueryBuilder = {
    // Example: south = north = 10 gives a band from 10 - 1e-7 to 10 + 1e-7. Widening either side
    // widens all four sides.
    val (s, n, w, e) = if (north - south < EPSILON || east - west < EPSILON) {
      (south - EPSILON, north + EPSILON, west - EPSILON, east + EPSILON)
    } else (south, north, west, east)
    QueryBuilders.geoBoundingBoxQuery(field).topLeft(n, w).bottomRight(s, e)
  }

  /**
   * Matched on substrings of the lowercased name. "nauticalmile" is tested before "mile", since it
   * contains it. Absent or unknown units mean metres.
   */
  private def distanceUnit(units: Option[String]): DistanceUnit = units.getOrElse("").toLowerCase match {
    case u if u.contains("kilometer") => DistanceUnit.KILOMETERS
    case u if u.contains("nauticalmile") => DistanceUnit.NAUTICALMILES
    case u if u.contains("mile") => DistanceUnit.MILES
    case u if u.contains("foot") || u.contains("feet") => DistanceUnit.FEET
    case _ => DistanceUnit.METERS
  }

  // A WGS84 geometry against the geometry field: geo_point fields take box, polygon and distance queries,
  // geo_shape fields a geo_shape query.
  private def spatialQuery(field: String, isPoint: Boolean, geometry: Geometry, spatialRel: SpatialRel,
                           distance: Option[DistanceFilter]): QueryBuilder = {
    // Envelope intersects compares with the geometry's extent rather than its shape.
    val byEnvelope = spatialRel == SpatialRel.esriSpatialRelEnvelopeIntersects
    val extent = geometry.extent
    if (isPoint) {
      val query = (geometry, distance) match {
        // A distance wins over the geometry's shape; the point is given latitude first.
        case (_, Some(d)) => QueryBuilders.geoDistanceQuery(field).point(d.point.y, d.point.x).distance(d.distance, d.unit)
        case (polygon: Polygon, _) if !byEnvelope =>
          // Esri outer rings run clockwise (negative area), holes counter-clockwise
          def area(ring: Array[Array[Double]]) = ring.zip(ring.drop(1)).map { case (a, b) => a(0) * b(1) - b(0) * a(1) }.sum
          def ringQuery(ring: Array[Array[Double]]) = ring.foldLeft(QueryBuilders.geoPolygonQuery(field))((q, p) => q.addPoint(p(1), p(0)))
          // Shoelace sign: ring (0,0),(0,1),(1,1),(1,0),(0,0) sums to -2, so it is outer. Rings of
          // zero area also count as outer.
          val (outer, holes) = polygon.rings.partition(area(_) <= 0)
          val query = QueryBuilders.boolQuery()
          (if (outer.isEmpty) holes else outer).foreach(ring => query.should(ringQuery(ring)))
          if (outer.nonEmpty) holes.foreach(ring => query.mustNot(ringQuery(ring)))
          query
        case _ => box(field, extent.ymin, extent.xmin, extent.ymax, extent.xmax)
      }
      // Within is treated as intersects for points; only disjoint inverts the test.
      if (spatialRel == SpatialRel.esriSpatialRelDisjoint) QueryBuilders.boolQuery().mustNot(query) else query
    } else {
      val shape = (geometry, distance) match {
        // Circle for a distance, point for a point, the parsed GeoJSON shape for lines, polygons
        // and multipoints, and otherwise (envelope intersects or other geometry types) the
        // extent's box.
        case (_, Some(d)) => ShapeBuilder.newCircleBuilder().center(d.point.x, d.point.y).radius(d.distance, d.unit)
        case (point: Point, _) => ShapeBuilder.newPoint(point.x, point.y)
        case (_: Polygon | _: Polyline | _: MultiPoint, _) if !byEnvelope =>
          val parser = XContentFactory.xContent(XContentType.JSON).createParser(geometry.toGeoJson)
          // Moves the parser onto the opening object, which ShapeBuilder.parse expects as the
          // current token.
          parser.nextToken()
          ShapeBuilder.parse(parser)
        case _ => ShapeBuilder.newEnvelope().topLeft(extent.xmin, extent.ymax).bottomRight(extent.xmax, extent.ymin)
      }
      // Relations other than within and disjoint (contains, touches and so on) are run as
      // intersects.
      val relation = spatialRel match {
        case SpatialRel.esriSpatialRelWithin => ShapeRelation.WITHIN
        case SpatialRel.esriSpatialRelDisjoint => ShapeRelation.DISJOINT
        case _ => ShapeRelation.INTERSECTS
      }
      QueryBuilders.geoShapeQuery(field, shape, relation)
    }
  }

  private def query(config: Config, request: QueryRequest): Option[ResultSet] = {
    val index = request.datasetName
    val layerName = layerOf(request, config)
    val (fields, mapping) = getSchema(config, index, layerName)
    val (criteria, restrictions) = queryParts(request, config, fields)
    // Criteria, restrictions and spatial filters are all ANDed; unlike getQuery, restrictions
    // still apply when the request has no criteria.
    val query = and(criteria ++ restrictions ++ getFilters(request, fields)._1)
    val esClient = ElasticsearchClient.getClient(config.dataStorePath)
    // A size of 0 asks for a count only, so no hits come back; the request's resultOffset is
    // passed along each time.
    def search(aggregations: Seq[AbstractAggregationBuilder] = Seq.empty, size: Int = 0, sort: Option[SortBuilder] = None) =
      esClient.search(index, Array(layerName), Array.empty, query, None, Option(aggregations.toArray), sort,
        Option(size == 0), request.resultOffset, size)._1
    val isPoint = fields.geometryType.contains(EsriGeometryType.esriGeometryPoint)
    // Without an object id field, ids are read from an attribute named "objectid".
    val oidName = fields.oidField.map(_.name).getOrElse("objectid")
    // unmappedType lets the sort run on a type whose mapping lacks the field.
    val oidSort = fields.oidField.map(f => SortBuilders.fieldSort(f.name).order(SortOrder.ASC).unmappedType("long"))
    // all matching ids, up to the cap
    def ids(field: String) = {
      // At most MAX_RECORD_COUNT_ALLOWED ids in ascending object id order; exceeded reports
      // whether more matched. Hits lacking the field give no value.
      val response = search(size = MAX_RECORD_COUNT_ALLOWED, sort = oidSort)
      val values = response.getHits.getHits.flatMap(hit => Option(source(hit).getOrElse(field, null)))
      (values, exceeded(response.getHits.getTotalHits, values.length, request))
    }
    val statistics = request.outStatistics.getOrElse(Array.empty).toSeq

    val result: ResultSet =
      // The flags are tested in order (count, ids, unique ids, extent, lod, statistics or
      // distinct, then features), and the first one set decides the result.
      if (request.returnCountOnly.getOrElse(false)) {
        FeatureSetCountOnly(search().getHits.getTotalHits)
      } else if (request.returnIdsOnly.getOrElse(false)) {
        val (values, exceededLimit) = ids(oidName)
        FeatureSetObjectIdsOnly(oidName, values.map(v => Option(v).getLong()), exceededLimit)
      } else if (request.returnUniqueIdsOnly.getOrElse(false)) {
        // Falls back to the object id name when no unique id field is configured.
        val uniqueIdName = fields.uniqueIdField.map(_.name).getOrElse(oidName)
        val (values, exceededLimit) = ids(uniqueIdName)
        FeatureSetUniqueIdsOnly(uniqueIdName, values.map(_.toString), exceededLimit)
      } else if (request.returnExtentOnly.getOrElse(false)) {
        // Points use one bounds aggregation under the query; shapes scroll every match. With no
        // geometry type the result is the empty extent.
        val extent = if (isPoint) boundsOf(search(Seq(bounds(fields.geometryFieldName))).getAggregations)
          else if (fields.geometryType.isDefined) scanExtent(esClient, index, layerName, query, fields.geometryFieldName)
          else None
        extent.map(e => FeatureSetExtentOnly(e.project(request.outSR))).getOrElse(FeatureSetExtentOnly.empty)
      } else if (request.lod.clean.isDefined) {
        // A dedicated geohash field is preferred; layers of shapes without it get no bins.
        val aggregationField = if (mapping.exists(_.properties.contains(GEO_HASH_FIELD))) Option(GEO_HASH_FIELD)
          else if (isPoint) Option(fields.geometryFieldName) else None
        val bins = aggregationField.map(field => queryBins(config, request, field, statistics, search(_))).getOrElse(Seq.empty)
        val binFields = Array(Field(GEOHASH_ATTRIBUTE, FieldType.EsriString.name, GEOHASH_ATTRIBUTE),
          Field(COUNT_FIELD_NAME, FieldType.EsriInteger.name, COUNT_FIELD_NAME)) ++ statisticFields(statistics)
        FeatureSet(bins.toArray, binFields, GEOHASH_ATTRIBUTE, None, None, request.outSR,
          Option(if (request.lodType.forall(_ == LodType.geohash)) EsriGeometryType.esriGeometryPoint else EsriGeometryType.esriGeometryPolygon),
          binFields.map(f => f.name -> f.alias).toMap)
      } else if (statistics.nonEmpty || request.returnDistinctValues.getOrElse(false)) {
        // one feature per group (statistics) or per distinct combination of the outFields
        val groupNames = (if (statistics.nonEmpty) request.groupByFieldsForStatistics.getOrElse("").split(",").map(_.trim).filter(_.nonEmpty)
          else selectFields(request.outFields, fields).map(_.name)).toList
        // foldRight nests the terms aggregations so that group0 is outermost. Groups [a, b] give
        // group0 on a containing group1 on b containing the statistics; size 0 asks for every
        // term.
        val aggregations = groupNames.zipWithIndex.foldRight(statisticAggregations(statistics)) { case ((name, depth), inner) =>
          val terms = AggregationBuilders.terms("group" + depth).field(name).size(0)
          inner.foreach(terms.subAggregation)
          Seq(terms)
        }
        val response = search(aggregations)
        // Each path to a leaf is one row, whose group keys are added as the recursion returns;
        // with no groups there is one row over all matches.
        def rows(groups: List[String], depth: Int, aggs: Aggregations, docCount: Long): Seq[Map[String, Any]] = groups match {
          case Nil => Seq(statisticAttributes(statistics, aggs, docCount).toMap)
          case name :: rest => aggs.get[Terms]("group" + depth).getBuckets.asScala.flatMap { bucket =>
            rows(rest, depth + 1, bucket.getAggregations, bucket.getDocCount).map(_ + (name -> bucket.getKey))
          }
        }
        val outFields = groupNames.map(n => fields.fields.find(_.name == n).getOrElse(Field(n, FieldType.EsriString.name, n))) ++
          statisticFields(statistics)
        FeatureSet(rows(groupNames, 0, response.getAggregations, response.getHits.getTotalHits).map(Feature(_, None)).toArray,
          outFields.toArray, "", None, None, request.outSR, None, outFields.map(f => f.name -> f.alias).toMap)
      } else {
        // resultRecordCount 50000 gives 10000, and 0 or none gives config.maxRecordCount, also
        // capped at 10000.
        val size = math.min(request.resultRecordCount.filter(_ > 0).getOrElse(config.maxRecordCount), MAX_RECORD_COUNT_ALLOWED)
        val sort = request.orderByFields.clean.map { orderBy =>
          // Elasticsearch search takes one sort here: the first orderByFields entry
          orderBy.split(",").head.trim.split("\\s+") match {
            case Array(name, order) if order.equalsIgnoreCase("DESC") => SortBuilders.fieldSort(name).order(SortOrder.DESC)
            case parts => SortBuilders.fieldSort(parts.head).order(SortOrder.ASC)
          }
        }.orElse(oidSort)
        val response = search(size = size, sort = sort)
        val outFields = selectFields(request.outFields, fields)
        // Formats come only from the mapping; fields without one use DEFAULT_DATE_FORMAT.
        val dateFormats = mapping.map(_.properties.collect { case (n, d) if d.format.isDefined => n -> d.format.get }).getOrElse(Map.empty)
        val features = response.getHits.getHits.map { hit =>
          val values = source(hit)
          val attributes = outFields.map(f => f.name -> attributeValue(f, values.getOrElse(f.name, null), dateFormats)).toMap
          // Geometry is returned unless returnGeometry is false; an unreadable stored geometry
          // gives a feature without one.
          val geometry = if (request.returnGeometry.getOrElse(true)) {
            toGeometry(values.getOrElse(fields.geometryFieldName, null)).map(g => outputGeometry(g, request))
          } else None
          Feature(attributes, geometry)
        }
        FeatureSet(features, outFields, fields.displayField.map(_.name).getOrElse(""), fields.oidField.map(_.name),
          fields.globalIdField.map(_.name), request.outSR, fields.geometryType, outFields.map(f => f.name -> f.alias).toMap,
          exceeded(response.getHits.getTotalHits, features.length, request))
      }
    Option(result)
  }

  /**
   * Total 120, offset 0 and 100 returned give Some(true); otherwise None rather than Some(false).
   */
  private def exceeded(total: Long, returned: Int, request: QueryRequest): Option[Boolean] =
    if (total > request.resultOffset.getInt(0) + returned) Option(true) else None

  private def outFieldNames(outFields: Option[String]): Array[String] =
    outFields.getOrElse("").split(",").map(_.trim).filter(_.nonEmpty)

  // "*" gives every attribute field, a list the listed ones, nothing only the object id
  private def selectFields(outFields: Option[String], fields: Fields): Array[Field] = {
    val attributeFields = fields.fields.filterNot(_.`type` == GEOMETRY)
    outFieldNames(outFields) match {
      case names if names.contains("*") => attributeFields
      case names if names.isEmpty => fields.oidField.toArray
      case names => attributeFields.filter(f => names.exists(_.equalsIgnoreCase(f.name)))
    }
  }

  /**
   * A hit without a source gives an empty map, so every attribute of it reads as null.
   */
  private def source(hit: SearchHit): Map[String, Any] =
    Option(hit.getSourceAsString).map(Json.parse(_).as[Map[String, Any]](Feature.mapOfAnyFormat)).getOrElse(Map.empty)

  // Dates come back as epoch milliseconds whatever form they were indexed in
  private def attributeValue(field: Field, value: Any, dateFormats: Map[String, String]): Any = value match {
    // Parsed with the field's own mapping format, so "2020-01-01" style text and epoch text both
    // become milliseconds.
    case text: String if field.`type` == DATE =>
      Try(Joda.forPattern(dateFormats.getOrElse(field.name, DEFAULT_DATE_FORMAT)).parser.parseMillis(text)).getOrElse(text)
    case number: Double if field.`type` == DATE => number.toLong
    case other => other
  }

  // A stored geometry: a geo_point ("lat,lon", geohash, {lat,lon} or [lon,lat]) or GeoJSON of a geo_shape
  private def toGeometry(value: Any): Option[Geometry] = value match {
    // "10,20" is latitude 10 and longitude 20, giving Point(20, 10); text with non-numeric parts
    // gives None.
    case text: String if text.contains(",") =>
      Try(text.split(",").map(_.trim.toDouble)).toOption.map(latLon => Point(latLon(1), latLon(0)))
    // Any other string is decoded as a geohash; one that fails to decode gives None.
    case hash: String => Try(GeoHash.decodeHash(hash)).toOption.map(p => Point(p.getLon, p.getLat))
    case json: JsValue =>
      val latLon = for (lat <- (json \ "lat").asOpt[Double]; lon <- (json \ "lon").asOpt[Double]) yield Point(lon, lat)
      // A GeoJSON point takes its coordinates; any other value is tried as a bare [lon, lat] array
      // of at least two numbers.
      val coordinates = if ((json \ "type").asOpt[String].exists(_.equalsIgnoreCase("point"))) (json \ "coordinates").asOpt[Array[Double]]
        else json.asOpt[Array[Double]]
      latLon.orElse(coordinates.filter(_.length > 1).map(c => Point(c(0), c(1))))
        .orElse(Option(Geometry.fromGeoJson[Geometry](json.toString)))
    case _ => None
  }

  // Projected to outSR, thinned by maxAllowableOffset, rounded to geometryPrecision decimals
  private def outputGeometry(geometry: Geometry, request: QueryRequest): Geometry = {
    // Projects from WGS84 first, so maxAllowableOffset is in the units of outSR.
    val generalized = GeometryUtils.generalize(GeometryUtils.project(geometry, SR_WGS84, request.outSR), request.maxAllowableOffset)
    val digits = request.geometryPrecision.getInt(-1)
    if (digits < 0) {
      generalized
    } else {
      // With 2 digits, 1.23456 becomes rint(123.456) / 100 = 1.23; a negative or absent
      // geometryPrecision skips rounding.
      val factor = math.pow(10, digits)
      def r(v: Double) = math.rint(v * factor) / factor
      def rs(points: Array[Array[Double]]) = points.map(_.map(r))
      generalized match {
        case p: Point => p.copy(x = r(p.x), y = r(p.y), z = p.z.map(r))
        case e: Extent => e.copy(r(e.xmin), r(e.ymin), r(e.xmax), r(e.ymax))
        case m: MultiPoint => m.copy(points = rs(m.points))
        case l: Polyline => l.copy(paths = l.paths.map(rs))
        case p: Polygon => p.copy(rings = p.rings.map(rs))
      }
    }
  }

  /**
   * A count over "*" or a blank field gets no aggregation and is later read from the document
   * count. Every statistic other than count on a field uses extended stats.
   */
  private def statisticAggregations(statistics: Seq[OutStatistics]): Seq[AbstractAggregationBuilder] = statistics.collect {
    case s if s.onStatisticField.trim.isEmpty || s.onStatisticField.trim == "*" => None
    case s if s.statisticType == StatisticType.Count => Option(AggregationBuilders.count(s.outStatisticFieldName).field(s.onStatisticField))
    case s => Option(AggregationBuilders.extendedStats(s.outStatisticFieldName).field(s.onStatisticField))
  }.flatten

  /**
   * Counts are typed integer and every other statistic double, matching the values
   * statisticAttributes produces.
   */
  private def statisticFields(statistics: Seq[OutStatistics]): Seq[Field] = statistics.map { s =>
    val fieldType = if (s.statisticType == StatisticType.Count) FieldType.EsriInteger else FieldType.EsriDouble
    Field(s.outStatisticFieldName, fieldType.name, s.outStatisticFieldName)
  }

  // Standard deviation and variance are those of a sample (n - 1), as SQL STDDEV and VAR give them
  private def statisticAttributes(statistics: Seq[OutStatistics], aggs: Aggregations, docCount: Long): Seq[(String, Any)] =
    statistics.map { s =>
      // aggs may be null, which falls through to the document count.
      val value: Any = Option(aggs).map(_.get[Aggregation](s.outStatisticFieldName)).orNull match {
        case count: ValueCount => count.getValue
        // A statistic over no values is null rather than 0.
        case stats: ExtendedStats if stats.getCount == 0 => null
        case stats: ExtendedStats =>
          // Elasticsearch gives the population variance; values 1, 2, 3 give 2/3, and 2/3 * 3 / 2
          // = 1. A single value gives 0.
          val variance = if (stats.getCount > 1) stats.getVariance * stats.getCount / (stats.getCount - 1) else 0.0
          s.statisticType match {
            case StatisticType.Sum => stats.getSum
            case StatisticType.Min => stats.getMin
            case StatisticType.Max => stats.getMax
            case StatisticType.Avg => stats.getAvg
            case StatisticType.Var => variance
            case _ => math.sqrt(variance)
          }
        case _ => docCount // count of "*"
      }
      s.outStatisticFieldName -> value
    }

  // Bins of the points: geohash cells, or for the other lod types squares of a grid in lodSR (WGS84 degrees or
  // Web Mercator metres; a level-L bin is the world width / 2^L wide, as EsriGeoHashUtils.calculateLODLevel
  // assumes). Triangles and hexagons are binned as squares.
  private def queryBins(config: Config, request: QueryRequest, field: String, statistics: Seq[OutStatistics],
                        search: Seq[AbstractAggregationBuilder] => SearchResponse): Seq[Feature] = {
    // lod defaults to 1.
    val lod = request.lod.getInt(1)
    val lodType = request.lodType.getOrElse(LodType.geohash)
    def bin(key: String, count: Long, aggs: Aggregations, geometry: Geometry) = {
      val attributes = Map[String, Any](GEOHASH_ATTRIBUTE -> key, COUNT_FIELD_NAME -> count) ++ statisticAttributes(statistics, aggs, count)
      Feature(attributes, if (request.returnGeometry.getOrElse(true)) Option(GeometryUtils.project(geometry, SR_WGS84, request.outSR)) else None)
    }
    if (lodType == LodType.geohash) {
      // The lod is mapped to a valid geohash length; size 0 and shardSize 0 ask for every cell.
      val grid = AggregationBuilders.geohashGrid("bins").field(field).precision(GeoHashUtil.normalizeHashLength(lod)).size(0).shardSize(0)
      statisticAggregations(statistics).foreach(grid.subAggregation)
      search(Seq(grid)).getAggregations.get[GeoHashGrid]("bins").getBuckets.asScala.map { bucket =>
        // Each bin's geometry is its cell's centre, projected to outSR in bin.
        val center = GeoHash.decodeHash(bucket.getKeyAsString)
        bin(bucket.getKeyAsString, bucket.getDocCount, bucket.getAggregations, Point(center.getLon, center.getLat))
      }
    } else {
      val lodInfo = LodUtils.calcBestLod(request.outSR, request.lodSR, Option(lodType), config.adminLodInfos)
      val level = lodInfo.normalizeLod(lod)
      val mercator = lodInfo.lodSR.isWebMercator
      // In degrees, level 3 gives bins 360 / 8 = 45 wide; in Web Mercator, the world width divided
      // by 2^level.
      val binSize = (if (mercator) 2 * HALF_WORLD_MERCATOR else 360.0) / math.pow(2, level)
      val (maxLat, originY) = if (mercator) (MAX_MERCATOR_LAT, -HALF_WORLD_MERCATOR) else (90.0, -90.0)
      def toX(lon: Double) = if (mercator) lon / 180 * HALF_WORLD_MERCATOR else lon
      def toLon(x: Double) = if (mercator) x / HALF_WORLD_MERCATOR * 180 else x
      // Latitudes beyond the Web Mercator limit are clamped before projecting, so polar points
      // fall in the last band.
      def toY(lat: Double) = if (mercator) GeometryUtils.wgs84ToWebMercator(0, math.max(-maxLat, math.min(maxLat, lat)))._2 else lat
      // Inverse Web Mercator latitude for the sphere radius used by the projection.
      def toLat(y: Double) = if (mercator) math.toDegrees(math.atan(math.sinh(y / 6378137.0))) else y
      // With binSize 45 and origin -90, last = ceil(180 / 45) - 1 = 3. From 10 to 50 gives indices
      // 2 to 3, with edges (0, 45) and (45, 90); out-of-range indices are clipped to 0 and last.
      def edges(from: Double, to: Double, origin: Double) = {
        val last = math.ceil((origin.abs * 2) / binSize).toInt - 1
        (math.max(0, math.floor((from - origin) / binSize).toInt) to math.min(last, math.floor((to - origin) / binSize).toInt)).map { i =>
          (i, origin + i * binSize, origin + (i + 1) * binSize)
        }
      }
      // The bins cover only the bounds of the points the query matches; with no point there are no
      // bins.
      val extent = boundsOf(search(Seq(bounds(field))).getAggregations)
      extent.toSeq.flatMap { e =>
        val columns = edges(toX(e.xmin), toX(e.xmax), toX(-180))
        val rows = edges(toY(e.ymin), toY(e.ymax), originY)
        // Rejects the request before running the filters aggregation when there would be more
        // cells than a query may return.
        if (columns.length * rows.length > MAX_RECORD_COUNT_ALLOWED) {
          throw new IllegalArgumentException(s"lod $level gives more than $MAX_RECORD_COUNT_ALLOWED bins")
        }
        // bands [low, high) so that a point on a shared edge goes to one bin only
        def below(edge: Double, max: Double) = if (edge < max) edge - EPSILON / 100 else edge
        val rowAggregation = AggregationBuilders.filters("rows")
        // Rows are latitude bands across every longitude, and columns are longitude bands across
        // every latitude; nesting columns under rows gives one bucket per cell, with statistics
        // per cell.
        for ((i, low, high) <- rows) rowAggregation.filter(i.toString, box(field, toLat(low), -180, below(toLat(high), maxLat), 180))
        val columnAggregation = AggregationBuilders.filters("columns")
        for ((i, low, high) <- columns) columnAggregation.filter(i.toString, box(field, -90, toLon(low), 90, below(toLon(high), 180)))
        statisticAggregations(statistics).foreach(columnAggregation.subAggregation)
        rowAggregation.subAggregation(columnAggregation)
        // clamped so that a Web Mercator outSR can take it
        val clamp = if (request.outSR.isWebMercator) (lat: Double) => math.max(-MAX_MERCATOR_LAT, math.min(MAX_MERCATOR_LAT, lat)) else (lat: Double) => lat
        val rowEdges = rows.map(r => r._1.toString -> r).toMap
        val columnEdges = columns.map(c => c._1.toString -> c).toMap
        for {
          // Cells with no points produce no feature.
          row <- search(Seq(rowAggregation)).getAggregations.get[Filters]("rows").getBuckets.asScala if row.getDocCount > 0
          column <- row.getAggregations.get[Filters]("columns").getBuckets.asScala if column.getDocCount > 0
        } yield {
          val (_, south, north) = rowEdges(row.getKeyAsString)
          val (_, west, east) = columnEdges(column.getKeyAsString)
          val (s, n, w, e) = (toLat(south), toLat(north), toLon(west), toLon(east))
          val polygon = Polygon(Array(Array(Array(w, clamp(s)), Array(w, clamp(n)), Array(e, clamp(n)), Array(e, clamp(s)), Array(w, clamp(s)))))
          // The key is the geohash of the square's centre, and the count is the points in that
          // cell.
          bin(GeoHash.encodeHash((s + n) / 2, (w + e) / 2), column.getDocCount, column.getAggregations, polygon)
        }
      }
    }
  }
}
