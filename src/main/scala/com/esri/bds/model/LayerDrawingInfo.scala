/*
 * Models the drawing settings of a map layer as one renderer, which is either an aggregation (bin)
 * renderer or a simple point, polyline or polygon symbol renderer. The case classes have no-arg
 * constructors that build default instances, and their companions hold Play JSON formats. JSON
 * enters through LayerDrawingInfo.parse or parseDynamicLayers, whose reads try each renderer kind
 * in turn, and leaves through the per-kind writes. combine applies an override drawing info onto a
 * base one: a renderer of the same kind replaces the base or is merged field by field, while a
 * different kind keeps the base. Colors are held as RGBA int arrays and turned into java.awt.Color
 * by parseColor4ub, and default factories pick a renderer by geometry type or by the kind of an
 * existing drawing info.
 */
package com.esri.bds.model

import java.awt.Color

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.bds.Messages
import com.esri.bds.model.LayerDrawingInfo._
import com.esri.bds.util.BdsUtils
import com.esri.rf.HttpException
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Label styling for aggregation bins: an RGBA color array, a font name, and optional size, style
 * and number format. The signature defaults apply only to direct construction, because the JSON
 * reads pass None for missing keys. The get* accessors therefore supply the fallbacks (12,
 * "PLAIN", the shared KMB format) when the values are used. The annotation makes Jackson skip
 * unknown properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Labels(color: Array[Int],
                  font: String,
                  size: Option[Int] = Option(12),
                  style: Option[String] = Option("PLAIN"),
                  format: Option[String] = Option(BdsUtils.DEFAULT_KMB_FORMAT)) {
  /**
   * The no-arg form gives opaque black Arial labels and uses the signature defaults for the
   * optional fields.
   */
  def this() = this(Array(0, 0, 0, 255), "Arial")

  /**
   * Nothing from this instance survives the merge: the overriding labels win as a whole.
   */
  def combine(other: Labels): Labels = other

  /**
   * Converts the array through parseColor4ub, so a short array is padded; for example,
   * Array(0,0,0) becomes opaque black.
   */
  def getColor: Color = parseColor4ub(color)

  def getSize: Int = size.getOrElse(12)

  def getStyle: String = style.getOrElse("PLAIN")

  def getFormat: String = format.getOrElse(BdsUtils.DEFAULT_KMB_FORMAT)
}

/**
 * Names one field and one statistic to compute for each aggregation bin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FieldStatistics(fieldName: String, statisticsType: String) {
  def this() = this("speed", "avg")

  /**
   * The other value replaces this one outright, the same rule Labels.combine follows.
   */
  def combine(other: FieldStatistics): FieldStatistics = other

  /**
   * Builds the output-statistics request with an alias that joins the field and the statistic with
   * an underscore; for example, "speed" and "avg" give "speed_avg". StatisticType.fromString
   * resolves the statistic name.
   */
  def asOutStatistics(): OutStatistics = {
    val statisticTypeObj = StatisticType.fromString(statisticsType)
    new OutStatistics(statisticTypeObj, fieldName, s"${fieldName}_$statisticsType")
  }
}

/**
 * Defines a color and size ramp for aggregation bins, running from a minimum to a maximum color
 * with a pair of size percentages. minValue and maxValue stay None unless they are given. As with
 * Labels, JSON reads leave absent optionals as None, and the getters substitute 100 percent and
 * false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class BinRenderer(`type`: String,
                       minColor: Array[Int],
                       maxColor: Array[Int],
                       minSize: Option[Int] = Option(100),
                       maxSize: Option[Int] = Option(100),
                       minValue: Option[Double] = None,
                       maxValue: Option[Double] = None,
                       normalizeByBinArea: Option[Boolean] = Option(false)) {
  /**
   * The no-arg form uses the "Continuous" type and ramps red from alpha 20 to alpha 255.
   */
  def this() = this("Continuous", Array(255, 0, 0, 20), Array(255, 0, 0, 255))

  def getMinColor: Color = parseColor4ub(minColor)

  def getMaxColor: Color = parseColor4ub(maxColor)

  def getMinSizeAsPercentage: Int = minSize.getOrElse(100)

  def getMaxSizeAsPercentage: Int = maxSize.getOrElse(100)

  /**
   * Converts a percentage to a fraction: Some(150) gives 1.5f, and None gives 1.0f.
   */
  def getMinSizeAsRatio: Float = 0.01f * minSize.getOrElse(100)

  def getMaxSizeAsRatio: Float = 0.01f * maxSize.getOrElse(100)

  def getNormalizeByBinArea: Boolean = normalizeByBinArea.getOrElse(false)

  /**
   * The other renderer replaces this one entirely. As a result, AggregationRenderer.combine always
   * takes its binRenderer from the override.
   */
  def combine(other: BinRenderer): BinRenderer = other
}

/**
 * Holds the aggregation style name and an optional spatial reference id that is used to choose the
 * level-of-detail reference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class GeoHashStyle(style: String = "GeoHash",
                        sr: Option[String] = None) {
  def this() = this("GeoHash")

  /**
   * Uses the configured id only when sr holds non-blank text; for example, Some("4326") builds a
   * SpatialReference from that id. None or Some("  ") falls back to the image's own reference.
   */
  def calcRequestedLodSR(imageSR: SpatialReference): SpatialReference = sr match {
    case Some(srId) if srId != null && !srId.trim.isEmpty =>
      SpatialReference(srId)
    case _ => imageSR
  }

  /**
   * The style always comes from other. The sr also comes from other, unless other has no sr or
   * only whitespace, in which case this sr is kept; for example, this Some("3857") merged with
   * other Some("") gives Some("3857").
   */
  def combine(other: GeoHashStyle): GeoHashStyle = {
    GeoHashStyle(other.style, other.sr match {
      case None => sr
      case Some(otherSR) if otherSR != null && otherSR.trim.isEmpty => sr
      case _ => other.sr
    })
  }
}

/**
 * Border for marker symbols, made of an RGBA color and a width.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Outline(color: Array[Int], width: Double) {
  def this() = this(Array(0, 0, 0, 255), 1.0)
}

/**
 * Marker symbol for point features: type and style codes, RGBA color, size, rotation angle, x and
 * y offsets, and an outline.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleMarkerSymbol(`type`: String, style: String, color: Array[Int], size: Double,
                              angle: Double, xoffset: Double, yoffset: Double,
                              outline: Outline) {
  def this() = this("esriSMS", "esriSMSCircle", Array(255, 0, 0, 255), 8.0, 0.0, 0.0, 0.0, new Outline)

  /**
   * Shortcut for a circle marker with the given color and size, zero angle and offsets, and the
   * default black outline of width 1.
   */
  def this(color: Array[Int], size: Double) = this("esriSMS", "esriSMSCircle", color, size, 0.0, 0.0, 0.0, new Outline)
}

/**
 * Line symbol made of type and style codes, an RGBA color and a width. It is also used as the
 * outline of fill symbols.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleLineSymbol(`type`: String, style: String, color: Array[Int], width: Double) {
  def this() = this("esriSLS", "esriSLSSolid", Array(255, 0, 0, 255), 2.0)

  def this(color: Array[Int], width: Double) = this("esriSLS", "esriSLSSolid", color, width)
}

/**
 * Fill symbol for polygons. Its outline is a full line symbol rather than an Outline.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleFillSymbol(`type`: String, style: String, color: Array[Int], outline: SimpleLineSymbol) {
  /**
   * The default is a solid red fill with a solid black outline of width 2.0.
   */
  def this() = this("esriSFS", "esriSFSSolid", Array(255, 0, 0, 255), new SimpleLineSymbol(Array(0, 0, 0, 255), 2.0))
}

@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait Renderer {
  def combine(other: Renderer): Renderer
}

/**
 * Simple renderer that draws every point with one marker symbol. rotationType and
 * rotationExpression read as None when they are absent. This class also serves as the feature
 * renderer inside an aggregation renderer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class PointRenderer(`type`: String,
                         symbol: SimpleMarkerSymbol,
                         label: String,
                         description: String,
                         rotationType: Option[String] = None,
                         rotationExpression: Option[String] = None) extends Renderer {
  def this() = this("simple", new SimpleMarkerSymbol, "", "")

  def getColor: Color = parseColor4ub(symbol.color)

  def getOutlineColor: Color = parseColor4ub(symbol.outline.color)

  def getOutlineWidth: Double = symbol.outline.width

  /**
   * The override replaces this renderer only when it is also a point renderer; for example,
   * combining with a polygon renderer returns this.
   */
  override def combine(other: Renderer): Renderer = other match {
    case newPointRenderer: PointRenderer => newPointRenderer
    case _ => this
  }
}

/**
 * Simple renderer that fills polygons with one fill symbol.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class PolygonRenderer(`type`: String, symbol: SimpleFillSymbol, label: String, description: String) extends Renderer {
  def this() = this("simple", new SimpleFillSymbol, "", "")

  def getFillColor: Color = parseColor4ub(symbol.color)

  def getOutlineColor: Color = parseColor4ub(symbol.outline.color)

  def getOutlineWidth: Double = symbol.outline.width

  /**
   * Follows the same rule as PointRenderer.combine: only another polygon renderer replaces this
   * one.
   */
  override def combine(other: Renderer): Renderer = other match {
    case newPolygonRenderer: PolygonRenderer => newPolygonRenderer
    case _ => this
  }
}

/**
 * Simple renderer that draws lines with one line symbol.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class PolylineRenderer(`type`: String, symbol: SimpleLineSymbol, label: String, description: String) extends Renderer {
  def this() = this("simple", new SimpleLineSymbol, "", "")

  def getColor: Color = parseColor4ub(symbol.color)

  def getWidth: Double = symbol.width

  /**
   * Only another polyline renderer replaces this one.
   */
  override def combine(other: Renderer): Renderer = other match {
    case newPolylineRenderer: PolylineRenderer => newPolylineRenderer
    case _ => this
  }
}

/**
 * Renderer that groups features into bins styled by binRenderer and labels. It also carries the
 * grid style, per-bin statistics, a minimum bin size in pixels, a level offset, a feature
 * threshold, a point renderer for individual features and an optional background color. JSON reads
 * keep absent optional keys as None, so the signature defaults apply only to Scala construction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class AggregationRenderer(style: String,
                               binRenderer: BinRenderer,
                               `type`: String = "aggregation",
                               geoHashStyle: Option[GeoHashStyle] = Option(new GeoHashStyle),
                               fieldStatistics: Option[FieldStatistics] = None,
                               labels: Option[Labels] = Option(new Labels),
                               minBinSizeInPixels: Option[Int] = Option(10),
                               lodOffset: Option[Int] = Option(0),
                               featureThreshold: Option[Int] = Option(0),
                               featureRenderer: Option[PointRenderer] = Option(new PointRenderer),
                               backgroundColor: Option[Array[Int]] = None) extends Renderer {
  /**
   * The no-arg form uses the "Grid" style with a default bin renderer, and the signature defaults
   * for everything else.
   */
  def this() = this("Grid", new BinRenderer)

  /**
   * Falls back to a default GeoHash style when none is set.
   */
  def getGeoHashStyle: GeoHashStyle = geoHashStyle.getOrElse(new GeoHashStyle)

  /**
   * With no background color set, this uses parseColor4ub's all-zero default, which gives fully
   * transparent black.
   */
  def getBackgroundColor: Color = parseColor4ub(backgroundColor)

  /**
   * Merges an override aggregation renderer onto this one field by field. Any other renderer kind
   * is ignored, and this renderer is returned.
   */
  override def combine(otherRenderer: Renderer): Renderer = {
    otherRenderer match {
      case other: AggregationRenderer =>
        // style and type always come from the override, because they are required fields.
        val newStyle = other.style
        val newType = other.`type`
        val newBinRenderer = binRenderer.combine(other.binRenderer)
        // The optional scalar settings (background, minimum bin size, lod offset, threshold,
        // feature renderer) keep this renderer's value when the override omits them; for example,
        // this lodOffset Some(2) with other None gives Some(2).
        val newBackgroundColor = if (other.backgroundColor.isEmpty) backgroundColor else other.backgroundColor
        // When both sides have a GeoHashStyle, the two are merged, so a blank override sr keeps
        // this renderer's sr.
        val newGeoHashStyle = if (other.geoHashStyle.isEmpty) geoHashStyle else if (geoHashStyle.isEmpty) {
          other.geoHashStyle
        } else {
          Option(geoHashStyle.get.combine(other.geoHashStyle.get))
        }
        // fieldStatistics and labels follow a different rule. When the override omits them, the
        // result has none, even if this renderer had them. When both sides have them, the
        // override's value wins through their combine.
        val newFieldStatistics = if (other.fieldStatistics.isEmpty) None else if (fieldStatistics.isEmpty) {
          other.fieldStatistics
        } else {
          Option(fieldStatistics.get.combine(other.fieldStatistics.get))
        }
        val newLabels = if (other.labels.isEmpty) None else if (labels.isEmpty) other.labels else {
          Option(labels.get.combine(other.labels.get))
        }
        val newMinBinSizeInPixels = if (other.minBinSizeInPixels.isEmpty) minBinSizeInPixels else other.minBinSizeInPixels
        val newLodOffset = if (other.lodOffset.isEmpty) lodOffset else other.lodOffset
        val newFeatureThreshold = if (other.featureThreshold.isEmpty) featureThreshold else other.featureThreshold
        val newFeatureRenderer = if (other.featureRenderer.isEmpty) featureRenderer else other.featureRenderer
        AggregationRenderer(style = newStyle,
          binRenderer = newBinRenderer,
          `type` = newType,
          geoHashStyle = newGeoHashStyle,
          fieldStatistics = newFieldStatistics,
          labels = newLabels,
          minBinSizeInPixels = newMinBinSizeInPixels,
          lodOffset = newLodOffset,
          featureThreshold = newFeatureThreshold,
          featureRenderer = newFeatureRenderer,
          backgroundColor = newBackgroundColor)
      case _ => this
    }
  }
}

/**
 * writeNullable leaves None fields out of the output, and readNullable turns a missing key into
 * None. color and font are required, so reading fails without them.
 */
object Labels {
  implicit val labelsWrites: OWrites[Labels] = (
    (JsPath \ "color").write[Array[Int]] and
      (JsPath \ "font").write[String] and
      (JsPath \ "size").writeNullable[Int] and
      (JsPath \ "style").writeNullable[String] and
      (JsPath \ "format").writeNullable[String]
    ) (unlift(Labels.unapply))
  implicit val labelsReads: Reads[Labels] = (
    (JsPath \ "color").read[Array[Int]] and
      (JsPath \ "font").read[String] and
      (JsPath \ "size").readNullable[Int] and
      (JsPath \ "style").readNullable[String] and
      (JsPath \ "format").readNullable[String]
    ) (Labels.apply _)
}

/**
 * Both keys are required when reading.
 */
object FieldStatistics {
  implicit val fieldStatisticsWrites: OWrites[FieldStatistics] = (
    (JsPath \ "fieldName").write[String] and
      (JsPath \ "statisticsType").write[String]
    ) (unlift(FieldStatistics.unapply))
  implicit val fieldStatisticsReads: Reads[FieldStatistics] = (
    (JsPath \ "fieldName").read[String] and
      (JsPath \ "statisticsType").read[String]
    ) (FieldStatistics.apply _)
}

/**
 * sr is optional in both directions.
 */
object GeoHashStyle {
  implicit val geoHashStyleWrites: OWrites[GeoHashStyle] = (
    (JsPath \ "style").write[String] and
      (JsPath \ "sr").writeNullable[String]
    ) (unlift(GeoHashStyle.unapply))

  implicit val geoHashStyleReads: Reads[GeoHashStyle] = (
    (JsPath \ "style").read[String] and
      (JsPath \ "sr").readNullable[String]
    ) (GeoHashStyle.apply _)
}

/**
 * type and both colors are required; the sizes, the value bounds and the normalization flag are
 * optional.
 */
object BinRenderer {
  implicit val binRendererWrites: OWrites[BinRenderer] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "minColor").write[Array[Int]] and
      (JsPath \ "maxColor").write[Array[Int]] and
      (JsPath \ "minSize").writeNullable[Int] and
      (JsPath \ "maxSize").writeNullable[Int] and
      (JsPath \ "minValue").writeNullable[Double] and
      (JsPath \ "maxValue").writeNullable[Double] and
      (JsPath \ "normalizeByBinArea").writeNullable[Boolean]
    ) (unlift(BinRenderer.unapply))

  implicit val binRendererReads: Reads[BinRenderer] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "minColor").read[Array[Int]] and
      (JsPath \ "maxColor").read[Array[Int]] and
      (JsPath \ "minSize").readNullable[Int] and
      (JsPath \ "maxSize").readNullable[Int] and
      (JsPath \ "minValue").readNullable[Double] and
      (JsPath \ "maxValue").readNullable[Double] and
      (JsPath \ "normalizeByBinArea").readNullable[Boolean]
    ) (BinRenderer.apply _)
}

object Outline {
  implicit val outlineWrites: OWrites[Outline] = (
    (JsPath \ "color").write[Array[Int]] and
      (JsPath \ "width").write[Double]
    ) (unlift(Outline.unapply))

  implicit val outlineReads: Reads[Outline] = (
    (JsPath \ "color").read[Array[Int]] and
      (JsPath \ "width").read[Double]
    ) (Outline.apply _)
}

/**
 * Every marker-symbol key, including the nested outline, is required, so a partial symbol fails to
 * read.
 */
object SimpleMarkerSymbol {
  implicit val smsWrites: OWrites[SimpleMarkerSymbol] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "style").write[String] and
      (JsPath \ "color").write[Array[Int]] and
      (JsPath \ "size").write[Double] and
      (JsPath \ "angle").write[Double] and
      (JsPath \ "xoffset").write[Double] and
      (JsPath \ "yoffset").write[Double] and
      (JsPath \ "outline").write[Outline]
    ) (unlift(SimpleMarkerSymbol.unapply))

  implicit val smsReads: Reads[SimpleMarkerSymbol] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "style").read[String] and
      (JsPath \ "color").read[Array[Int]] and
      (JsPath \ "size").read[Double] and
      (JsPath \ "angle").read[Double] and
      (JsPath \ "xoffset").read[Double] and
      (JsPath \ "yoffset").read[Double] and
      (JsPath \ "outline").read[Outline]
    ) (SimpleMarkerSymbol.apply _)
}

/**
 * All four keys are required, so the JSON of a fill symbol, which has no width, never reads as a
 * line symbol.
 */
object SimpleLineSymbol {
  implicit val slsWrites: OWrites[SimpleLineSymbol] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "style").write[String] and
      (JsPath \ "color").write[Array[Int]] and
      (JsPath \ "width").write[Double]
    ) (unlift(SimpleLineSymbol.unapply))

  implicit val slsReads: Reads[SimpleLineSymbol] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "style").read[String] and
      (JsPath \ "color").read[Array[Int]] and
      (JsPath \ "width").read[Double]
    ) (SimpleLineSymbol.apply _)
}

object SimpleFillSymbol {
  implicit val sfsWrites: OWrites[SimpleFillSymbol] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "style").write[String] and
      (JsPath \ "color").write[Array[Int]] and
      (JsPath \ "outline").write[SimpleLineSymbol]
    ) (unlift(SimpleFillSymbol.unapply))

  implicit val sfsReads: Reads[SimpleFillSymbol] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "style").read[String] and
      (JsPath \ "color").read[Array[Int]] and
      (JsPath \ "outline").read[SimpleLineSymbol]
    ) (SimpleFillSymbol.apply _)
}

object Renderer {
  /**
   * Tries each renderer kind in a fixed order (aggregation, polygon, polyline, point) and keeps
   * the first that reads. Unknown keys are ignored, so this order decides the kind when JSON fits
   * several. For example, a "simple" renderer whose symbol has a width but no outline fails
   * aggregation (no binRenderer) and polygon, then reads as polyline. Errors from the individual
   * attempts are discarded in favor of one message containing the input.
   */
  implicit val rendererFormatter: Format[Renderer] = new Format[Renderer] {
    def reads(json: JsValue): JsResult[Renderer] = {
      Json.fromJson[AggregationRenderer](json) match {
        case JsError(_) =>
          Json.fromJson[PolygonRenderer](json) match {
            case JsError(_) =>
              Json.fromJson[PolylineRenderer](json) match {
                case JsError(_) =>
                  Json.fromJson[PointRenderer](json) match {
                    case JsError(_) =>
                      JsError(s"Failed to parse the Renderer JSON: $json")
                    case JsSuccess(r, path) =>
                      JsSuccess(r, path)
                  }
                case JsSuccess(r, path) =>
                  JsSuccess(r, path)
              }
            case JsSuccess(r, path) =>
              JsSuccess(r, path)
          }
        case JsSuccess(r, path) =>
          JsSuccess(r, path)
      }
    }

    // Each kind is written with its own companion writes, so the output carries no kind marker
    // beyond its fields.
    def writes(renderer: Renderer): JsValue = {
      renderer match {
        case r: AggregationRenderer => Json.toJson(r)(AggregationRenderer.aggregationRendererWrites)
        case r: PolygonRenderer => Json.toJson(r)(PolygonRenderer.polygonRendererWrites)
        case r: PolylineRenderer => Json.toJson(r)(PolylineRenderer.polylineRendererWrites)
        case r: PointRenderer => Json.toJson(r)(PointRenderer.pointRendererWrites)
        case _ => JsNull
      }
    }
  }
}

object PointRenderer {
  /**
   * All keys except the two rotation settings are required when reading.
   */
  implicit val pointRendererWrites: OWrites[PointRenderer] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "symbol").write[SimpleMarkerSymbol] and
      (JsPath \ "label").write[String] and
      (JsPath \ "description").write[String] and
      (JsPath \ "rotationType").writeNullable[String] and
      (JsPath \ "rotationExpression").writeNullable[String]
    ) (unlift(PointRenderer.unapply))

  implicit val pointRendererReads: Reads[PointRenderer] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "symbol").read[SimpleMarkerSymbol] and
      (JsPath \ "label").read[String] and
      (JsPath \ "description").read[String] and
      (JsPath \ "rotationType").readNullable[String] and
      (JsPath \ "rotationExpression").readNullable[String]
    ) (PointRenderer.apply _)
}

object PolygonRenderer {
  implicit val polygonRendererWrites: OWrites[PolygonRenderer] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "symbol").write[SimpleFillSymbol] and
      (JsPath \ "label").write[String] and
      (JsPath \ "description").write[String]
    ) (unlift(PolygonRenderer.unapply))

  implicit val polygonRendererReads: Reads[PolygonRenderer] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "symbol").read[SimpleFillSymbol] and
      (JsPath \ "label").read[String] and
      (JsPath \ "description").read[String]
    ) (PolygonRenderer.apply _)
}

object PolylineRenderer {
  implicit val polylineRendererWrites: OWrites[PolylineRenderer] = (
    (JsPath \ "type").write[String] and
      (JsPath \ "symbol").write[SimpleLineSymbol] and
      (JsPath \ "label").write[String] and
      (JsPath \ "description").write[String]
    ) (unlift(PolylineRenderer.unapply))

  implicit val polylineRendererReads: Reads[PolylineRenderer] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "symbol").read[SimpleLineSymbol] and
      (JsPath \ "label").read[String] and
      (JsPath \ "description").read[String]
    ) (PolylineRenderer.apply _)
}

/**
 * Of the eleven keys, style, binRenderer and type are required when reading. The others are
 * optional and are left out of the output when None.
 */
object AggregationRenderer {
  implicit val aggregationRendererWrites: OWrites[AggregationRenderer] = (
    (JsPath \ "style").write[String] and
      (JsPath \ "binRenderer").write[BinRenderer] and
      (JsPath \ "type").write[String] and
      (JsPath \ "geoHashStyle").writeNullable[GeoHashStyle] and
      (JsPath \ "fieldStatistics").writeNullable[FieldStatistics] and
      (JsPath \ "labels").writeNullable[Labels] and
      (JsPath \ "minBinSizeInPixels").writeNullable[Int] and
      (JsPath \ "lodOffset").writeNullable[Int] and
      (JsPath \ "featureThreshold").writeNullable[Int] and
      (JsPath \ "featureRenderer").writeNullable[PointRenderer] and
      (JsPath \ "backgroundColor").writeNullable[Array[Int]]
    ) (unlift(AggregationRenderer.unapply))

  implicit val aggregationRendererReads: Reads[AggregationRenderer] = (
    (JsPath \ "style").read[String] and
      (JsPath \ "binRenderer").read[BinRenderer] and
      (JsPath \ "type").read[String] and
      (JsPath \ "geoHashStyle").readNullable[GeoHashStyle] and
      (JsPath \ "fieldStatistics").readNullable[FieldStatistics] and
      (JsPath \ "labels").readNullable[Labels] and
      (JsPath \ "minBinSizeInPixels").readNullable[Int] and
      (JsPath \ "lodOffset").readNullable[Int] and
      (JsPath \ "featureThreshold").readNullable[Int] and
      (JsPath \ "featureRenderer").readNullable[PointRenderer] and
      (JsPath \ "backgroundColor").readNullable[Array[Int]]
    ) (AggregationRenderer.apply _)
}

/**
 * Holds one renderer for a layer. The get* accessors either return it as a specific kind or derive
 * shared colors and widths from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerDrawingInfo(renderer: Renderer) {

  /**
   * The default renderer is an aggregation renderer.
   */
  def this() = this(new AggregationRenderer)

  /**
   * None leaves this drawing info unchanged.
   */
  def combine(otherOption: Option[LayerDrawingInfo]): LayerDrawingInfo = otherOption match {
    case None => this
    case Some(other) => combine(other)
  }

  /**
   * Delegates to the renderer's combine, so the base renderer's kind is kept unless the override
   * is of the same kind.
   */
  def combine(other: LayerDrawingInfo): LayerDrawingInfo = LayerDrawingInfo(renderer.combine(other.renderer))

  /**
   * Returns the renderer when it has this kind, and a fresh default of this kind otherwise. The
   * three getters below follow the same pattern, and a caller cannot tell the two cases apart.
   */
  def getAggregationRenderer: AggregationRenderer = renderer match {
    case r: AggregationRenderer => r
    case _ => new AggregationRenderer
  }

  def getPolylineRenderer: PolylineRenderer = renderer match {
    case r: PolylineRenderer => r
    case _ => new PolylineRenderer
  }

  def getPolygonRenderer: PolygonRenderer = renderer match {
    case r: PolygonRenderer => r
    case _ => new PolygonRenderer
  }

  def getPointRenderer: PointRenderer = renderer match {
    case r: PointRenderer => r
    case _ => new PointRenderer
  }

  /**
   * An aggregation renderer gives the color of its nested point feature renderer, and a polygon
   * renderer gives its fill color. The fallback is opaque red.
   */
  def getColor: Color = renderer match {
    case r: AggregationRenderer => r.featureRenderer.get.getColor
    case r: PolylineRenderer => r.getColor
    case r: PolygonRenderer => r.getFillColor
    case r: PointRenderer => r.getColor
    case _ => new Color(255, 0, 0, 255)
  }

  /**
   * A polyline has no separate outline, so its line color doubles as the outline color. The
   * fallback is opaque black.
   */
  def getOutlineColor: Color = renderer match {
    case r: AggregationRenderer => r.featureRenderer.get.getOutlineColor
    case r: PolylineRenderer => r.getColor
    case r: PolygonRenderer => r.getOutlineColor
    case r: PointRenderer => r.getOutlineColor
    case _ => new Color(0, 0, 0, 255)
  }

  /**
   * Points and polygons report their outline width, polylines their line width, and aggregations
   * the outline width of their feature renderer. The fallback is 1.0.
   */
  def getLineWidth: Double = renderer match {
    case r: AggregationRenderer => r.featureRenderer.get.getOutlineWidth
    case r: PolylineRenderer => r.getWidth
    case r: PolygonRenderer => r.getOutlineWidth
    case r: PointRenderer => r.getOutlineWidth
    case _ => 1.0
  }
}

object LayerDrawingInfo {
  /**
   * Serialized as {"renderer": ...}, delegating the inner value to Renderer's Format.
   */
  implicit val layerDrawingInfoWrites: OWrites[LayerDrawingInfo] = {
    (JsPath \ "renderer").write[Renderer].contramap(unlift(LayerDrawingInfo.unapply))
  }
  implicit val layerDrawingInfoReads: Reads[LayerDrawingInfo] = {
    (JsPath \ "renderer").read[Renderer].map(LayerDrawingInfo(_))
  }

  /**
   * A validation error becomes None rather than an exception.
   */
  private def parseJsValue(json: JsValue): Option[LayerDrawingInfo] = {
    json.validate[LayerDrawingInfo] match {
      case s: JsSuccess[LayerDrawingInfo] => Option(s.get)
      case _: JsError => None
    }
  }

  private def parseString(str: Option[String]): Option[LayerDrawingInfo] = {
    val strValue = str.getOrElse("{}")
    try {
      val json = Json.parse(strValue).as[JsObject]
      parseJsValue(json)
    } catch {
      case e: Throwable =>
        throw new HttpException(400, Messages.getString("BDS_INVALID_LAYER_DRAWING_INFO_JSON", strValue), e)
    }
  }

  /**
   * Missing input and JSON that fails to read both give None; this method never throws for bad
   * drawing info.
   */
  def parse(jsValue: Option[JsValue]): Option[LayerDrawingInfo] = jsValue.flatMap(parseJsValue)

  /**
    * Extracts drawing information for layer ID 0 from the given dynamic layer definitions.
    *
    * @param str the layer definitions string
    * @return the drawing information
    */
  def parseDynamicLayers(str: Option[String]): Option[LayerDrawingInfo] = {
    // Missing input is treated as an empty array, which finds no entry and returns None.
    val strValue = str.getOrElse("[]")
    try {
      val jsonArr = Json.parse(strValue).as[Array[JsObject]]
      val jsonOpt = jsonArr.find(item => (item \ "id").toString.equals("0"))
      jsonOpt.map(json => (json \ "drawingInfo").as[JsValue]).flatMap(jsValue => parseJsValue(jsValue))
    } catch {
      // Text that is not a JSON array of objects, or a matched entry without drawingInfo, becomes
      // an HTTP 400 whose message includes the raw text. A drawingInfo that is present but fails
      // to read yields None instead.
      case e: Throwable =>
        throw new HttpException(400, Messages.getString("BDS_INVALID_LAYER_DRAWING_INFO_JSON", strValue), e)
    }
  }

  /**
   * An absent color uses the default array, which is fully transparent black unless the caller
   * passes another default.
   */
  def parseColor4ub(colorArrayOpt: Option[Array[Int]], default: Array[Int] = Array[Int](0, 0, 0, 0)): Color = {
    parseColor4ub(colorArrayOpt.getOrElse(default))
  }

  /**
   * Pads short arrays. Length 0 gives opaque black, [255] gives opaque red, and [255,128,0] gives
   * orange with alpha 255. Four or more entries use the first four as RGBA. java.awt.Color rejects
   * any component outside 0 to 255 with an IllegalArgumentException.
   */
  def parseColor4ub(colorArray: Array[Int]): Color = colorArray.length match {
    case 0 => new Color(0, 0, 0, 255)
    case 1 => new Color(colorArray(0), 0, 0, 255)
    case 2 => new Color(colorArray(0), colorArray(1), 0, 255)
    case 3 => new Color(colorArray(0), colorArray(1), colorArray(2), 255)
    case _ => new Color(colorArray(0), colorArray(1), colorArray(2), colorArray(3))
  }

  /**
   * Takes the nested renderer.featureRenderer and rewraps it under a top-level "renderer" key, so
   * the result reads as a drawing info holding a point renderer. With no input it returns
   * Some(JsNull) rather than None.
   */
  def getFeatureRenderer(drawingInfoOption: Option[JsValue]): Option[JsValue] = {
    if (drawingInfoOption.isDefined) {
      val drawingInfo = drawingInfoOption.get
      val renderer = drawingInfo \ "renderer"
      val featureRenderer = renderer \ "featureRenderer"
      Option(new JsObject(Seq("renderer" -> featureRenderer)))
    } else {
      Option(JsNull)
    }
  }

  /**
    * Creates a default drawing info that matches the given drawing info renderer type.
    *
    * @param other the other optional drawing info
    * @return a drawing info with default settings
    */
  def createDefaultByType(other: Option[LayerDrawingInfo]): LayerDrawingInfo = {
    // Keeps only the renderer kind of the given drawing info and discards its settings. None, or
    // any kind other than polyline, polygon or point, gives a default aggregation renderer.
    other match {
      case None => LayerDrawingInfo(new AggregationRenderer)
      case Some(info) =>
        info.renderer match {
          case _: PolylineRenderer => LayerDrawingInfo(new PolylineRenderer)
          case _: PolygonRenderer => LayerDrawingInfo(new PolygonRenderer)
          case _: PointRenderer => LayerDrawingInfo(new PointRenderer)
          case _ => LayerDrawingInfo(new AggregationRenderer)
        }
    }
  }

  /**
   * Points default to aggregation, lines and polylines to polyline rendering, and envelopes and
   * polygons to polygon rendering. Multipoints get simple point markers, and any other geometry
   * type falls back to aggregation.
   */
  def getDefault(geometryType: EsriGeometryType): LayerDrawingInfo = {
    geometryType match {
      case EsriGeometryType.esriGeometryPoint => LayerDrawingInfo(new AggregationRenderer)
      case EsriGeometryType.esriGeometryPolyline | EsriGeometryType.esriGeometryLine => LayerDrawingInfo(new PolylineRenderer)
      case EsriGeometryType.esriGeometryEnvelope | EsriGeometryType.esriGeometryPolygon => LayerDrawingInfo(new PolygonRenderer)
      case EsriGeometryType.esriGeometryMultipoint => LayerDrawingInfo(new PointRenderer)
      case _ => LayerDrawingInfo(new AggregationRenderer)
    }
  }
}
