// Stand-in for the maker's data-store library com.esri.arcgis.bds.elastic: delete by query with the plain
// Elasticsearch 2.x client (scroll, then bulk deletes; no server plugin).
package com.esri.arcgis.bds.elastic

import org.elasticsearch.client.Client
import org.elasticsearch.common.unit.TimeValue
import org.elasticsearch.index.query.QueryBuilder
import org.elasticsearch.search.sort.SortOrder

import scala.util.control.NonFatal

/**
 * @param found  the number of matching documents
 * @param failed the number of matching documents not deleted (0 means success)
 * @param error  what stopped the delete, if anything
 */
case class DeleteByQueryResponse(found: Long, failed: Long, error: Option[Throwable])

class DeleteByQuery(client: Client, index: String, indexType: String, query: QueryBuilder) {

  private val PAGE_SIZE = 500
  private val KEEP_ALIVE = TimeValue.timeValueMinutes(1)

  /**
   * Deletes every document of index/type that matches the query, then refreshes the index. Errors are
   * returned in the response, not thrown; documents not deleted then count as failed (at least one).
   */
  def execute(): DeleteByQueryResponse = {
    var found = 0L
    var deleted = 0L
    var failed = 0L
    try {
      var response = client.prepareSearch(index).setTypes(indexType).setQuery(query)
        .setScroll(KEEP_ALIVE).setSize(PAGE_SIZE).addSort("_doc", SortOrder.ASC).setFetchSource(false)
        .execute.actionGet
      found = response.getHits.getTotalHits
      while (response.getHits.getHits.nonEmpty) {
        val bulk = client.prepareBulk
        response.getHits.getHits.foreach { hit =>
          bulk.add(client.prepareDelete(hit.getIndex, hit.getType, hit.getId))
        }
        bulk.execute.actionGet.getItems.foreach { item =>
          if (item.isFailed) failed += 1 else deleted += 1
        }
        response = client.prepareSearchScroll(response.getScrollId).setScroll(KEEP_ALIVE).execute.actionGet
      }
      client.prepareClearScroll.addScrollId(response.getScrollId).execute.actionGet
      client.admin.indices.prepareRefresh(index).execute.actionGet
      DeleteByQueryResponse(found, failed, None)
    } catch {
      case NonFatal(e) => DeleteByQueryResponse(found, math.max(found - deleted, 1L), Option(e))
    }
  }
}
