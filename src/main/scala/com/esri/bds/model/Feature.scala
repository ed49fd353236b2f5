/*
 * Converts feature records to and from JSON with Play JSON combinators. There are three records: a
 * plain feature with an untyped attribute map and an optional geometry, a map feature that adds
 * layer, display and geometry-type details, and a description that wraps an optional feature with
 * popup text. The untyped attribute map format defined in Feature's companion is reused by
 * MapFeature. Geometry's own Format must be in implicit scope for every Reads and Writes here.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.Reads._

@JsonIgnoreProperties(ignoreUnknown = true)
case class Feature(
                    attributes: Map[String, Any],
                    geometry: Option[Geometry]
                  )

object Feature {
  // Attribute values of unknown types are written as strings; a value that fails to convert becomes null
  implicit val mapOfAnyFormat: Format[Map[String, Any]] = new Format[Map[String, Any]]() {
    // Each entry is converted on its own, so a value that throws turns only its own key into null
    // and the remaining entries are still written.
    override def writes(map: Map[String, Any]): JsValue = {
      Json.obj(map.map { case (s, o) =>
        val ret: (String, Json.JsValueWrapper) = {
          try {
            (s, toJson(o))
          } catch {
            case t: Throwable =>
              t.printStackTrace()
              (s, JsNull)
          }
        }
        ret
      }.toSeq: _*)
    }

    // Chooses the JSON type from the runtime type. For example, 3.5f is widened to the Double 3.5
    // and written as 3.5, a JsObject passes through unchanged, and any other value, including
    // other JsValue kinds, is written as its toString text.
    private def toJson(o: Any): JsValue = {
      o match {
        // Null is tested first so that it never reaches the final case, where calling toString on
        // null would throw.
        case x if x == null => JsNull
        case b: Boolean => JsBoolean(b)
        case str: String => JsString(str)
        case i: Int =>
          try {
            JsNumber(BigDecimal(i))
          } catch {
            case t: Throwable => JsNumber(BigDecimal(0))
          }
        case sh: Short =>
          try {
            JsNumber(BigDecimal(sh))
          } catch {
            case t: Throwable => JsNumber(BigDecimal(0))
          }
        case dbl: Double =>
          try {
            JsNumber(BigDecimal(dbl))
          } catch {
            case t: Throwable => JsNumber(BigDecimal(0))
          }
        case l: Long =>
          try {
            JsNumber(BigDecimal(l))
          } catch {
            case t: Throwable => JsNumber(BigDecimal(0))
          }
        case f: Float =>
          try {
            JsNumber(BigDecimal(f.toDouble))
          } catch {
            case t: Throwable => JsNumber(BigDecimal(0))
          }
        case jso: JsObject => jso
        case x => JsString(x.toString)
      }
    }

    // The input must be a JSON object, because as[Map] throws JsResultException rather than
    // returning a JsError.
    override def reads(jv: JsValue): JsResult[Map[String, Any]] =
      JsSuccess(jv.as[Map[String, JsValue]].map { case (k, v) =>
        k -> (v match {
          case s: JsString => v.as[String]
          case b: JsBoolean => v.as[Boolean]
          case n: JsNumber =>
            // Integral numbers in Long range always come back as Long, so 42 reads as the Long 42.
            // A value such as 1.5 falls through to Double, and a number that matches no branch
            // stays a JsNumber.
            if (n.value.isValidLong) v.as[Long]
            else if (n.value.isValidShort) v.as[Short]
            else if (n.value.isValidInt) v.as[Int]
            else if (n.value.isDecimalDouble) v.as[Double]
            else if (n.value.isDecimalFloat) v.as[Float]
            else v
          // JSON null becomes a Scala null, and writes turns it back into JsNull.
          case _: JsNull.type => null
          case _ => v
        })
      })
  }

  /**
   * The attributes field is required, while a missing or null geometry reads as None.
   */
  implicit val featureReads: Reads[Feature] = (
    (JsPath \ "attributes").read[Map[String, Any]] and
      (JsPath \ "geometry").readNullable[Geometry]
    )(Feature.apply _)

  implicit val featureWrites: Writes[Feature] = (
    (JsPath \ "attributes").write[Map[String, Any]] and
      (JsPath \ "geometry").writeNullable[Geometry]
    )((feature: Feature) => (feature.attributes, feature.geometry))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFeature(
                       layerId: Int,
                       layerName: String,
                       displayFieldName: String,
                       value: String,
                       attributes: Map[String, Any],
                       geometry: Option[Geometry],
                       geometryType: String = EsriGeometryType.esriGeometryPoint.name,
                       hasZ: Option[Boolean] = None,
                       hasM: Option[Boolean] = None
                     )

object MapFeature {
  /**
   * Re-exposed as an implicit here so that MapFeature's combinators below can resolve the
   * attribute map format.
   */
  implicit val mapOfAnyFormat: Format[Map[String, Any]] = Feature.mapOfAnyFormat

  /**
   * When hasZ, hasM or geometry is None, its key is left out of the output.
   */
  implicit val identifyFeatureWrites: OWrites[MapFeature] = (
    (JsPath \ "layerId").write[Int] and
      (JsPath \ "layerName").write[String] and
      (JsPath \ "displayFieldName").write[String] and
      (JsPath \ "value").write[String] and
      (JsPath \ "attributes").write[Map[String, Any]] and
      (JsPath \ "geometry").writeNullable[Geometry] and
      (JsPath \ "geometryType").write[String] and
      (JsPath \ "hasZ").writeNullable[Boolean] and
      (JsPath \ "hasM").writeNullable[Boolean]
    )(unlift(MapFeature.unapply))

  /**
   * geometryType must be present in the input, because the constructor default applies only to
   * Scala callers and not to this reader.
   */
  implicit val identifyFeatureReads: Reads[MapFeature] = (
    (JsPath \ "layerId").read[Int] and
      (JsPath \ "layerName").read[String] and
      (JsPath \ "displayFieldName").read[String] and
      (JsPath \ "value").read[String] and
      (JsPath \ "attributes").read[Map[String, Any]] and
      (JsPath \ "geometry").readNullable[Geometry] and
      (JsPath \ "geometryType").read[String] and
      (JsPath \ "hasZ").readNullable[Boolean] and
      (JsPath \ "hasM").readNullable[Boolean]
    )(MapFeature.apply _)
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureDescription(
                               feature: Option[Feature] = None,
                               htmlPopupType: Option[String] = None,
                               content: Option[String] = None
                             )

object FeatureDescription {
  /**
   * All three fields are optional. An absent key reads as None, and None is left out on write.
   */
  implicit val format: Format[FeatureDescription] = (
    (JsPath \ "feature").formatNullable[Feature] and
      (JsPath \ "htmlPopupType").formatNullable[String] and
      (JsPath \ "content").formatNullable[String]
    )(FeatureDescription.apply, unlift(FeatureDescription.unapply))
}
