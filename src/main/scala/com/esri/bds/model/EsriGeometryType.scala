/*
 * Maps ESRI geometry type names to a closed set of case objects and picks an ESRI type for an
 * Elasticsearch field type. fromString matches names case-insensitively and falls back to
 * esriGeometryUnknown. fromEsGeometryType builds on fromString and uses a service-supplied type
 * for geo_shape fields.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Supported ESRI geometry types
@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait EsriGeometryType {
  def name: String
  /**
   * Printing a type yields its name, so toString output round-trips through fromString.
   */
  override def toString = name
}

object EsriGeometryType {

  object esriGeometryPoint extends EsriGeometryType {
    val name = "esriGeometryPoint"
  }

  object esriGeometryPolyline extends EsriGeometryType {
    val name = "esriGeometryPolyline"
  }

  object esriGeometryPolygon extends EsriGeometryType {
    val name = "esriGeometryPolygon"
  }

  object esriGeometryEnvelope extends EsriGeometryType {
    val name = "esriGeometryEnvelope"
  }

  object esriGeometryUnknown extends EsriGeometryType {
    val name = "esriGeometryUnknown"
  }

  def fromString(str: String): EsriGeometryType = str match {
    case s if esriGeometryPoint.name.equalsIgnoreCase(s) => esriGeometryPoint
    case s if esriGeometryPolyline.name.equalsIgnoreCase(s) => esriGeometryPolyline
    case s if esriGeometryPolygon.name.equalsIgnoreCase(s) => esriGeometryPolygon
    case s if esriGeometryEnvelope.name.equalsIgnoreCase(s) => esriGeometryEnvelope
    case _ => esriGeometryUnknown
  }

  /**
   * geo_point always yields esriGeometryPoint. geo_shape uses the service-defined type when
   * fromString recognizes it and otherwise uses esriGeometryPolygon, so ("geo_shape",
   * Some("bogus")) gives polygon. Any other field type gives None.
   */
  def fromEsGeometryType(esFieldType: String, serviceDefinedGeometryType: Option[String]): Option[EsriGeometryType] = {
    esFieldType match {
      case eft if "geo_point".equalsIgnoreCase(eft) => Option(esriGeometryPoint)
      case eft if "geo_shape".equalsIgnoreCase(eft) => {
        serviceDefinedGeometryType match {
          case Some(geomTypeStr) => {
            val geomType = fromString(geomTypeStr)
            if (geomType == esriGeometryUnknown) Option(esriGeometryPolygon) else Option(geomType)
          }
          case _ => Option(esriGeometryPolygon)
        }
      }
      case _ => None
    }
  }
}
