/*
 * Holds the dataset name for a legend request, with optional dynamic layers.
 */
package com.esri.bds.model

case class LegendRequest(
  datasetName: String,
  dynamicLayers: Option[String] = None
)
