/*
 * Parses and validates optional request text into query, geometry, statistics, feature, edit,
 * spatial reference and level-of-detail values. Each method is added to Option[String] through an
 * implicit class. Absent input yields None or a default, while present but unusable input raises
 * an HttpException with status 400. The exception carries a localized message that includes the
 * rejected text. Geometry input is also projected from the input spatial reference to WGS84, and a
 * comma-separated coordinate form is accepted for envelopes and points.
 */
package com.esri.bds.util

import com.esri.arcgis.bds.{EsriGeometryType, LodType}
import com.esri.bds.Messages
import com.esri.bds.model._
import com.esri.rf.HttpException
import org.elasticsearch.index.query.QueryBuilder
import play.api.libs.json.Json
import com.esri.bds.util.GeometryUtils._

import scala.language.implicitConversions

object ValidatorUtils {

  implicit class StringOptionValidation(val option: Option[String]) {

    /**
     * The Boolean in the result marks the match-all case. For example, " 1 = 1 " loses its
     * whitespace, equals "1=1", and gives (None, true) without invoking the parser. Any other
     * clause is parsed into a query builder with false.
     */
    def validateSQL: Option[(Option[QueryBuilder], Boolean)] = {
      option match {
        case Some(sql) =>
          sql.replaceAll("\\s", "") == "1=1" match {
            case true =>
              Option((None, true))
            case _ =>
              try {
                Option((com.esri.bds.elasticsearch.ArcGISSQLParser.parseWhereClause(sql), false))
              } catch {
                case t: Throwable =>
                  throw HttpException(400, Messages.getString("BDS_INVALID_WHERE_SQL", sql), t)
              }
          }
        case _ => None
      }
    }

    /**
     * Absent input is not an error and yields the unknown type. Present text that maps to unknown
     * raises a 400 instead.
     */
    def validateGeometryType: EsriGeometryType = {
      option match {
        case Some(geometryTypeStr) =>
          val geometryType = EsriGeometryType.fromString(geometryTypeStr)
          geometryType match {
            case EsriGeometryType.esriGeometryUnknown =>
              throw HttpException(400, Messages.getString("BDS_INVALID_GEOMETRY_TYPE", geometryTypeStr))
            case _ =>
              geometryType
          }
        case _ => EsriGeometryType.esriGeometryUnknown
      }
    }

    /**
     * The try block wraps both the JSON parse and the projection, so a failure in either one
     * reaches the coordinate-list fallback.
     */
    def validateAndProjectGeometry(geometryType: EsriGeometryType, inSR: SpatialReference): Option[Geometry] = {
      option match {
        case Some(geometryJSON) =>
          try {
            val geometry = Json.parse(geometryJSON).as[Geometry]
            Option(GeometryUtils.project(geometry, inSR, SR_WGS84))
          } catch {
            case t: Throwable =>
              def invalidGeometry = HttpException(400, Messages.getString("BDS_INVALID_GEOMETRY_JSON", geometryJSON), t)
              // Any token that is not numeric turns the whole request into the invalid-geometry
              // 400 rather than a bare NumberFormatException.
              def toCoordinate(str: String) = try str.toDouble catch { case _: NumberFormatException => throw invalidGeometry }
              // Not JSON: accept comma-separated coordinates for envelopes and points
              if (!geometryJSON.trim.startsWith("{") && EsriGeometryType.esriGeometryEnvelope == geometryType &&
                geometryJSON.trim.contains(",") && geometryJSON.trim.split(",").length > 3) {
                // An envelope needs at least four values, and only the first four are used. For
                // example, "1,2,3,4,9" builds an Extent from 1, 2, 3 and 4.
                val bboxArr = geometryJSON.trim.split(",").map(toCoordinate)
                val envelope = Extent(bboxArr(0), bboxArr(1), bboxArr(2), bboxArr(3), Option(inSR))
                Option(GeometryUtils.project(envelope, inSR, SR_WGS84))
              } else if (!geometryJSON.trim.startsWith("{") && EsriGeometryType.esriGeometryPoint == geometryType &&
                geometryJSON.trim.contains(",") && geometryJSON.trim.split(",").length > 1) {
                // A point needs at least two values. For example, "10,20" gives a point with no
                // third value, while "10,20,5" passes 5 as the optional third component.
                val pointArr = geometryJSON.trim.split(",").map(toCoordinate)
                val point = pointArr.length > 2 match {
                  case true =>
                    Point(pointArr(0), pointArr(1), Option(pointArr(2)), Option(inSR))
                  case _ =>
                    Point(pointArr(0), pointArr(1), None, Option(inSR))
                }
                Option(GeometryUtils.project(point, inSR, SR_WGS84))
              } else {
                throw invalidGeometry
              }
          }
        case _ => None
      }
    }

    /**
     * The JSON must be an array. Any parse or shape failure is reported as a 400 that echoes the
     * submitted text.
     */
    def validateOutStatistics: Option[Array[OutStatistics]] = {
      option match {
        case Some(statsJSON) =>
          try {
            Option(Json.parse(statsJSON).as[Array[OutStatistics]])
          } catch {
            case t: Throwable =>
              throw HttpException(400, Messages.getString("BDS_INVALID_OUT_STATISTICS_JSON", statsJSON), t)
          }
        case _ => None
      }
    }

    def validateFeatures: Option[Array[Feature]] = {
      option match {
        case Some(featureJson) =>
          try {
            Option(Json.parse(featureJson).as[Array[Feature]])
          } catch {
            case t: Throwable =>
              throw HttpException(400, Messages.getString("BDS_INVALID_FEATURE_JSON", featureJson), t)
          }
        case _ => None
      }
    }

    def validateEdits: Option[Array[ApplyEdit]] = {
      option match {
        case Some(edits) =>
          try {
            Option(Json.parse(edits).as[Array[ApplyEdit]])
          } catch {
            case t: Throwable =>
              throw HttpException(400, Messages.getString("BDS_INVALID_EDITS_JSON", edits), t)
          }
        case _ => None
      }
    }

    /**
     * Accepts either a bare integer or a JSON object. For example, "4326" gives
     * SpatialReference(Some(4326)), "{...}" falls through to JSON parsing, and a value that fails
     * both raises a 400. Blank or absent input returns defaultValue.
     */
    def getSR(defaultValue: SpatialReference): SpatialReference = {
      option match {
        case Some(value) if !value.trim.isEmpty =>
          try {
            SpatialReference(Option(value.toInt))
          } catch {
            case t: Throwable =>
              try {
                Json.parse(value).as[SpatialReference]
              } catch {
                case tt: Throwable =>
                  throw HttpException(400, Messages.getString("BDS_INVALID_SR", value), tt)
              }
          }
        case _ =>
          defaultValue
      }
    }

    /**
     * The trimmed text is passed to LodType.fromString, and the result is wrapped without any
     * further check. Blank or absent input gives None.
     */
    def getLodType: Option[LodType] = {
      option match {
        case Some(value) if !value.trim.isEmpty => Option(LodType.fromString(value.trim))
        case _ => None
      }
    }
  }
}
