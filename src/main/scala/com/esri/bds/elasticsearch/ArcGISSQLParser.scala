/*
 * Turns an ArcGIS SQL where clause into an Elasticsearch QueryBuilder, giving None when the parser
 * returns null.
 */
package com.esri.bds.elasticsearch

import com.esri.arcgis.bds.sql.elastic.ElasticsearchExpressionParser
import org.elasticsearch.index.query.QueryBuilder

object ArcGISSQLParser {

  def parseWhereClause(whereStr: String): Option[QueryBuilder] = {
    val sdsSqlParser: ElasticsearchExpressionParser = new ElasticsearchExpressionParser(null)
    val builder: QueryBuilder = sdsSqlParser.parse(whereStr)
    Option(builder)
  }

}
