/*
 * Carries the parameters of a find request against one named dataset; every parameter except the
 * dataset name is optional, and the spatial reference defaults to WGS84 from GeometryUtils.
 */
package com.esri.bds.model

import com.esri.bds.util.GeometryUtils

case class FindRequest(datasetName: String,
                       searchText: Option[String] = None,
                       contains: Option[Boolean] = None,
                       searchFields: Option[String] = None,
                       sr: SpatialReference = GeometryUtils.SR_WGS84,
                       layers: Option[String] = None,
                       layerDefs: Option[String] = None,
                       returnGeometry: Option[Boolean] = None,
                       maxAllowableOffset: Option[String] = None,
                       geometryPrecision: Option[String] = None,
                       dynamicLayers: Option[String] = None,
                       returnZ: Option[Boolean] = None,
                       returnM: Option[Boolean] = None,
                       gdbVersion: Option[String] = None
                      ) {
  /**
   * Only searchText and layers are checked, and only for presence, so Some("") still passes; every
   * other field may stay None.
   */
  def isValid: Boolean = searchText.isDefined && layers.isDefined
}

object FindRequest
