/*
 * Models a map export result (image href, size, extent, scale and level) that both Play JSON and
 * Jackson can read and write.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Format, Json}

object ExportMapResult {
  /**
   * The macro builds the JSON keys from the field names, so renaming a field changes the JSON.
   */
  implicit val format: Format[ExportMapResult] = Json.format[ExportMapResult]
}
/**
 * Jackson skips JSON keys that match no field instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ExportMapResult(
                            href: String,
                            width: Int = 400,
                            height: Int = 400,
                            extent: Extent = new Extent,
                            scale: Double = 0.0,
                            lod: Int = 0
                          )
