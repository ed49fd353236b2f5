/*
 * Holds a set of request parameters for one named dataset as an immutable value, keeping most of
 * them as raw, unparsed optional strings.
 */
package com.esri.bds.model

import com.esri.bds.util.GeometryUtils._

/**
 * Only datasetName must be given; bboxSR and imageSR default to SR_WGS84 from GeometryUtils, and
 * every other field defaults to None.
 */
case class ExportMapRequest(
  datasetName: String,
  bbox: Option[String] = None,
  bboxSR: SpatialReference = SR_WGS84,
  layers: Option[String] = None,
  layerDefs: Option[String] = None,
  size: Option[String] = None,
  imageSR: SpatialReference = SR_WGS84,
  format: Option[String] = None,
  transparent: Option[Boolean] = None,
  dpi: Option[String] = None,
  time: Option[String] = None,
  layerTimeOptions: Option[String] = None,
  dynamicLayers: Option[String] = None,
  mapScale: Option[String] = None
)
