/*
 * Models field schemas and converts Elasticsearch field type names into Esri field type names.
 * FieldType lists every known type name, fromString parses a raw name into one of them, and
 * toEsriFieldType maps that result to an Esri name. Field holds one column's schema, with Play
 * JSON Reads and Writes that fill in or drop optional keys, and Fields groups a column list with
 * its special-role fields.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, Writes}

/**
 * This annotation only affects Jackson; the Play Reads below already ignore keys they do not name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait FieldType { def name: String; override def toString(): String = name }

/**
 * Each case object's name is the exact string used in JSON, and toString returns it, so printing
 * EsDate gives "date".
 */
object FieldType {

  object EsriObjectId extends FieldType { val name = "esriFieldTypeOID" }
  object EsriGlobalId extends FieldType { val name = "esriFieldTypeGlobalID" }
  object EsriGeometry extends FieldType { val name = "esriFieldTypeGeometry" }
  object EsriString extends FieldType { val name = "esriFieldTypeString" }
  object EsriSingle extends FieldType { val name = "esriFieldTypeSingle" }
  object EsriDouble extends FieldType { val name = "esriFieldTypeDouble" }
  object EsriInteger extends FieldType { val name = "esriFieldTypeInteger" }
  object EsriSmallInteger extends FieldType { val name = "esriFieldTypeSmallInteger" }
  object EsriDate extends FieldType { val name = "esriFieldTypeDate" }
  object EsGeoPoint extends FieldType { val name = "geo_point" }
  object EsGeoShape extends FieldType { val name = "geo_shape" }
  object EsString extends FieldType { val name = "string" }
  object EsDouble extends FieldType { val name = "double" }
  object EsFloat extends FieldType { val name = "float" }
  object EsInteger extends FieldType { val name = "integer" }
  object EsShort extends FieldType { val name = "short" }
  object EsLong extends FieldType { val name = "long" }
  object EsDate extends FieldType { val name = "date" }
  object EsBoolean extends FieldType { val name = "boolean" }
  object Unknown extends FieldType { val name = "unknown" }

  // Case-insensitive lookup by type name; unrecognised names give Unknown
  def fromString(str: String): FieldType = str match {
    // Guards are tried top-down and every name is distinct, so at most one can match. A null input
    // fails every equalsIgnoreCase and yields Unknown. For example, "GEO_POINT" matches
    // EsGeoPoint.
    case s if EsriObjectId.name.equalsIgnoreCase(s) => EsriObjectId
    case s if EsriGlobalId.name.equalsIgnoreCase(s) => EsriGlobalId
    case s if EsriGeometry.name.equalsIgnoreCase(s) => EsriGeometry
    case s if EsriString.name.equalsIgnoreCase(s) => EsriString
    case s if EsriSingle.name.equalsIgnoreCase(s) => EsriSingle
    case s if EsriDouble.name.equalsIgnoreCase(s) => EsriDouble
    case s if EsriInteger.name.equalsIgnoreCase(s) => EsriInteger
    case s if EsriSmallInteger.name.equalsIgnoreCase(s) => EsriSmallInteger
    case s if EsriDate.name.equalsIgnoreCase(s) => EsriDate
    case s if EsGeoPoint.name.equalsIgnoreCase(s) => EsGeoPoint
    case s if EsGeoShape.name.equalsIgnoreCase(s) => EsGeoShape
    case s if EsString.name.equalsIgnoreCase(s) => EsString
    case s if EsDouble.name.equalsIgnoreCase(s) => EsDouble
    case s if EsFloat.name.equalsIgnoreCase(s) => EsFloat
    case s if EsInteger.name.equalsIgnoreCase(s) => EsInteger
    case s if EsShort.name.equalsIgnoreCase(s) => EsShort
    case s if EsLong.name.equalsIgnoreCase(s) => EsLong
    case s if EsDate.name.equalsIgnoreCase(s) => EsDate
    case s if EsBoolean.name.equalsIgnoreCase(s) => EsBoolean
    case _ => Unknown
  }

  // Maps an Elasticsearch field type name to the matching Esri field type name
  def toEsriFieldType(esFieldType: String): String = {
    // Only Elasticsearch names are mapped. An Esri name such as "esriFieldTypeString" parses to
    // EsriString, falls to the default case and returns "unknown".
    fromString(esFieldType) match {
      case fieldType if fieldType == EsGeoPoint || fieldType == EsGeoShape => EsriGeometry.name
      // Booleans have no Esri counterpart here, so "boolean" becomes esriFieldTypeString.
      case fieldType if fieldType == EsString || fieldType == EsBoolean => EsriString.name
      case fieldType if fieldType == EsDouble => EsriDouble.name
      case fieldType if fieldType == EsFloat => EsriSingle.name
      // Both "integer" and "long" become esriFieldTypeInteger, so the two cannot be told apart
      // from the result.
      case fieldType if fieldType == EsInteger || fieldType == EsLong => EsriInteger.name
      case fieldType if fieldType == EsShort => EsriSmallInteger.name
      case fieldType if fieldType == EsDate => EsriDate.name
      case _ => Unknown.name
    }
  }

}

/**
 * Groups a column list with optional role fields. geometryFieldName is a plain String and may be
 * null, as in Fields.empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Fields(oidField: Option[Field],
                  globalIdField: Option[Field],
                  uniqueIdField: Option[Field],
                  geometryFieldName: String,
                  startTimeField: Option[Field],
                  endTimeField: Option[Field],
                  displayField: Option[Field],
                  trackIdField: Option[Field],
                  fields: Array[Field],
                  geometryType: Option[EsriGeometryType] = None
                 ) {
  /**
   * Concatenates the names of the object-id, global-id and unique-id fields in that order and
   * skips absent ones. Duplicates are kept, so if two roles hold the same field its name appears
   * twice.
   */
  def getReservedFieldNames: Array[String] = {
    oidField.map(field => Array(field.name)).getOrElse(Array.empty[String]) ++
      globalIdField.map(field => Array(field.name)).getOrElse(Array.empty[String]) ++
      uniqueIdField.map(field => Array(field.name)).getOrElse(Array.empty[String])
  }
}

object Fields {
  /**
   * Every Option is None and fields is empty, but geometryFieldName is null, so callers must check
   * it before use.
   */
  def empty = new Fields(None, None, None, null, None, None, None, None, Array.empty, None)
}

/**
 * These defaults apply only when a Field is built in code: domain is null and length is Some(50).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Field(name: String,
                 `type`: String = "",
                 alias: String = "",
                 domain: String = null,
                 editable: Boolean = false,
                 nullable: Boolean = false,
                 length: Option[Int] = Option(50),
                 geometryType: Option[EsriGeometryType] = None)

object Field {
  import play.api.libs.json.Reads._

  /**
   * The read fails if name, type or alias is missing. A missing domain becomes null, and missing
   * editable or nullable becomes false. A missing length stays None rather than taking the
   * constructor's 50. geometryType is never read, so it stays None.
   */
  implicit val fieldReads: Reads[Field] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "type").read[String] and
      (JsPath \ "alias").read[String] and
      (JsPath \ "domain").readNullable[String] and
      (JsPath \ "editable").readNullable[Boolean] and
      (JsPath \ "nullable").readNullable[Boolean] and
      (JsPath \ "length").readNullable[Int]
    ) ((name, aType, alias, domain, editable, nullable, length) =>
    Field(name, aType, alias, domain.orNull, editable.getOrElse(false), nullable.getOrElse(false), length))

  /**
   * Writes seven keys in the reader's order and leaves length out when it is None. geometryType is
   * never written, so a write-then-read round trip loses it.
   */
  implicit val fieldWrites: Writes[Field] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "type").write[String] and
      (JsPath \ "alias").write[String] and
      (JsPath \ "domain").write[String] and
      (JsPath \ "editable").write[Boolean] and
      (JsPath \ "nullable").write[Boolean] and
      (JsPath \ "length").writeNullable[Int]
    ) ((field: Field) => (field.name, field.`type`, field.alias, field.domain, field.editable, field.nullable, field.length))
}
