/*
 * Exercises the MapServer operations of the "Points" service against two features, Alpha at
 * (10,20) with a time and Beta at (-60,-30). Before every test the index is reset and both are
 * added through the same service's FeatureServer addFeatures; their ids are kept as strings. Image
 * exports are decoded with ImageIO, and single pixels are checked through pixel, which maps
 * lon/lat onto an image of the whole WGS84 world. With f=json, the export is read back from the
 * file that its href names. Other tests cover descriptions, legend, identify, find, layer queries,
 * popups and refusals.
 */
package com.esri.bds

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, File}
import javax.imageio.ImageIO

import com.esri.bds.TestSupport._
import com.esri.client.AGSResponse
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

/** The MapServer jobs of the "Points" service, on two points added through its FeatureServer addFeatures route. */
class MapServerTest {

  /**
   * Only Alpha carries this time, so every timeExtent here is [Ts, Ts].
   */
  private val Ts = 1500000000000L
  /**
   * Exports over this box can be checked with pixel, which assumes the whole world.
   */
  private val World = "-180,-90,180,90"
  /**
   * ARGB, opaque: the RGB part 00 70 FF is the [0,112,255,255] that the layer description reports.
   */
  private val Blue = 0xFF0070FF // the feature renderer's marker color
  /**
   * Opaque red; the renderer below sets minColor and maxColor to the same red, so every bin is red
   * whatever its count.
   */
  private val Red = 0xFFFF0000 // the bin color of the aggregation renderer below
  // an aggregation renderer that never falls back to markers
  private val Bins = """[{"id":0,"drawingInfo":{"renderer":{"type":"aggregation","style":"Grid","featureThreshold":0,
    "binRenderer":{"type":"Continuous","minColor":[255,0,0,255],"maxColor":[255,0,0,255]}}}}]"""

  /**
   * Built lazily on first use in a test, after addPoints has filled the index.
   */
  private lazy val map = service("Points", "MapServer")
  /**
   * Kept as strings because addFeatures returns objectId as a JSON string; numeric ids read later
   * are compared through toString.
   */
  private var alphaId, betaId = ""

  /**
   * Resets first so the two features are the only ones in the index, then fixes the ids that the
   * feature tests use.
   */
  @Before def addPoints(): Unit = {
    resetIndex()
    val added = json(service("Points", "FeatureServer"), "FeatureServer", "layers/0", "addFeatures", "features" ->
      s"""[{"attributes":{"name":"Alpha","value":1.5,"ts":$Ts},"geometry":{"x":10,"y":20}},
          {"attributes":{"name":"Beta","value":2.5},"geometry":{"x":-60,"y":-30}}]""")
    val Seq(alpha, beta) = (added \ "addResults").as[Seq[JsValue]].map(r => (r \ "objectId").as[String])
    alphaId = alpha; betaId = beta
  }

  /**
   * JSON request to the MapServer with the given resource path and operation.
   */
  private def ms(resource: String, operation: String, params: (String, String)*): JsValue =
    json(map, "MapServer", resource, operation, params: _*)

  private def export(params: (String, String)*): AGSResponse =
    // f=image is prepended so the body is the image itself; exportAsJsonWritesTheImageFile calls
    // request without it to get JSON.
    request(map, "MapServer", "", "export", ("f" -> "image") +: params: _*)

  private def decode(bytes: Array[Byte]): BufferedImage = ImageIO.read(new ByteArrayInputStream(bytes))

  /** The pixel of lon/lat in a WGS84 image of the world. */
  private def pixel(image: BufferedImage, lon: Double, lat: Double): Int =
    // Worked example for a 400×200 image: lon 10 → 190/360 × 400 ≈ 211.1 → 211; lat 20 → 70/180 ×
    // 200 ≈ 77.8 → 78. lon 180 or lat -90 would give an index equal to the width or height, so
    // only interior points are used.
    image.getRGB(math.round((lon + 180) / 360 * image.getWidth).toInt, math.round((90 - lat) / 180 * image.getHeight).toInt)

  /** The file that an f=json export's href names, in the host's output folder. */
  private def exportedFile(result: JsValue): File = {
    val href = (result \ "href").as[String]
    // Only the last path segment of href is used, resolved against the folder in the
    // bds.output.dir system property.
    new File(System.getProperty("bds.output.dir"), href.substring(href.lastIndexOf('/') + 1))
  }

  @Test def serviceDescriptionListsLayerAndLegend(): Unit = {
    val root = ms("", "")
    assertEquals("MapServer", (root \ "name").as[String])
    assertEquals("Points in index points_idx", (root \ "contents" \ "serviceDescription").as[String])
    assertEquals("points", ((root \ "contents" \ "layers")(0) \ "name").as[String])
    // xmin -60 comes from Beta.
    assertEquals(-60.0, (root \ "contents" \ "fullExtent" \ "xmin").as[Double], 1e-5)
    val resources = (root \ "resources").as[Seq[JsValue]]
    // Three resources in a fixed order; the legend is the third.
    assertEquals(Seq("layers", "tables", "legend"), resources.map(r => (r \ "name").as[String]))
    assertEquals("esriGeometryPoint", ((resources.head \ "resources")(0) \ "contents" \ "geometryType").as[String])
    val legend = (resources(2) \ "contents" \ "layers")(0)
    assertEquals(Seq("Min", "Max"), (legend \ "legend").as[Seq[JsValue]].map(i => (i \ "label").as[String]))

    assertEquals(Json.obj("timeExtent" -> Json.arr(Ts, Ts)), ms("", "", "returnUpdates" -> "true"))
  }

  @Test def layersDescribeLayerZero(): Unit = {
    val layers = ms("layers", "")
    val layer = (layers \ "layers")(0)
    assertEquals(0, (layer \ "id").as[Int])
    assertEquals("name", (layer \ "displayField").as[String])
    // a point layer shows the marker renderer of its aggregation renderer
    assertEquals(Json.arr(0, 112, 255, 255), layer \ "drawingInfo" \ "renderer" \ "symbol" \ "color")
    assertEquals(Json.arr(), layers \ "tables")
    assertEquals(Json.obj("id" -> 0, "timeExtent" -> Json.arr(Ts, Ts)), ms("layers", "", "returnUpdates" -> "true"))
  }

  @Test def exportDrawsPointsAsMarkers(): Unit = {
    val response = export("bbox" -> World, "size" -> "400,200")
    assertTrue(response.getProperties.contains("\"Content-Type\":\"image/png\""))
    val image = decode(response.getBody)
    assertEquals((400, 200), (image.getWidth, image.getHeight))
    // Both features are drawn at their mapped pixels as markers.
    assertEquals(Blue, pixel(image, 10, 20))
    assertEquals(Blue, pixel(image, -60, -30))
    // The top byte of the ARGB value is alpha; 0 means nothing was drawn at that corner.
    assertEquals(0, image.getRGB(5, 5) >>> 24) // transparent background

    for ((format, mime) <- Seq("gif" -> "image/gif", "jpg" -> "image/jpeg")) {
      val other = export("bbox" -> World, "size" -> "300,150", "format" -> format)
      // Each format has its own content type and decodes at the requested size.
      assertTrue(format, other.getProperties.contains(mime))
      val decoded = decode(other.getBody)
      assertEquals(format, (300, 150), (decoded.getWidth, decoded.getHeight))
    }
    // ImageIO writes no pdf: refused, not sent empty
    val pdf = error(export("bbox" -> World, "format" -> "pdf"))
    assertEquals((400, "Unsupported image format: pdf"), (pdf.getCode, pdf.getMessage))
  }

  @Test def exportAsJsonWritesTheImageFile(): Unit = {
    val response = request(map, "MapServer", "", "export", "bbox" -> World, "size" -> "400,200")
    // Without f=image, the body is JSON that describes the export.
    assertFalse(response.getProperties.contains("image/")) // the body is JSON, not the image
    val result = Json.parse(response.getBody)
    assertEquals((400, 200), ((result \ "width").as[Int], (result \ "height").as[Int]))
    // bbox was given without bboxSR, and the reply extent is in wkid 4326.
    assertEquals(4326, (result \ "extent" \ "spatialReference" \ "wkid").as[Int])
    assertTrue((result \ "href").as[String].startsWith("http://127.0.0.1:6080/arcgis/rest/directories/arcgisoutput/"))
    val image = ImageIO.read(exportedFile(result))
    assertEquals(Blue, pixel(image, 10, 20))
  }

  @Test def exportInWebMercatorPlacesThePoint(): Unit = {
    val half = 20037508.34
    // A square Web Mercator box, 400 pixels each way, with bbox and image both in 102100.
    val response = export("bbox" -> s"${-half},${-half},$half,$half", "bboxSR" -> "102100", "imageSR" -> "102100", "size" -> "400,400")
    val image = decode(response.getBody)
    val x = 10 * half / 180
    val y = math.log(math.tan(math.toRadians(90 + 20) / 2)) * 6378137
    // Alpha maps to x ≈ 1113194.9 and y ≈ 2273030.9 (ln tan 55° × 6378137). Pixel column (x +
    // half)/(2·half) × 400 ≈ 211.1 → 211; row (half − y)/(2·half) × 400 ≈ 177.3 → 177.
    assertEquals(Blue, image.getRGB(math.round((x + half) / (2 * half) * 400).toInt, math.round((half - y) / (2 * half) * 400).toInt))
  }

  @Test def exportLayerDefsSelectTheDrawnPoints(): Unit = {
    for (layerDefs <- Seq("""{"0":"name = 'Beta'"}""", "0:name IN ('Beta', 'a:b')")) { // the expression may hold a colon
      val image = decode(export("bbox" -> World, "size" -> "400,200", "layerDefs" -> layerDefs).getBody)
      // Both forms select only Beta: Alpha's pixel stays transparent while Beta's is blue. In the
      // string form a colon sits inside the expression as well.
      assertEquals(layerDefs, 0, pixel(image, 10, 20) >>> 24)
      assertEquals(layerDefs, Blue, pixel(image, -60, -30))
    }
  }

  @Test def exportAggregatedViewDrawsBins(): Unit = {
    val result = ms("", "export", "bbox" -> World, "size" -> "400,200", "dynamicLayers" -> Bins)
    // The reply reports the LOD used for the world view.
    assertEquals(1, (result \ "lod").as[Int]) // geohash cells of 45 degrees
    val image = ImageIO.read(exportedFile(result))
    // the whole cell lon 0..45, lat 0..45 that holds Alpha is filled, not just a marker
    assertEquals(Red, pixel(image, 10, 20))
    // Lon 40, lat 5 holds no feature but lies in Alpha's cell, so it is red too.
    assertEquals(Red, pixel(image, 40, 5))
    // Lon 100, lat 60 is in a cell with no feature and stays transparent.
    assertEquals(0, pixel(image, 100, 60) >>> 24)
  }

  @Test def legendHasMinAndMaxBins(): Unit = {
    val layer = (ms("legend", "") \ "layers")(0)
    assertEquals("points", (layer \ "layerName").as[String])
    val items = (layer \ "legend").as[Seq[JsValue]]
    assertEquals(Seq("Min", "Max"), items.map(i => (i \ "label").as[String]))
    // imageData is a Base64 image; the Max item's swatch is decoded and sampled.
    val max = decode(new Base64().decode((items(1) \ "imageData").as[String]))
    assertEquals(0xFFFF0000, max.getRGB(10, 10)) // maxColor [255,0,0,255]
  }

  @Test def identifyFindsTheFeatureNearAPoint(): Unit = {
    // Over the world at 400×200, one pixel spans 0.9 degrees. Point (10.5,20.5) is within the
    // tolerance of Alpha and far from Beta.
    val results = (ms("", "identify", "geometry" -> "10.5,20.5", "tolerance" -> "5", "mapExtent" -> World,
      "imageDisplay" -> "400,200,96") \ "results").as[Seq[JsValue]]
    assertEquals(1, results.size)
    // value is the display field, name.
    assertEquals("Alpha", (results.head \ "value").as[String])
    assertEquals(alphaId, (results.head \ "attributes" \ "objectid").as[Long].toString)
    assertEquals(10.0, (results.head \ "geometry" \ "x").as[Double], 1e-5)
  }

  @Test def findSearchesTheSearchFields(): Unit = {
    // searchText "lph" matches part of "Alpha" in the name field.
    val byName = (ms("", "find", "searchText" -> "lph", "searchFields" -> "name", "layers" -> "0") \ "results").as[Seq[JsValue]]
    assertEquals(Seq("Alpha"), byName.map(r => (r \ "value").as[String]))
    assertEquals(20.0, (byName.head \ "geometry" \ "y").as[Double], 1e-5)
    // a search field other than the display field
    val globalId = (ms("layers/0/features/" + betaId, "") \ "feature" \ "attributes" \ "globalid").as[String]
    // substring(1, 9) skips the opening brace and searches the first eight characters of Beta's
    // globalid.
    val byGlobalId = (ms("", "find", "searchText" -> globalId.substring(1, 9), "searchFields" -> "globalid", "layers" -> "0")
      \ "results").as[Seq[JsValue]]
    assertEquals(Seq(globalId), byGlobalId.map(r => (r \ "attributes" \ "globalid").as[String]))
  }

  @Test def layerDescription(): Unit = {
    val layer = ms("layers/0", "")
    assertEquals("points", (layer \ "name").as[String])
    // Here, unlike the FeatureServer layer, the field list ends with geometry.
    assertEquals(Seq("objectid", "globalid", "ts", "name", "value", "geometry"),
      (layer \ "fields").as[Seq[JsValue]].map(f => (f \ "name").as[String]))
    // xmax 10 comes from Alpha.
    assertEquals(10.0, (layer \ "extent" \ "xmax").as[Double], 1e-5)
  }

  @Test def layerLodInfos(): Unit =
    assertEquals(Seq("geohash", "square"), (ms("layers/0/lod", "") \ "lodInfos").as[Seq[JsValue]].map(l => (l \ "lodType").as[String]))

  @Test def layerQuery(): Unit = {
    // value > 2 keeps only Beta (2.5).
    val features = (ms("layers/0", "query", "where" -> "value > 2", "outFields" -> "*") \ "features").as[Seq[JsValue]]
    assertEquals(Seq("Beta"), features.map(f => (f \ "attributes" \ "name").as[String]))
    assertEquals(betaId, (features.head \ "attributes" \ "objectid").as[Long].toString)
    assertEquals(-30.0, (features.head \ "geometry" \ "y").as[Double], 1e-5)
  }

  @Test def featureById(): Unit = {
    val feature = ms("layers/0/features/" + alphaId, "") \ "feature"
    assertEquals("Alpha", (feature \ "attributes" \ "name").as[String])
    assertEquals(Ts, (feature \ "attributes" \ "ts").as[Long])
    assertEquals(10.0, (feature \ "geometry" \ "x").as[Double], 1e-5)
  }

  @Test def featureHtmlPopup(): Unit = {
    val popup = ms("layers/0/features/" + alphaId + "/htmlPopup", "")
    assertEquals("esriServerHTMLPopupTypeAsHTMLText", (popup \ "htmlPopupType").as[String])
    val content = (popup \ "content").as[String]
    // The display field value heads the table; the value row shows 1.5.
    assertTrue(content.contains("<td>Alpha</td>\r\n</tr>")) // the display field's header row
    assertTrue(content.contains("<td>value</td>\r\n<td>1.5</td>"))
  }

  @Test def serviceWithoutCapabilitiesIsRefused(): Unit = {
    val noCaps = service("NoCaps", "MapServer")
    // export needs the Map capability; identify, find, layer query and feature lookup below each
    // need Query.
    assertEquals("The service does not have the Map capability.", error(call(noCaps, "MapServer", "", "export")).getMessage)
    val queryRefused = "The service does not have the Query capability."
    assertEquals(queryRefused, error(call(noCaps, "MapServer", "", "identify", "geometry" -> "10,20")).getMessage)
    assertEquals(queryRefused, error(call(noCaps, "MapServer", "", "find", "searchText" -> "A")).getMessage)
    assertEquals(queryRefused, error(call(noCaps, "MapServer", "layers/0", "query")).getMessage)
    assertEquals(queryRefused, error(call(noCaps, "MapServer", "layers/0/features/1", "")).getMessage)
  }

  @Test def invalidInputGives400(): Unit = {
    // Each bad input is refused with 400, and the message echoes the input.
    val layerDefs = error(ms("", "export", "layerDefs" -> """{"0":"name === 'A'"}"""))
    assertEquals((400, "Invalid where clause: name === 'A'"), (layerDefs.getCode, layerDefs.getMessage))
    val dynamicLayers = error(ms("", "export", "dynamicLayers" -> "[{]"))
    assertEquals((400, "Invalid drawing info: [{]"), (dynamicLayers.getCode, dynamicLayers.getMessage))
    for (resource <- Seq("layers/0/features/999", "layers/0/features/999/htmlPopup")) {
      val notFound = error(ms(resource, ""))
      assertEquals(resource, (400, "Feature not found."), (notFound.getCode, notFound.getMessage))
    }
  }
}
