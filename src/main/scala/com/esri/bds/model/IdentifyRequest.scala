/*
 * Holds the parameters of an identify request against a named dataset. Only datasetName is
 * required; every other field has a default, so callers name just the fields they set. The
 * geometry type defaults to a point and the spatial reference to WGS84.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.bds.EsriGeometryType.esriGeometryPoint
import com.esri.bds.util.GeometryUtils.SR_WGS84

/**
 * Being a case class, a request can be refined with copy(tolerance = Some(5)) while keeping every
 * other field. isValid checks presence only, so Some(0) for tolerance or Some("") for mapExtent
 * still passes.
 */
case class IdentifyRequest(
                            datasetName: String,
                            geometry: Option[Geometry] = None,
                            geometryType: EsriGeometryType = esriGeometryPoint,
                            sr: SpatialReference = SR_WGS84,
                            layers: Option[String] = None,
                            layerDefs: Option[String] = None,
                            time: Option[String] = None,
                            layerTimeOptions: Option[String] = None,
                            tolerance: Option[Int] = None,
                            mapExtent: Option[String] = None,
                            imageDisplay: Option[String] = None,
                            returnGeometry: Option[Boolean] = None,
                            maxAllowableOffset: Option[String] = None,
                            geometryPrecision: Option[String] = None,
                            dynamicLayers: Option[String] = None,
                            returnZ: Option[Boolean] = None,
                            returnM: Option[Boolean] = None,
                            gdbVersion: Option[String] = None
                          ) {
  // An identify request needs a geometry, a tolerance, a map extent and an image display
  def isValid: Boolean = geometry.isDefined && tolerance.isDefined && mapExtent.isDefined &&
    imageDisplay.isDefined
}


/**
 * Empty companion, so it adds nothing beyond the apply and unapply every case class gets.
 */
object IdentifyRequest
