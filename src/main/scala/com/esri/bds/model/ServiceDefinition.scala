/*
 * Builds Play JSON formats for a service definition tree: a ServiceDefinition holds the service
 * info, its extents and a list of polymorphic Resource values, and LayersDefinition pairs layer
 * and table lists. Each Resource is read by trying ServiceResource, LayerDetailsResource,
 * TableDetailsResource and LegendResource in that order, and is written by matching on its
 * concrete type. A ServiceResource holds its own Resource array, so reading and writing recurse
 * through the same polymorphic format. The Jackson annotations affect only Jackson; these Play
 * formats read just the paths they name and skip extra fields.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json._
import Extent._
import LayerInfo._
import Legend._
import Resource._
import ServiceInfo._
import Table._

@JsonIgnoreProperties(ignoreUnknown = true)
case class ResourceInfo(geoInitialExtent: Extent,
                        geoFullExtent: Extent = Extent(),
                        spatialReferenceDomain: Extent = Extent())

object ResourceInfo {
  /**
   * The constructor defaults are not used here: all three extent paths must be present when
   * reading, or the read fails.
   */
  implicit val format: Format[ResourceInfo] = (
    (JsPath \ "geoInitialExtent").format[Extent] and
    (JsPath \ "geoFullExtent").format[Extent] and
    (JsPath \ "spatialReferenceDomain").format[Extent]
  )(ResourceInfo.apply, unlift(ResourceInfo.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait Resource

object Resource {
  implicit val resourceFormatter: Format[Resource] = new Format[Resource] {
    // Tries each resource type in turn and keeps the first successful parse
    def reads(json: JsValue): JsResult[Resource] = {
      // The order decides the type. An object with a resources array becomes a ServiceResource. An
      // object with name and contents is tried as LayerInfo, then Table, then Legend. If contents
      // fits both LayerInfo and Table, it becomes a LayerDetailsResource because that is tried
      // first.
      Json.fromJson[ServiceResource](json) match {
        case s: JsSuccess[ServiceResource] => s
        case _: JsError =>
          Json.fromJson[LayerDetailsResource](json) match {
            case s: JsSuccess[LayerDetailsResource] => s
            case _: JsError =>
              Json.fromJson[TableDetailsResource](json) match {
                case s: JsSuccess[TableDetailsResource] => s
                case _: JsError =>
                  Json.fromJson[LegendResource](json) match {
                    case s: JsSuccess[LegendResource] => s
                    // When all four attempts fail, their path-level errors are discarded, and a
                    // single JsError that embeds the whole input JSON is returned.
                    case _: JsError => JsError(s"Failed to parse the LayerDetails JSON: $json")
                  }
              }
          }
      }
    }

    def writes(resource: Resource): JsValue = {
      resource match {
        case rs: ServiceResource => Json.toJson(rs)(ServiceResource.format)
        case rl: LayerDetailsResource => Json.toJson(rl)(LayerDetailsResource.format)
        case rx: LegendResource => Json.toJson(rx)(LegendResource.format)
        case rt: TableDetailsResource => Json.toJson(rt)(TableDetailsResource.format)
        case _ => JsNull
      }
    }
  }
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class ServiceResource(name: String, resources: Array[Resource]) extends Resource

object ServiceResource {
  /**
   * The resources array uses Resource.resourceFormatter for each element, so nested service
   * resources are parsed recursively.
   */
  implicit val format: Format[ServiceResource] = (
    (JsPath \ "name").format[String] and
    (JsPath \ "resources").format[Array[Resource]]
  )(ServiceResource.apply, unlift(ServiceResource.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerDetailsResource(name:String, contents:LayerInfo) extends Resource

object LayerDetailsResource {
  implicit val format: Format[LayerDetailsResource] = (
    (JsPath \ "name").format[String] and
    (JsPath \ "contents").format[LayerInfo]
  )(LayerDetailsResource.apply, unlift(LayerDetailsResource.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetailsResource(name:String, contents:Table) extends Resource

object TableDetailsResource {
  implicit val format: Format[TableDetailsResource] = (
    (JsPath \ "name").format[String] and
    (JsPath \ "contents").format[Table]
  )(TableDetailsResource.apply, unlift(TableDetailsResource.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class LegendResource(name:String, contents:Legend) extends Resource

object LegendResource {
  implicit val format: Format[LegendResource] = (
    (JsPath \ "name").format[String] and
    (JsPath \ "contents").format[Legend]
  )(LegendResource.apply, unlift(LegendResource.unapply))
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class ServiceDefinition(name: String,
                             contents: ServiceInfo,
                             resourceInfo: ResourceInfo,
                             resources: Array[Resource] = Array.empty)

object ServiceDefinition {
  /**
   * The empty default for resources is not applied on read: a missing "resources" key fails the
   * whole ServiceDefinition read instead of giving an empty array.
   */
  implicit val format: Format[ServiceDefinition] = (
    (JsPath \ "name").format[String] and
    (JsPath \ "contents").format[ServiceInfo] and
    (JsPath \ "resourceInfo").format[ResourceInfo] and
    (JsPath \ "resources").format[Array[Resource]]
  )(ServiceDefinition.apply, unlift(ServiceDefinition.unapply))
}

case class LayersDefinition(layers: Array[LayerInfo], tables: Array[Table])

object LayersDefinition {
  /**
   * Both lists are required on read. An empty JSON array gives an empty Scala array.
   */
  implicit val format: Format[LayersDefinition] = (
    (JsPath \ "layers").format[Array[LayerInfo]] and
    (JsPath \ "tables").format[Array[Table]]
  )(LayersDefinition.apply, unlift(LayersDefinition.unapply))
}
