package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._

/*
 * Note the following query response attributes are not supported yet:
 *  - definitionExpression - The returned layer definition properties (from a layer, as specified in the query).
 *  - datumTransformation - The datum transformation to apply when projection geometries, specified as either a 
 *  well-known ID (WKID) or a JSON object.
 *  - parameterValues - The parameter values passed to a query of a layer based on a data store.
 *  - rangeValues - The range values passed to a query of a layer based on a data store.
 *  - histograms - An object defining the histograms to be calculated as part of the layer query.
 *  - disableIdentityTranslation - A Boolean value indicating whether or not to turn off identity based regulation 
 *  of the secure service.
 *  - returnTrueCurves - A Boolean value indicating whether or not to return true curves in output geometries.
 *  - quantizationParameters - The geometries returned in the feature sets are quantized according to the geometry 
 *  type and quantization tolerance specified by the quantizationParameters object.
 *  - returnEnvelope - A Boolean value indicating whether or not the response will include geometry envelope 
 *  properties with each feature.
 */


/**
 * A subset of attributes of JSON objects returned for queries in the ArcGIS ecosystem to form an objects of type <code>ResultSet</code>.
 * 
 * This trait is used during unmarshalling JSON string to typed objects first to determine the typical payload with attribute(s)
 * and then to correctly marshall the underlying typed objects back to string with the correct format so it can be processed seamlessly 
 * by the ArcGIS ecosystem.
 * 
 * @note Unmarshalling tries <code>FeatureSet</code>, <code>FeatureSetCountOnly</code>, <code>FeatureSetObjectIdsOnly</code> and
 * <code>FeatureSetExtentOnly</code> in that order and fails if none of them matches. Marshalling handles <code>FeatureSet</code>, 
 * <code>FeatureSetObjectIdsOnly</code>, <code>FeatureSetUniqueIdsOnly</code>, <code>FeatureSetExtentOnly</code>, 
 * <code>FeatureSetCountOnly</code>, <code>MapFeatureSet</code>, <code>LayerFeatureSet</code>, <code>LayerFeatureSetObjectIdsOnly</code>, 
 * <code>LayerFeatureSetUniqueIdsOnly</code> and <code>LayerFeatureSetCountOnly</code>; anything else is written as JSON null.
 * For example, a <code>FeatureSet</code> necessarily has an attribute called <code>features</code> while a <code>MapFeatureSet</code> 
 * necessarily has an attribute called <code>results</code>. Similarly, a <code>FeatureSetExtentOnly</code> has an attribute called
 * <code>extent</code> while a <code>FeatureSetCountOnly</code> has an attribute <code>count</code>.  
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
trait ResultSet

object ResultSet {
  implicit val resultSetFormatter = new Format[ResultSet] {
    private val requestInfoReads: Reads[RequestInfo] = (
      (__ \ "count").read[Long] and
      (__ \ "timeInMillis").read[Long] and
      (__ \ "request").read[String]
    )(RequestInfo.apply _)

    private val requestInfoWrites: OWrites[RequestInfo] = (
      (__ \ "count").write[Long] and
      (__ \ "timeInMillis").write[Long] and
      (__ \ "request").write[String]
    )(unlift(RequestInfo.unapply))

    def reads(json: JsValue) : JsResult[ResultSet] = {
      // The first reader that succeeds wins, and every reader ignores extra keys, so this order
      // decides the type. FeatureSet needs features, fields, spatialReference and fieldAliases.
      // Any other object that carries count becomes FeatureSetCountOnly, even if it also has an id
      // or objectIds, so a map-service count such as {"id": 0, "count": 5302} loses its id. Map,
      // layer and unique-id variants never come back from this method. When all four readers fail,
      // only the final error is kept, and it holds the whole input in its message.
      Json.fromJson[FeatureSet](json) orElse Json.fromJson[FeatureSetCountOnly](json) orElse 
      Json.fromJson[FeatureSetObjectIdsOnly](json) orElse Json.fromJson[FeatureSetExtentOnly](json) orElse 
      JsError(s"Failed to parse the ResultSet JSON: $json")
    }
    // Every subclass of the sealed trait has a case here and none extends another, so the case
    // order is free and only a null reference reaches JsNull. A new ResultSet subclass needs its
    // own case, or it is written as null.
    def writes(set: ResultSet): JsValue = {
      set match {
        case set: FeatureSet => Json.toJson(set)
        case set: FeatureSetObjectIdsOnly => Json.toJson(set)
        case set: FeatureSetUniqueIdsOnly => Json.toJson(set)
        case set: FeatureSetExtentOnly => Json.toJson(set)
        case set: FeatureSetCountOnly => Json.toJson(set)
        case set: MapFeatureSet => Json.toJson(set)
        case set: LayerFeatureSet => Json.toJson(set)
        case set: LayerFeatureSetObjectIdsOnly => Json.toJson(set)
        case set: LayerFeatureSetUniqueIdsOnly => Json.toJson(set)
        case set: LayerFeatureSetCountOnly => Json.toJson(set)
        case _ => JsNull
      }
    }
  }
}

/**
 * Possible response to a feature set query request on a map service (without layer id). 
 * 
 * Note, layer id is not available in json responses to query request at the Map Service level (without layer id). This means 
 * there is no way to know which feature came from which layer which means there could easily be errors in further processing down
 * the pipeline. It also make it difficult to process a FeatureSet if it contains Feature(s) from multiple layers.
 * 
 * Without the layer id attribute this class is equivalent to a FeatureSet. With layer id, it is possible to assume that the 
 * result sets are grouped by layer id, i.e. within a layer, results are in a FeatureSet. 
 *  
 * This is more like an alternate upside down representation of a FeatureSet with the outer most container for layer id.
 **/
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFeatureSet(results: Array[MapFeature], 
    exceededTransferLimit: Option[Boolean] = Option.empty) extends ResultSet

object MapFeatureSet {
  def empty: MapFeatureSet = new MapFeatureSet(Array.empty[MapFeature], Option.empty)
  
  /**
   * results is required. exceededTransferLimit is optional and is omitted again on write when it
   * is None.
   */
  implicit val mapFeatureSetReads: Reads[MapFeatureSet] = (
    (__ \ "results").read[Array[MapFeature]] and
    (__ \ "exceededTransferLimit").readNullable[Boolean]
  )(MapFeatureSet.apply _)

  implicit val mapFeatureSetWrites: OWrites[MapFeatureSet] = (
    (__ \ "results").write[Array[MapFeature]] and
    (__ \ "exceededTransferLimit").writeNullable[Boolean]
  )(unlift(MapFeatureSet.unapply))
}

/**
 * Response to a feature set query request on a map service layer.
 * 
 * This is almost same as a FeatureSet with an additional layer id attribute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSet(id: Int, features: Array[Feature], fields: Array[Field], 
    objectIdFieldName: Option[String] = Option.empty, 
    globalIdFieldName: JsValue = JsNull,
    spatialReference: SpatialReference = SpatialReference(), 
    geometryType: Option[EsriGeometryType] = Option.empty,
    hasZ: Boolean = false, hasM: Boolean = false
    ) extends ResultSet

object LayerFeatureSet {
  /**
   * The set has no features, and globalIdFieldName stays JsNull, which the writer emits as an
   * explicit null key.
   */
  def empty(id: Int, fields: Array[Field]): LayerFeatureSet = new LayerFeatureSet(id, Array.empty[Feature], fields)
    
  /**
   * globalIdFieldName is read as raw JSON, so the key must be present but may hold null or any
   * value. spatialReference is required too. A missing hasZ or hasM becomes false, and
   * geometryType text is turned into an EsriGeometryType.
   */
  implicit val layerFeatureSetReads: Reads[LayerFeatureSet] = (
    (__ \ "id").read[Int] and
    (__ \ "features").read[Array[Feature]] and
    (__ \ "fields").read[Array[Field]] and
    (__ \ "objectIdFieldName").readNullable[String] and
    (__ \ "globalIdFieldName").read[JsValue] and
    (__ \ "spatialReference").read[SpatialReference] and
    (__ \ "geometryType").readNullable[String] and
    (__ \ "hasZ").readNullable[Boolean] and
    (__ \ "hasM").readNullable[Boolean]
  )((id, features, fields, oid, gid, sr, gt, hasZ, hasM) =>
    LayerFeatureSet(id, features, fields, oid, gid, sr, gt.map(EsriGeometryType.fromString), hasZ.getOrElse(false), hasM.getOrElse(false))
  )
  
  /**
   * Keys are written in this order: id, objectIdFieldName, globalIdFieldName, spatialReference,
   * geometryType, hasZ, hasM, fields, features. This differs from the constructor order.
   * objectIdFieldName and geometryType are left out when empty, hasZ and hasM are always written
   * (false included), and geometryType goes out as its name.
   */
  implicit val layerFeatureSetWrites: Writes[LayerFeatureSet] = (
    (__ \ "id").write[Int] and
    (__ \ "objectIdFieldName").writeNullable[String] and
    (__ \ "globalIdFieldName").write[JsValue] and
    (__ \ "spatialReference").write[SpatialReference] and
    (__ \ "geometryType").writeNullable[String] and
    (__ \ "hasZ").write[Boolean] and
    (__ \ "hasM").write[Boolean] and
    (__ \ "fields").write[Array[Field]] and
    (__ \ "features").write[Array[Feature]]
  )(unlift((l: LayerFeatureSet) => Some(l.id, l.objectIdFieldName, l.globalIdFieldName, l.spatialReference, l.geometryType.map(_.name), 
    l.hasZ, l.hasM, l.fields, l.features)))
}

/**
 * Response to a feature set query request on a feature class/layer.
 * 
 * This is same as the response to a feature set query request on a map service layer with the only difference 
 * being that the latter has an additional layer id attribute. See LayerFeatureSet which is a response to a 
 * feature set query request at a map service layer (with layer id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSet(features: Array[Feature], fields: Array[Field], displayFieldName: String = "", 
    objectIdFieldName: Option[String] = Option.empty, 
    globalIdFieldName: Option[String] = Option.empty, 
    spatialReference: SpatialReference = SpatialReference(), 
    geometryType: Option[EsriGeometryType] = Option.empty, 
    fieldAliases: Map[String, String] = Map.empty, 
    exceededTransferLimit: Option[Boolean] = Option.empty
    ) extends ResultSet 

object FeatureSet {
  /**
   * displayFieldName is "" here, unlike a parsed set that lacked the key, which holds null.
   */
  def empty(fields: Array[Field]): FeatureSet = new FeatureSet(Array.empty[Feature], fields)
  
  /**
   * A missing displayFieldName is stored as null, not as the "" default of the constructor.
   * spatialReference and fieldAliases are required here even though the constructor has defaults
   * for both. A response without them fails this reader, and ResultSet then tries the count
   * reader.
   */
  implicit val featureSetReads: Reads[FeatureSet] = (
    (__ \ "features").read[Array[Feature]] and
    (__ \ "fields").read[Array[Field]] and
    (__ \ "displayFieldName").readNullable[String] and
    (__ \ "objectIdFieldName").readNullable[String] and
    (__ \ "globalIdFieldName").readNullable[String] and
    (__ \ "spatialReference").read[SpatialReference] and
    (__ \ "geometryType").readNullable[String] and
    (__ \ "fieldAliases").read[Map[String, String]] and
    (__ \ "exceededTransferLimit").readNullable[Boolean]
  )((features, fields, dn, oid, gid, sr, gt, fa, etl) =>
    FeatureSet(features, fields, dn.orNull, oid, gid, sr, gt.map(EsriGeometryType.fromString), fa, etl)
  )
  
  /**
   * Unlike the layer variant, globalIdFieldName is an optional string and is left out when absent.
   * The same holds for objectIdFieldName, geometryType and exceededTransferLimit, while
   * displayFieldName and fieldAliases are always written.
   */
  implicit val featureSetWrites: Writes[FeatureSet] = (
    (__ \ "features").write[Array[Feature]] and
    (__ \ "fields").write[Array[Field]] and
    (__ \ "displayFieldName").write[String] and
    (__ \ "objectIdFieldName").writeNullable[String] and
    (__ \ "globalIdFieldName").writeNullable[String] and
    (__ \ "spatialReference").write[SpatialReference] and
    (__ \ "geometryType").writeNullable[String] and
    (__ \ "fieldAliases").write[Map[String, String]] and  
    (__ \ "exceededTransferLimit").writeNullable[Boolean]
  )(unlift((f: FeatureSet) => Some(f.features, f.fields, f.displayFieldName, f.objectIdFieldName, f.globalIdFieldName,  
    f.spatialReference, f.geometryType.map(_.name), f.fieldAliases, f.exceededTransferLimit)))
}

/**
 * A response to a query request for count only. This if from a map service layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetCountOnly(count: Long) extends ResultSet

object FeatureSetCountOnly {
  /**
   * The count is zero.
   */
  def empty = new FeatureSetCountOnly(0L)
  
  implicit val featureSetCountOnlyReads: Reads[FeatureSetCountOnly] = 
    (__ \ "count").read[Long].map{ count => FeatureSetCountOnly(count) }
  
  implicit val featureSetCountOnlyWrites: OWrites[FeatureSetCountOnly] = 
    (__ \ "count").write[Long].contramap(unlift(FeatureSetCountOnly.unapply))
}

/**
 * A response to a query request for count only. This if from a map service.
 * 
 * Unlike the negligible difference between feature layer and map service in response to a query for extent only, there is quite
 * a difference in the responses to a query for feature count only.
 * 
 * Map service:
 * {
 *  "id": 0,
 *   "count": 5302
 * }
 * 
 * Feature layer:
 * {
 *  "count": 5302
 * }
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetCountOnly(id: Int, count: Long) extends ResultSet

object LayerFeatureSetCountOnly {
  def empty(id: Int) = new LayerFeatureSetCountOnly(id, 0L)
  
  /**
   * Both id and count are required. ResultSet reads never use this reader, so it applies only when
   * this type is asked for directly.
   */
  implicit val featureSetCountOnlyReads: Reads[LayerFeatureSetCountOnly] = (
    (__ \ "id").read[Int] and
    (__ \ "count").read[Long]
  )(LayerFeatureSetCountOnly.apply _)
  
  implicit val featureSetCountOnlyWrites: OWrites[LayerFeatureSetCountOnly] = (
    (__ \ "id").write[Int] and
    (__ \ "count").write[Long]
  )(unlift(LayerFeatureSetCountOnly.unapply))
}

/**
 * A response to a query request for extent only. This if from a map service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetExtentOnly(extent: Extent) extends ResultSet

object FeatureSetExtentOnly {
  def empty = new FeatureSetExtentOnly(Extent())
  
  implicit val featureSetExtentOnlyReads: Reads[FeatureSetExtentOnly] = 
    (__ \ "extent").read[Extent].map{ extent => FeatureSetExtentOnly(extent) }
  
  implicit val featureSetExtentOnlyWrites: OWrites[FeatureSetExtentOnly] = 
    (__ \ "extent").write[Extent].contramap(unlift(FeatureSetExtentOnly.unapply))
}

/**
 * A response to a query request for object ids only. This if from a feature class/layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetObjectIdsOnly(objectIdFieldName: String, objectIds: Array[Long], 
    exceededTransferLimit: Option[Boolean] = Option.empty) extends ResultSet

object FeatureSetObjectIdsOnly {
  /**
   * The id list is empty, but the field name given is kept and written back out.
   */
  def empty(objectIdFieldName: String) = new FeatureSetObjectIdsOnly(objectIdFieldName, Array.empty[Long])
  
  /**
   * One format serves both directions. exceededTransferLimit may be absent on input and is omitted
   * on output when it is None.
   */
  implicit val format: OFormat[FeatureSetObjectIdsOnly] = (
    (__ \ "objectIdFieldName").format[String] and
    (__ \ "objectIds").format[Array[Long]] and
    (__ \ "exceededTransferLimit").formatNullable[Boolean]
  )(FeatureSetObjectIdsOnly.apply, unlift(FeatureSetObjectIdsOnly.unapply))
}

/**
 * A response to a query request for unique ids only. This if from a feature class/layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetUniqueIdsOnly(uniqueIdFieldName: String, uniqueIds: Array[String], 
    exceededTransferLimit: Option[Boolean] = Option.empty) extends ResultSet 

object FeatureSetUniqueIdsOnly {
  def empty(uniqueIdFieldName: String) = new FeatureSetUniqueIdsOnly(uniqueIdFieldName, Array.empty[String])
  
  /**
   * This has the same shape as the object id format but with string ids. The ResultSet reader
   * never tries it, though the ResultSet writer uses it.
   */
  implicit val format: OFormat[FeatureSetUniqueIdsOnly] = (
    (__ \ "uniqueIdFieldName").format[String] and
    (__ \ "uniqueIds").format[Array[String]] and
    (__ \ "exceededTransferLimit").formatNullable[Boolean]
  )(FeatureSetUniqueIdsOnly.apply, unlift(FeatureSetUniqueIdsOnly.unapply))
}

/**
 * A response to a query request for object ids only. This if from a map service layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetObjectIdsOnly(id: Int, objectIdFieldName: String, objectIds: Array[Long], 
    exceededTransferLimit: Option[Boolean] = Option.empty) extends ResultSet

object LayerFeatureSetObjectIdsOnly {
  def empty(id: Int, objectIdFieldName: String) = new LayerFeatureSetObjectIdsOnly(id, objectIdFieldName, Array.empty[Long])
  
  implicit val format: OFormat[LayerFeatureSetObjectIdsOnly] = (
    (__ \ "id").format[Int] and
    (__ \ "objectIdFieldName").format[String] and
    (__ \ "objectIds").format[Array[Long]] and
    (__ \ "exceededTransferLimit").formatNullable[Boolean]
  )(LayerFeatureSetObjectIdsOnly.apply, unlift(LayerFeatureSetObjectIdsOnly.unapply))
}

/**
 * A response to a query request for unique ids only. This if from a map service layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetUniqueIdsOnly(id: Int, uniqueIdFieldName: String, uniqueIds: Array[String], 
    exceededTransferLimit: Option[Boolean] = Option.empty) extends ResultSet 

object LayerFeatureSetUniqueIdsOnly {
  def empty(id: Int, uniqueIdFieldName: String) = new LayerFeatureSetUniqueIdsOnly(id, uniqueIdFieldName, Array.empty[String])
  
  implicit val format: OFormat[LayerFeatureSetUniqueIdsOnly] = (
    (__ \ "id").format[Int] and
    (__ \ "uniqueIdFieldName").format[String] and
    (__ \ "uniqueIds").format[Array[String]] and
    (__ \ "exceededTransferLimit").formatNullable[Boolean]
  )(LayerFeatureSetUniqueIdsOnly.apply, unlift(LayerFeatureSetUniqueIdsOnly.unapply))
}

/**
 * This is not a ResultSet, so the ResultSet formatter neither reads nor writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class RequestInfo(count: Long, timeInMillis: Long, request: String) 

object RequestInfo {
  /**
   * Both counts are zero and the request string is empty.
   */
  def empty: RequestInfo = RequestInfo(0L, 0L, "")
  
  implicit val requestInfoReads: Reads[RequestInfo] = (
    (__ \ "count").read[Long] and
    (__ \ "timeInMillis").read[Long] and
    (__ \ "request").read[String]
  )(RequestInfo.apply _)

  implicit val requestInfoWrites: OWrites[RequestInfo] = (
    (__ \ "count").write[Long] and
    (__ \ "timeInMillis").write[Long] and
    (__ \ "request").write[String]
  )(unlift(RequestInfo.unapply))
}
