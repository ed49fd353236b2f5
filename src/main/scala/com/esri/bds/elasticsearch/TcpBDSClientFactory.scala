/*
 * Caches one TcpBDSClient per data store path, wrapping that path's Elasticsearch client.
 */
package com.esri.bds.elasticsearch

import com.esri.arcgis.bds.elastic.TcpBDSClient

import scala.collection.concurrent.TrieMap

object TcpBDSClientFactory {

  val CLIENTS_LOCK = new Object
  val clients = TrieMap[String, TcpBDSClient]()

  /**
   * The lock makes lookup and insert atomic, so concurrent first calls for a path get one shared
   * client.
   */
  def getClient(dataStorePath: String): TcpBDSClient = CLIENTS_LOCK.synchronized {
    clients.get(dataStorePath) match {
      case Some(bdsClient) =>
        bdsClient
      case None =>
        val esClient = ElasticsearchClient.getClient(dataStorePath)
        val bdsClient = new TcpBDSClient(esClient.client)
        clients.put(dataStorePath, bdsClient)
        bdsClient
    }
  }
}
