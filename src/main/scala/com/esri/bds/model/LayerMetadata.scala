/*
 * Holds static layer metadata and per-layer dynamic bounds, merges two dynamic records into a new
 * one, and keeps a shared thread-safe map of dynamic records keyed by string.
 */
package com.esri.bds.model

import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerMetadata(id: Int, name: String, fields: Fields, geometryType: Option[EsriGeometryType] = None) {
}

object LayerMetadata

case class LayerDynamicMetadata(id: Int, name: String, extent: Extent, timeExtent: Array[Long], lastTimeStamp: Long = 0L) {
  // Merges two layers: widest time span, combined extent and the latest timestamp
  def union(other: LayerDynamicMetadata) = {
    val lastTs = Math.max(lastTimeStamp, other.lastTimeStamp)
    // A time extent shorter than two entries counts as unset, so [10,50] and [20,90] give [10,90].
    val minMaxTimeExtent = if (timeExtent.length > 1 && other.timeExtent.length > 1) {
      Array[Long](Math.min(timeExtent(0), other.timeExtent(0)), Math.max(timeExtent(1), other.timeExtent(1)))
    } else if (timeExtent.length > 1) {
      timeExtent
    } else {
      // Used when this side is unset, so the result may be another short array.
      other.timeExtent
    }
    val ext = extent.union(other.extent)
    // The merged record keeps this record's id and name.
    LayerDynamicMetadata(id, name, ext, minMaxTimeExtent, lastTs)
  }
}

object LayerDynamicMetadata {
  val cache = new ConcurrentHashMap[String, LayerDynamicMetadata]
}
