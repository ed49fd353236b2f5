// Stand-in for the maker's data-store library com.esri.arcgis.bds: the geometry type names of the REST API.
package com.esri.arcgis.bds

/**
 * A geometry type. `name` and `toString` are the wire name, which `fromString` maps back.
 */
sealed abstract class EsriGeometryType(val name: String) extends Product with Serializable {
  override def toString: String = name
}

object EsriGeometryType {
  case object esriGeometryPoint extends EsriGeometryType("esriGeometryPoint")
  case object esriGeometryMultipoint extends EsriGeometryType("esriGeometryMultipoint")
  case object esriGeometryPolyline extends EsriGeometryType("esriGeometryPolyline")
  case object esriGeometryPolygon extends EsriGeometryType("esriGeometryPolygon")
  case object esriGeometryEnvelope extends EsriGeometryType("esriGeometryEnvelope")
  case object esriGeometryLine extends EsriGeometryType("esriGeometryLine")
  case object esriGeometryNull extends EsriGeometryType("esriGeometryNull")
  case object esriGeometryUnknown extends EsriGeometryType("esriGeometryUnknown")

  val values: Seq[EsriGeometryType] = Seq(esriGeometryPoint, esriGeometryMultipoint, esriGeometryPolyline,
    esriGeometryPolygon, esriGeometryEnvelope, esriGeometryLine, esriGeometryNull, esriGeometryUnknown)

  /**
   * Case-insensitive. Null, blank or unknown text gives esriGeometryUnknown.
   */
  def fromString(str: String): EsriGeometryType = {
    Option(str).map(_.trim).flatMap(s => values.find(_.name.equalsIgnoreCase(s))).getOrElse(esriGeometryUnknown)
  }
}
