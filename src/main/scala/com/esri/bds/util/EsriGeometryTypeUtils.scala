/*
 * Adds an isPolygonal test to EsriGeometryType values through an implicit class, and maps a field
 * type string to an optional EsriGeometryType.
 */
package com.esri.bds.util

import com.esri.arcgis.bds.EsriGeometryType

object EsriGeometryTypeUtils {

  implicit class EsriGeometryTypeUtils(geometryType: EsriGeometryType) {

    /** Determine if the incoming type is polygonal or not.
      *
      * @return true if the incoming type is polygonal.
      */
    def isPolygonal: Boolean = {
      geometryType match {
        case EsriGeometryType.esriGeometryEnvelope => true
        case EsriGeometryType.esriGeometryLine => false
        case EsriGeometryType.esriGeometryMultipoint => false
        case EsriGeometryType.esriGeometryPolygon => true
        case EsriGeometryType.esriGeometryPolyline => false
        // Any other type, points included, counts as non-polygonal; only envelopes and polygons
        // return true.
        case _ => false
      }
    }

  }

  def fromEsGeometryType(esFieldType: String, geometryType: EsriGeometryType): Option[EsriGeometryType] = {
    // Case is ignored: "geo_point" yields a point type whatever geometryType is, "geo_shape"
    // returns geometryType, and any other string gives None.
    if ("geo_point".equalsIgnoreCase(esFieldType)) Option(EsriGeometryType.esriGeometryPoint)
    else if ("geo_shape".equalsIgnoreCase(esFieldType)) Option(geometryType)
    else None
  }

}
