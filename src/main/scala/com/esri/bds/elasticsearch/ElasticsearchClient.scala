package com.esri.bds.elasticsearch

import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.arcgis.bds.elastic.{DeleteByQuery, DeleteByQueryResponse}
import com.esri.arcgis.discovery.util.KeyUtil
import com.esri.bds.Messages
import com.esri.bds.model.{Feature, RequestInfo}
import com.esri.bds.util.OptionUtils._
import org.apache.commons.codec.binary.Base64
import org.apache.commons.logging.LogFactory
import org.elasticsearch.cluster.metadata.MappingMetaData
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.common.transport.InetSocketTransportAddress
import org.elasticsearch.node.NodeBuilder.nodeBuilder
import org.elasticsearch.action.WriteConsistencyLevel
import org.elasticsearch.action.bulk.BulkResponse
import org.elasticsearch.action.search.{SearchPhaseExecutionException, SearchResponse}
import org.elasticsearch.client.Client
import org.elasticsearch.client.transport.TransportClient
import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder
import org.elasticsearch.search.query.QueryPhaseExecutionException
import org.elasticsearch.search.sort.{SortBuilder, SortOrder}
import org.elasticsearch.plugin.deletebyquery.DeleteByQueryPlugin
import play.api.libs.json.Json

import scala.collection.concurrent.TrieMap
import scala.collection.JavaConversions._

/**
  * Elasticsearch client trait. We should use this client to communicate to Elasticsearch server.
  */
sealed trait ElasticsearchClient extends AutoCloseable {

  val MAX_TERMS_QUERY_LIMIT = 1024

  val TIMESTAMP_FIELD_NAME = "_timestamp"

  val NUM_OF_RETRIES = 1

  val MAX_RECORD_LIMIT_ERROR_MSG_PREFIX = "Result window is too large, from + size must be less than or equal to"

  val MAX_RECORD_LIMIT_ERROR_MSG_SUFFIX = "This limit can be set by changing the [index.max_result_window] index level parameter."

  private val LOGGER = LogFactory.getLog(classOf[ElasticsearchClient])

  /**
   * Lazy, so createElasticSearchClient runs once, on first use, not at construction.
   */
  lazy val client = createElasticSearchClient()

  /**
    * Creates Elasticsearch client.
    * <p>Use this method to create client, use `client` to use it.
    *
    * @return Client.
    */
  def createElasticSearchClient(): Client

  /**
    * Closes the client.
    */
  override def close(): Unit

  /**
    * Checks specified index exists.
    *
    * @param indexName Index name.
    * @return "true" if the index exists, "false" otherwise.
    */
  def doesIndexExists(indexName: String): Boolean = {
    client.admin.indices.prepareExists(indexName).execute().actionGet().isExists
  }

  /**
    * Gets indices from Elasticsearch.
    *
    * @return a sequence of index names.
    */
  def getIndices: Array[String] = {
    client.admin.cluster.prepareState.execute.actionGet.getState.getMetaData.getIndices.keys.toArray map {
      _.toString
    }
  }

  /**
    * Gets the types of the specified index.
    *
    * @param indexName Index name.
    * @return type names, empty if the index doesn't exist.
    */
  def getIndexTypes(indexName: String): Array[String] = {
    if (doesIndexExists(indexName)) {
      val indexNameToUse = if (client.admin.indices.prepareAliasesExist(indexName).execute().actionGet().isExists) {
        // The aliases response is keyed by concrete index name. Only the first index behind the
        // alias is used, and any others are ignored.
        val aliases = client.admin.indices.prepareGetAliases(indexName).execute().actionGet().getAliases
        aliases.keys.head.value
      } else {
        indexName
      }
      // Mappings are keyed by the concrete index, so the lookup must use the resolved name rather
      // than the alias.
      val mappings = client.admin.indices().prepareGetMappings(indexNameToUse).execute().actionGet().getMappings
      mappings.get(indexNameToUse).keys.toArray map {
        _.toString
      }
    } else {
      Array.empty
    }
  }

  /**
    * Checks the type for the specified index exists.
    *
    * @param indexName Index name.
    * @param indexType Index type.
    * @return "true" if the index type exists, "false" otherwise.
    */
  def doesIndexTypeExists(indexName: String, indexType: String): Boolean = {
    if (doesIndexExists(indexName)) {
      client.admin.indices.prepareTypesExists(indexName).setTypes(indexType).execute().actionGet().isExists
    } else {
      false
    }
  }

  /**
    * Gets index type mapping.
    *
    * @param indexName Index name.
    * @param indexType Index type.
    * @return index type mapping. @see org.elasticsearch.cluster.metadata.MappingMetaData
    */
  def getIndexMapping(indexName: String, indexType: String): Option[MappingMetaData] = {
    if (!doesIndexTypeExists(indexName, indexType)) {
      None
    } else {
      val indexNameToUse = if (client.admin.indices.prepareAliasesExist(indexName).execute().actionGet().isExists) {
        val aliases = client.admin.indices.prepareGetAliases(indexName).execute().actionGet().getAliases
        aliases.keys.head.value
      } else {
        indexName
      }
      val response = client.admin().indices().prepareGetMappings(indexNameToUse).execute().actionGet()
      val mapping = response.getMappings().get(indexNameToUse).get(indexType)
      Option(mapping)
    }
  }

  /**
    * Searches data.
    *
    * @param indexName Index name.
    * @param indexTypes Index types.
    * @param fields Fields.
    * @param query The query.
    * @param filter The filter.
    * @param aggregations Aggregations.
    * @param sort Sort.
    * @param returnCountOnly if "true" return only count.
    * @param resultOffset Result offset (for paging).
    * @param maxRecordCount Max record count (for paging).
    * @return Search response and search request string representation tuple.
    */
  def search(indexName: String,
             indexTypes: Array[String],
             fields: Array[String],
             query: Option[QueryBuilder] = None,
             filter: Option[QueryBuilder] = None,
             aggregations: Option[Array[AbstractAggregationBuilder]] = None,
             sort: Option[SortBuilder] = None,
             returnCountOnly: Option[Boolean] = None,
             resultOffset: Option[String] = None,
             maxRecordCount: Int = ElasticsearchClient.DEFAULT_SEARCH_SIZE)
            (implicit numberOfRetries: Int = 0): (SearchResponse, String) = {
    try {
      val request = client.prepareSearch(indexName).setTypes(indexTypes: _*)
      query.foreach(request.setQuery)
      filter.foreach(request.setPostFilter)
      aggregations.foreach(_.foreach(request.addAggregation))
      fields.foreach(request.addField)
      val from = resultOffset.getInt(0)
      // The size set here is replaced by the match below. A count-only request uses size 0, so
      // hits are counted but none are returned.
      request.setFrom(from).setSize(maxRecordCount)
      returnCountOnly match {
        case Some(true) => request.setSize(0)
        case _ => request.setSize(maxRecordCount)
      }
      sort.foreach(request.addSort)
      val response = request.execute().actionGet()
      (response, request.toString)
    } catch {
      // Only one retry is made, since NUM_OF_RETRIES is 1 and the retry passes numberOfRetries +
      // 1. Once retries are used up the guard fails and the exception propagates to the caller.
      case e: Throwable if numberOfRetries < NUM_OF_RETRIES =>
        val newMaxRecordCount = e match {
          case searchException: SearchPhaseExecutionException =>

            searchException.getRootCause match {
              case innerCause: QueryPhaseExecutionException if innerCause.getMessage != null &&
                innerCause.getMessage.indexOf(MAX_RECORD_LIMIT_ERROR_MSG_PREFIX) != -1 &&
                innerCause.getMessage.indexOf(MAX_RECORD_LIMIT_ERROR_MSG_SUFFIX) != -1 =>
                try {
                  // try to extract the max record limit
                  val errorMsg = innerCause.getMessage
                  // The limit is the text between the first "[" and the next "]". For a message
                  // holding "[10000]" the retry uses a size of 10000 less the offset. If parsing
                  // fails, the retry keeps the same size.
                  val limitStartIndex = errorMsg.indexOf("[") + 1
                  val limitEndIndex = errorMsg.indexOf("]", limitStartIndex)
                  val limit = errorMsg.substring(limitStartIndex, limitEndIndex)
                  LOGGER.warn(Messages.getString("BDS_SEARCH_MAX_RECORD_LIMIT", maxRecordCount: Integer, limit.toInt: Integer))
                  limit.toInt - resultOffset.getInt(0)
                } catch {
                  case t: Throwable => maxRecordCount
                }

              case _ => maxRecordCount
            }

          // Other failures are retried once with the same size, so a transient error gets a second
          // attempt.
          case _ => maxRecordCount
        }

        search(indexName, indexTypes, fields, query, filter, aggregations, sort, returnCountOnly, resultOffset, newMaxRecordCount)(numberOfRetries + 1)
    }
  }

  /**
    * Performs bulk inserts to Elasticsearch.
    *
    * @param indexName Index name.
    * @param indexType Index type.
    * @param rows Rows to insert.
    * @return Bulk response and request string representation tuple.
    */
  def bulkInsert(indexName: String, indexType: String, rows: Array[Map[String, Any]]): (BulkResponse, String) = {
    // With refresh, the inserted documents are searchable once this call returns.
    val request = client.prepareBulk.setRefresh(true)
    for (row <- rows) {
      val sourceJSON = Json.toJson(row)(Feature.mapOfAnyFormat).toString()
      val requestToAdd = client.prepareIndex(indexName, indexType).setSource(sourceJSON)
      request.add(requestToAdd)
    }
    val response = request.execute.actionGet
    (response, request.toString)
  }

  /**
    * Performs bulk update to Elasticsearch.
    *
    * @param indexName Index name.
    * @param indexType Index type.
    * @param objectIdFieldName Object id field name.
    * @param rows Rows.
    * @return Bulk response and request string representation tuple.
    */
  def bulkUpdate(indexName: String,
                 indexType: String,
                 objectIdFieldName: String,
                 rows: Array[Map[String, Any]]): (BulkResponse, String) = {
    // toMap keeps the last row for a repeated oid. A row without the oid field throws here because
    // of head on an empty Option.
    val idsToSourceMap = rows.map { row =>
      val oid = row.get(objectIdFieldName).head.toString
      val filteredRow = row.filter(x => x._1 != objectIdFieldName)
      val sourceJSON = Json.toJson(filteredRow)(Feature.mapOfAnyFormat).toString()
      (oid, sourceJSON)
    }.toMap

    // we can only query 1024 oids at a time, so partition the updates by 1024
    val oidsBatches = idsToSourceMap.keys.grouped(MAX_TERMS_QUERY_LIMIT)
    // source rows not yet turned into an update request
    val pendingSources = scala.collection.mutable.Map(idsToSourceMap.toSeq: _*)
    val request = client.prepareBulk
    // ONE means the bulk needs only one active shard copy to proceed.
    request.setConsistencyLevel(WriteConsistencyLevel.ONE)
    // look up the document ids for the oids in the rows
    oidsBatches.foreach { batch =>
      val idsQuery = QueryBuilders.termsQuery(objectIdFieldName, batch.toSeq: _*)
      // Hits are newest first by _timestamp. The first hit seen for an oid takes the update, and
      // later, older hits with the same oid fall to the delete branch below. The size equals the
      // batch size, so one hit per oid fits.
      val hits = client.prepareSearch(indexName).setTypes(indexType).setQuery(idsQuery).addField(objectIdFieldName).addSort(TIMESTAMP_FIELD_NAME, SortOrder.DESC).setFrom(0).setSize(MAX_TERMS_QUERY_LIMIT).execute().actionGet.getHits
      if (hits != null && hits.getHits != null && hits.getHits.length > 0) {
        hits.getHits.foreach { hit =>
          // A hit lacking the field maps to "". It goes to the delete branch unless some row had
          // an empty oid. A non-string value throws ClassCastException.
          val oid = Option(hit.field(objectIdFieldName)).map {
            _.getValue.asInstanceOf[String]
          } getOrElse ""
          // if the oid is in the collection of source rows
          if (pendingSources.contains(oid)) {
            // remove the row from the source collection and add an update request
            val source = pendingSources.remove(oid).get
            // A high retry count lets the update reapply the partial doc when the document changes
            // concurrently, instead of failing on a version conflict.
            val updateRequestBuilder = client.prepareUpdate(hit.getIndex, hit.getType, hit.id).setDoc(source).setRetryOnConflict(1000)
            request.add(updateRequestBuilder)
          } else {
            // otherwise the source row was already used, so delete the doc
            val deleteRequest = client.prepareDelete(hit.index, hit.getType, hit.id)
            request.add(deleteRequest)
          }
        }
      }
    }
    // a bulk with no requests fails validation: no stored document matched, so nothing is updated
    val response = if (request.numberOfActions == 0) new BulkResponse(Array.empty, 0) else request.execute.actionGet
    (response, request.toString)
  }

  /**
    * Deletes by query.
    *
    * @param indexName Index name.
    * @param indexTypes Index types.
    * @param query The query.
    * @param filter The filter.
    * @return DeleteByQueryResponse and request info tuple.
    */
  def deleteByQuery(indexName: String,
                    indexTypes: Array[String],
                    query: Option[QueryBuilder] = None,
                    filter: Option[QueryBuilder] = None): (DeleteByQueryResponse, RequestInfo) = {
    // With neither query nor filter, the bool query has no clauses and matches every document of
    // the type.
    val boolQuery = QueryBuilders.boolQuery()
    if (query.isDefined) {
      boolQuery.must(query.get)
    }
    if (filter.isDefined) {
      boolQuery.must(filter.get)
    }

    val startTime = System.currentTimeMillis()
    // Only the first type is used, and an empty indexTypes array throws here.
    val deleteByQueryAction = new DeleteByQuery(client, indexName, indexTypes(0), boolQuery)
    val response = deleteByQueryAction.execute()
    val totalTime = System.currentTimeMillis() - startTime
    val requestInfo = RequestInfo(response.found, totalTime, response.error.map {
      _.getMessage
    }.getOrElse(""))

    (response, requestInfo)
  }

  private def getOIDFieldName(row: Map[String, Any]): String = row.keys.filter(_.toLowerCase == "objectid").head

}

/**
  * Elasticsearch client companion object.
  * Allows to get/set available clients.
  */
object ElasticsearchClient {

  val DEFAULT_SEARCH_SIZE = 1000

  /**
    * Client instances lock.
    */
  val CLIENTS_LOCK = new Object()

  /**
    * Client instances.
    */
  val clients: TrieMap[String, ElasticsearchClient] = TrieMap[String, ElasticsearchClient]()

  /**
    * Adds test client to clients map.
    *
    * @param dataStorePath Data store path.
    */
  def addTestClient(dataStorePath: String, client: Client): Unit = {
    CLIENTS_LOCK.synchronized {
      clients.put(dataStorePath, new TestEsClient(client))
    }
  }

  /**
    * Return a cached client instance for the server URL.
    * Server URL is the dictionary key.
    *
    * @param dataStorePath Server URL
    * @return ElasticsearchClient instance
    */
  def getClient(dataStorePath: String): ElasticsearchClient = {
    // The lock makes the lookup and insert one step, so concurrent callers for the same path share
    // a single client instead of each creating one.
    CLIENTS_LOCK.synchronized {
      clients.get(dataStorePath) match {
        case Some(esClient) =>
          esClient
        case None =>
          val info = ConnectionInfo.getInfo(Option(dataStorePath))
          // Nothing connects here. The underlying client is built on first access of the lazy
          // client.
          val newClient = if (info.localClient) new LocalEsClient(info) else new RemoteEsClient(info)
          clients.put(dataStorePath, newClient)
          newClient
      }
    }
  }

}

/**
  * Represents remote Elasticsearch client.
  *
  * @param info Connection info.
  */
class RemoteEsClient(info: ConnectionInfo) extends ElasticsearchClient {

  override def createElasticSearchClient(): Client = {
    val settingsBuilder = Settings.settingsBuilder()
      .put("cluster.name", info.clusterName)
      .put("network.server", false)
      .put("node.client", true)
      .put("client.transport.sniff", true)
    // The Authorization header is added only when both user name and password are present. The for
    // is used just for this side effect.
    for {
      userName <- info.userName
      password <- info.password
    } yield {
      val decryptedPassword = KeyUtil.decryptKey(password)
      val credentialsString = Base64.encodeBase64String(s"$userName:$decryptedPassword".getBytes)
      settingsBuilder.put("request.headers.Authorization", s"Basic $credentialsString")
    }
    val client = TransportClient.builder
      .settings(settingsBuilder.build)
      .addPlugin(classOf[DeleteByQueryPlugin])
      .build()

    for (machine <- info.machines) {
      client.addTransportAddress(new InetSocketTransportAddress(new java.net.InetSocketAddress(machine.hostName, machine.port)))
    }

    EsriGeoHashUtils.registerAllStreams()
    client
  }

  /**
   * Calling this before any use forces the lazy client to be built, only to close it.
   */
  override def close() = client.close()

}

/**
  * Represents local Elasticsearch client.
  *
  * @param info Connection info.
  */
class LocalEsClient(info: ConnectionInfo) extends ElasticsearchClient {

  private var node: org.elasticsearch.node.Node = null

  override def createElasticSearchClient(): Client = {
    node = nodeBuilder().clusterName(info.clusterName).client(true).node
    node.client
  }

  /**
   * node stays null until the client is first used, so close before that does nothing.
   */
  override def close() = if (node != null) {
    node.close()
  }

}

/**
  * Represents test Elasticsearch client based on Elasticsearch client.
  *
  * @param externalClient Elasticsearch client.
  */
class TestEsClient(externalClient: Client) extends ElasticsearchClient {
  override def createElasticSearchClient(): Client = {
    externalClient
  }

  /**
   * The external client belongs to the caller, who closes it.
   */
  override def close() = {}
}
