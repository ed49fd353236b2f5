// Stand-in for the maker's data-store library com.esri.arcgis.bds.elastic: data sources, object ids and bulk
// writes over an Elasticsearch 2.x client.
package com.esri.arcgis.bds.elastic

import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong

import com.esri.arcgis.bds.{Defaults, Record}
import org.elasticsearch.action.bulk.BulkItemResponse
import org.elasticsearch.action.index.IndexRequest
import org.elasticsearch.client.Client
import org.elasticsearch.common.bytes.BytesArray
import org.elasticsearch.common.xcontent.XContentHelper
import org.elasticsearch.index.query.QueryBuilders
import org.elasticsearch.search.aggregations.AggregationBuilders
import org.elasticsearch.search.aggregations.metrics.max.Max

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try
import scala.util.control.NonFatal

/**
 * A data source: one index of the cluster (or an alias, resolved to its first index).
 *
 * @param name       the index or alias name
 * @param index      the concrete index
 * @param typeNames  the mapping types of the index
 * @param properties the `_meta` objects of the index's mappings, merged
 */
class DataSource(name: String, index: String, typeNames: Array[String], properties: java.util.Map[String, AnyRef]) {
  def getName: String = name

  def getIndex: String = index

  def getTypeNames: Array[String] = typeNames

  /** The type written to: the first (by name) type that is not reserved, else the index name. */
  def getTypeName: String =
    typeNames.sorted.find(t => !Defaults.RESERVED_TYPE_NAMES.contains(t.toLowerCase)).getOrElse(index)

  def getProperties: java.util.Map[String, AnyRef] = properties

  /** The object id field: the `_meta` key "objectIdField", else "objectid". */
  def getObjectIdField: String = property(DataSource.OBJECT_ID_FIELD_KEY).getOrElse(DataSource.DEFAULT_OBJECT_ID_FIELD)

  /** The global id field: the `_meta` key "globalIdField", else "globalid". */
  def getGlobalIdField: String = property(DataSource.GLOBAL_ID_FIELD_KEY).getOrElse(DataSource.DEFAULT_GLOBAL_ID_FIELD)

  private def property(key: String): Option[String] =
    Option(properties.get(key)).map(_.toString.trim).filter(_.nonEmpty)
}

object DataSource {
  val OBJECT_ID_FIELD_KEY = "objectIdField"
  val GLOBAL_ID_FIELD_KEY = "globalIdField"
  val DEFAULT_OBJECT_ID_FIELD = "objectid"
  val DEFAULT_GLOBAL_ID_FIELD = "globalid"
}

/**
 * Hands out `count` reserved object ids, from `first` on.
 */
class ObjectIdGenerator(first: Long, count: Int) {
  private val next = new AtomicLong(first)

  def getObjectId: Long = {
    val id = next.getAndIncrement
    if (id >= first + count) {
      throw new IllegalStateException(s"All $count reserved object ids have been used")
    }
    id
  }
}

/** The outcome of writing one record. `getId` is the feature's object id. */
class SaveResult(id: String, failureMessage: String) {
  def getId: String = id

  def hasFailed: Boolean = failureMessage != null

  def getFailureMessage: String = failureMessage
}

/** The outcome of a save: a whole-batch failure message, or one result per record in input order. */
class SaveResponse(results: Array[SaveResult], failureMessage: String) {
  def getResults: Array[SaveResult] = results

  def hasFailed: Boolean = failureMessage != null

  def getFailureMessage: String = failureMessage
}

class TcpBDSClient(client: Client) {

  private val MAX_TERMS = 1024
  private val MAX_HITS = 10000

  /**
   * Object ids issued by this JVM, by index: the last one handed out.
   */
  private val lastObjectIds = mutable.HashMap.empty[String, Long]

  /**
   * One data source per index (named after it), plus one per alias (resolved to its first index). The
   * properties are the `_meta` objects of the index's mappings, merged (non-reserved types win).
   */
  def getDataSources: Array[DataSource] = {
    val metaData = client.admin.cluster.prepareState.execute.actionGet.getState.getMetaData
    val indices = metaData.getIndices.asScala.map(cursor => cursor.value).toArray.sortBy(_.getIndex)
    val byIndex = indices.map { indexMetaData =>
      val index = indexMetaData.getIndex
      val mappings = indexMetaData.getMappings.asScala.map(cursor => cursor.value).toArray
      val properties = new java.util.HashMap[String, AnyRef]()
      mappings.sortBy(m => !Defaults.RESERVED_TYPE_NAMES.contains(m.`type`.toLowerCase)).foreach { mapping =>
        mapping.sourceAsMap.get("_meta") match {
          case meta: java.util.Map[_, _] =>
            meta.asScala.foreach { case (key, value) => properties.put(key.toString, value.asInstanceOf[AnyRef]) }
          case _ =>
        }
      }
      new DataSource(index, index, mappings.map(_.`type`), properties)
    }
    val dataSources = mutable.LinkedHashMap(byIndex.map(ds => ds.getName -> ds): _*)
    indices.foreach { indexMetaData =>
      indexMetaData.getAliases.keys.asScala.map(_.value).toSeq.sorted.foreach { alias =>
        if (!dataSources.contains(alias)) {
          val ds = dataSources(indexMetaData.getIndex)
          dataSources.put(alias, new DataSource(alias, ds.getIndex, ds.getTypeNames, ds.getProperties))
        }
      }
    }
    dataSources.values.toArray
  }

  /**
   * Reserves `count` object ids for the data source: they follow both the largest id stored in its index
   * (a max aggregation on its object id field) and the largest one this JVM has handed out for it.
   */
  def getObjectIdGenerator(dataSourceName: String, count: Int): ObjectIdGenerator = {
    val dataSource = findDataSource(dataSourceName)
    val index = dataSource.getIndex
    synchronized {
      val maxAggregation = AggregationBuilders.max("max_oid").field(dataSource.getObjectIdField)
      val response = client.prepareSearch(index).setSize(0).addAggregation(maxAggregation).execute.actionGet
      val maxStored = response.getAggregations.get[Max]("max_oid").getValue
      val stored = if (maxStored.isNaN || maxStored.isInfinite) 0L else maxStored.toLong
      val last = math.max(stored, lastObjectIds.getOrElse(index, 0L))
      lastObjectIds.put(index, last + count)
      new ObjectIdGenerator(last + 1, count)
    }
  }

  /**
   * Writes the records to the data source's index and type in one bulk request with refresh.
   *
   * Insert: creates one document per record (the oid is the document id when > 0, else the store picks
   * one). Update: merges each record's source into the stored document whose `oidFieldName` equals the
   * record's oid, leaving out the source's object id and global id fields (the caller sends placeholders);
   * a record whose oid is not stored fails. The record's time becomes the document's `_timestamp` on
   * insert.
   */
  def saveToBDS(dataSource: DataSource, records: Array[Record], isInsert: Boolean, oidFieldName: String): SaveResponse = {
    try {
      if (isInsert) insert(dataSource, records) else update(dataSource, records, oidFieldName)
    } catch {
      case NonFatal(e) => new SaveResponse(Array.empty, Option(e.getMessage).getOrElse(e.toString))
    }
  }

  /** Makes the data source's writes and deletes searchable. */
  def refresh(dataSourceName: String): Unit = {
    client.admin.indices.prepareRefresh(findDataSource(dataSourceName).getIndex).execute.actionGet
  }

  private def insert(dataSource: DataSource, records: Array[Record]): SaveResponse = {
    if (records.isEmpty) {
      return new SaveResponse(Array.empty, null)
    }
    val bulk = client.prepareBulk.setRefresh(true)
    records.foreach { record =>
      val request = client.prepareIndex(dataSource.getIndex, dataSource.getTypeName)
        .setSource(record.source)
        .setOpType(IndexRequest.OpType.CREATE)
        .setTimestamp(epochMillis(record).toString)
      if (record.oid > 0) {
        request.setId(record.oid.toString)
      }
      bulk.add(request)
    }
    val items = bulk.execute.actionGet.getItems
    val results = records.zip(items).map { case (record, item) =>
      new SaveResult(record.oid.toString, if (item.isFailed) item.getFailureMessage else null)
    }
    new SaveResponse(results, null)
  }

  private def update(dataSource: DataSource, records: Array[Record], oidFieldName: String): SaveResponse = {
    val oidField = Option(oidFieldName).getOrElse(dataSource.getObjectIdField)
    val globalIdField = dataSource.getGlobalIdField
    // stored documents (index, type, id) by object id
    val stored = mutable.HashMap.empty[Long, (String, String, String)]
    records.map(_.oid).distinct.grouped(MAX_TERMS).foreach { batch =>
      val hits = client.prepareSearch(dataSource.getIndex)
        .setQuery(QueryBuilders.termsQuery(oidField, batch.map(Long.box).toSeq.asJava))
        .setFetchSource(Array(oidField), null)
        .setSize(MAX_HITS)
        .execute.actionGet.getHits.getHits
      hits.foreach { hit =>
        Option(hit.getSource).flatMap(source => Option(source.get(oidField)))
          .flatMap(value => Try(BigDecimal(value.toString).toLongExact).toOption)
          .filter(oid => !stored.contains(oid))
          .foreach(oid => stored.put(oid, (hit.getIndex, hit.getType, hit.getId)))
      }
    }

    val bulk = client.prepareBulk.setRefresh(true)
    // per record: the position of its request in the bulk, or the failure message when not stored
    val slots = records.map { record =>
      stored.get(record.oid) match {
        case Some((index, indexType, id)) =>
          val doc = XContentHelper.convertToMap(new BytesArray(record.source), true).v2()
          doc.keySet.asScala.toList.foreach { key =>
            if (key.equalsIgnoreCase(oidField) || key.equalsIgnoreCase(globalIdField)) doc.remove(key)
          }
          bulk.add(client.prepareUpdate(index, indexType, id).setDoc(doc).setRetryOnConflict(3))
          Left(bulk.numberOfActions - 1)
        case None =>
          Right(s"Feature with object id ${record.oid} not found")
      }
    }
    val items = if (bulk.numberOfActions > 0) bulk.execute.actionGet.getItems else Array.empty[BulkItemResponse]
    val results = records.zip(slots).map {
      case (record, Left(slot)) =>
        val item = items(slot)
        new SaveResult(record.oid.toString, if (item.isFailed) item.getFailureMessage else null)
      case (record, Right(message)) =>
        new SaveResult(record.oid.toString, message)
    }
    new SaveResponse(results, null)
  }

  private def epochMillis(record: Record): Long =
    Option(record.time).map(_.atZone(ZoneId.systemDefault).toInstant.toEpochMilli).getOrElse(System.currentTimeMillis)

  private def findDataSource(dataSourceName: String): DataSource =
    getDataSources.find(_.getName.equalsIgnoreCase(dataSourceName)).getOrElse {
      throw new IllegalArgumentException(s"Data source '$dataSourceName' not found")
    }
}
