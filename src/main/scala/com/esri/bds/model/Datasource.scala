/*
 * Names a data source, its layer and its provider, and reads and writes it as JSON through Play's
 * macro-derived format.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

@JsonIgnoreProperties(ignoreUnknown = true)
case class Datasource(name: String, layerName: String, provider: String = "BDS")

object Datasource {
  implicit val format: Format[Datasource] = Json.format[Datasource]
}
