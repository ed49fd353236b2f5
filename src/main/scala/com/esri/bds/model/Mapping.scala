/*
 * Models a field mapping document as case classes and converts it to and from JSON with Play JSON
 * combinators. A Mapping holds field names mapped to EsFieldDetails plus optional
 * TimestampOptions, and its Reads and Writes rely on the implicit formats in the other two
 * companions. The Jackson ignoreUnknown annotation lets Jackson-based parsing skip extra keys.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class TimestampOptions(enabled: Option[Boolean] = Option(true), store: Option[Boolean] = None)

object TimestampOptions {
  /**
   * readNullable turns a missing "enabled" key into None rather than the constructor default
   * Option(true), which applies only when the class is built in code.
   */
  implicit val timestampOptionsReads: Reads[TimestampOptions] = (
    (JsPath \ "enabled").readNullable[Boolean] and
      (JsPath \ "store").readNullable[Boolean]
    ) (TimestampOptions.apply _)
  implicit val timestampOptionsWrites: Writes[TimestampOptions] = (
    (JsPath \ "enabled").writeNullable[Boolean] and
      (JsPath \ "store").writeNullable[Boolean]
    ) ((options: TimestampOptions) => (options.enabled, options.store))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class EsFieldDetails(fieldType: String, format: Option[String] = None, indexLatAndLon: Option[Boolean] = None)

object EsFieldDetails {
  /**
   * "type" is required, so reading fails without it, and the JSON key "lat_lon" feeds
   * indexLatAndLon.
   */
  implicit val esFieldReads: Reads[EsFieldDetails] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "format").readNullable[String] and
      (JsPath \ "lat_lon").readNullable[Boolean]
    ) (EsFieldDetails.apply _)
  implicit val esFieldWrites: Writes[EsFieldDetails] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "format").writeNullable[String] and
      (JsPath \ "lat_lon").writeNullable[Boolean]
    ) ((field: EsFieldDetails) => (field.fieldType, field.format, field.indexLatAndLon))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class Mapping(properties: Map[String, EsFieldDetails], tsOptions: Option[TimestampOptions] = None)

object Mapping {
  implicit val mappingReads: Reads[Mapping] = (
    (JsPath \ "properties").read[Map[String, EsFieldDetails]] and
      (JsPath \ "_timestamp").readNullable[TimestampOptions]
    ) (Mapping.apply _)
  /**
   * writeNullable leaves out "_timestamp" entirely when tsOptions is None.
   */
  implicit val mappingWrites: Writes[Mapping] = (
    (JsPath \ "properties").write[Map[String, EsFieldDetails]] and
      (JsPath \ "_timestamp").writeNullable[TimestampOptions]
    ) ((mapping: Mapping) => (mapping.properties, mapping.tsOptions))
}
