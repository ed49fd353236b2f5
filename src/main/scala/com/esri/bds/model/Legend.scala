/*
 * Models a map legend as a tree in which a Legend holds Layers and each Layer holds LegendItems,
 * with Play JSON readers and writers keyed by the field names. The Jackson annotation only tells
 * Jackson to skip unknown keys; the Play formats themselves read just the listed paths and ignore
 * any others.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, JsPath, OWrites}

// Legend model classes

@JsonIgnoreProperties(ignoreUnknown = true)
case class LegendItem(label: String, url: String, imageData: String, contentType: String = "image/png", height: Int = 20, width: Int = 20)

@JsonIgnoreProperties(ignoreUnknown = true)
case class Layer(layerId: Int, layerName: String, layerType: String, minScale: Int, maxScale: Int, legend: Array[LegendItem])

@JsonIgnoreProperties(ignoreUnknown = true)
case class Legend(description: Option[String], layers: Array[Layer])

object LegendItem {

  implicit val legendItemWrites: OWrites[LegendItem] = (
    (JsPath \ "label").write[String] and
    (JsPath \ "url").write[String] and
    (JsPath \ "imageData").write[String] and
    (JsPath \ "contentType").write[String] and
    (JsPath \ "height").write[Int] and
    (JsPath \ "width").write[Int]
  )(unlift(LegendItem.unapply))

  /**
   * Each key is required, so the case-class defaults are not applied: an item without
   * "contentType", "height" or "width" fails with a JsError instead of getting "image/png" or 20.
   */
  implicit val legendItemReads: Reads[LegendItem] = (
    (JsPath \ "label").read[String] and
    (JsPath \ "url").read[String] and
    (JsPath \ "imageData").read[String] and
    (JsPath \ "contentType").read[String] and
    (JsPath \ "height").read[Int] and
    (JsPath \ "width").read[Int]
  )(LegendItem.apply _)

}

object Layer {

  implicit val layerWrites: OWrites[Layer] = (
    (JsPath \ "layerId").write[Int] and
    (JsPath \ "layerName").write[String] and
    (JsPath \ "layerType").write[String] and
    (JsPath \ "minScale").write[Int] and
    (JsPath \ "maxScale").write[Int] and
    (JsPath \ "legend").write[Array[LegendItem]]
  )(unlift(Layer.unapply))

  /**
   * Reading the "legend" array uses LegendItem's implicit reads, so one bad item fails the whole
   * layer.
   */
  implicit val layerReads: Reads[Layer] = (
    (JsPath \ "layerId").read[Int] and
    (JsPath \ "layerName").read[String] and
    (JsPath \ "layerType").read[String] and
    (JsPath \ "minScale").read[Int] and
    (JsPath \ "maxScale").read[Int] and
    (JsPath \ "legend").read[Array[LegendItem]]
  )(Layer.apply _)

}

object Legend {

  implicit val legendWrites: OWrites[Legend] = (
    (JsPath \ "description").writeNullable[String] and
    (JsPath \ "layers").write[Array[Layer]]
  )(unlift(Legend.unapply))

  /**
   * readNullable yields None when "description" is missing or null, and writeNullable leaves the
   * key out for None.
   */
  implicit val legendReads: Reads[Legend] = (
    (JsPath \ "description").readNullable[String] and
    (JsPath \ "layers").read[Array[Layer]]
  )(Legend.apply _)

}
