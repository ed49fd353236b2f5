/*
 * Exercises the FeatureServer operations of the "Points" service through the TestSupport helpers,
 * checking both the JSON replies and the documents left in the index. Each test starts from an
 * emptied index. Most tests then seed the three points in ThreePoints through add and use the
 * object ids it returns to check queries, edits, statistics and error replies. stored reads the
 * index directly, so edits are checked without going through the query route. names is the query
 * helper that most assertions compare against.
 */
package com.esri.bds

import com.esri.bds.TestSupport._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

import scala.collection.JavaConverters._

/** The FeatureServer jobs, each sent through BDSService.handleRequest as the host sends it. */
class FeatureServerTest {

  /**
   * Lazy, so the service is built on first use inside a test rather than when JUnit constructs the
   * class; JUnit 4 makes a new instance for each test method.
   */
  private lazy val fs = service("Points", "FeatureServer")

  /**
   * Resource path of layer 0. Every layer-level request uses it, and the feature and htmlPopup
   * paths are built beneath it.
   */
  private val Layer = "layers/0"

  // a at (10,20) value 1 with a time, b at (-30,-40) value 2, c at (50,60) value 3
  private val ThreePoints =
    """[{"attributes":{"name":"a","value":1,"ts":1500000000000},"geometry":{"x":10,"y":20}},
       {"attributes":{"name":"b","value":2},"geometry":{"x":-30,"y":-40}},
       {"attributes":{"name":"c","value":3},"geometry":{"x":50,"y":60}}]"""

  /**
   * Runs before every test, so ids, counts and extents reflect only what that test adds; without
   * it, a count such as 3 would include earlier tests' features.
   */
  @Before def emptyIndex(): Unit = resetIndex()

  /** Adds features through addFeatures; the object ids it returns. */
  private def add(features: String = ThreePoints): Seq[Long] =
    (json(fs, "", Layer, "addFeatures", "features" -> features) \ "addResults").as[Seq[JsValue]]
      .map(r => (r \ "objectId").as[String].toLong)

  /** The stored documents, by object id. */
  private def stored(): Map[Long, Map[String, AnyRef]] =
    // At most 100 hits come back, which covers every test here. Each objectid goes through
    // toString before toLong, so whatever numeric type the source map holds becomes a Long key.
    client.prepareSearch(Index).setSize(100).get.getHits.getHits
      .map(hit => hit.getSource.asScala.toMap).map(s => s("objectid").toString.toLong -> s).toMap

  /** Object ids and names that a layer query returns. */
  private def names(params: (String, String)*): Map[Long, String] =
    (json(fs, "", Layer, "query", Seq("outFields" -> "objectid,name") ++ params: _*) \ "features").as[Seq[JsValue]]
      .map(f => (f \ "attributes" \ "objectid").as[Long] -> (f \ "attributes" \ "name").as[String]).toMap

  @Test def serviceDescription(): Unit = {
    add()
    val root = json(fs, "", "", "")
    assertEquals("FeatureServer", (root \ "name").as[String])
    assertEquals(Json.parse("""[{"id":0,"name":"points"}]"""), root \ "contents" \ "layers")
    // the extents are those of the stored points
    assertEquals(-30.0, (root \ "contents" \ "fullExtent" \ "xmin").as[Double], 1e-6)
    // xmin -30 comes from b and ymax 60 from c, so both ends of the extent depend on the seeded
    // points.
    assertEquals(60.0, (root \ "contents" \ "fullExtent" \ "ymax").as[Double], 1e-6)
    // The layer entry is the first child of the first top-level resource; its name is the id "0",
    // not the layer title.
    val layer = ((root \ "resources")(0) \ "resources")(0)
    assertEquals("0", (layer \ "name").as[String])
    assertEquals("esriGeometryPoint", (layer \ "contents" \ "geometryType").as[String])
    // With returnUpdates the reply holds only timeExtent. Both ends are 1500000000000 because only
    // a carries ts.
    assertEquals(Json.parse("""{"timeExtent":[1500000000000,1500000000000]}"""), json(fs, "", "", "", "returnUpdates" -> "true"))
  }

  /**
   * No features are added, so the layer list and empty tables array come from the service setup
   * alone.
   */
  @Test def layers(): Unit = {
    val layers = json(fs, "", "layers", "")
    assertEquals("points", ((layers \ "layers")(0) \ "name").as[String])
    assertEquals(Json.arr(), layers \ "tables")
  }

  @Test def layerDescription(): Unit = {
    val layer = json(fs, "", Layer, "")
    assertEquals(0, (layer \ "id").as[Int])
    assertEquals("objectid", (layer \ "objectIdField").as[String])
    // Field order is asserted as well as names: objectid, globalid, ts, name, value.
    assertEquals(Seq("objectid", "globalid", "ts", "name", "value"), (layer \ "fields").as[Seq[JsValue]].map(f => (f \ "name").as[String]))
    // a point layer shows the feature renderer of its aggregation renderer
    assertEquals("esriSMSCircle", (layer \ "drawingInfo" \ "renderer" \ "symbol" \ "style").as[String])
  }

  @Test def lodInfos(): Unit = {
    val lods = (json(fs, "", Layer + "/lod", "") \ "lodInfos").as[Seq[JsValue]]
    // Two LODs, geohash first; only the square one is checked for its spatial reference, wkid
    // 102100 (Web Mercator).
    assertEquals(Seq("geohash", "square"), lods.map(l => (l \ "lodType").as[String]))
    assertEquals(102100, (lods(1) \ "lodSR" \ "wkid").as[Int])
  }

  @Test def serviceQueryWithLayerDefs(): Unit = {
    val Seq(_, b, c) = add()
    // layerDefs as a JSON object keyed by layer id; value >= 2 keeps b (2) and c (3).
    val layer = (json(fs, "", "", "query", "layerDefs" -> """{"0":"value >= 2"}""") \ "layers")(0)
    assertEquals(0, (layer \ "id").as[Int])
    assertEquals(Set(b, c), (layer \ "features").as[Seq[JsValue]].map(f => (f \ "attributes" \ "objectid").as[Long]).toSet)
    // The same filter in the "id:expression" string form; with returnCountOnly the layer entry
    // holds a count instead of features.
    assertEquals(Json.parse("""{"layers":[{"id":0,"count":2}]}"""),
      json(fs, "", "", "query", "layerDefs" -> "0:value >= 2", "returnCountOnly" -> "true"))
  }

  @Test def layerQuery(): Unit = {
    val Seq(a, b, c) = add()
    assertEquals(Map(b -> "b", c -> "c"), names("where" -> "value >= 2"))
    // objectIds takes a comma-separated list and returns exactly those features.
    assertEquals(Map(a -> "a", b -> "b"), names("objectIds" -> s"$a,$b"))
    // With returnCountOnly the reply is just the count object; 1=1 matches all three points.
    assertEquals(Json.obj("count" -> 3), json(fs, "", Layer, "query", "where" -> "1=1", "returnCountOnly" -> "true"))
    // an envelope in WGS84: a and c lie inside, b does not
    assertEquals(Map(a -> "a", c -> "c"), names("geometryType" -> "esriGeometryEnvelope",
      "geometry" -> """{"xmin":0,"ymin":0,"xmax":60,"ymax":70}"""))
    // the same envelope given in Web Mercator (inSR) finds the same points
    assertEquals(Map(a -> "a", c -> "c"), names("geometryType" -> "esriGeometryEnvelope", "inSR" -> "102100",
      "geometry" -> """{"xmin":0,"ymin":0,"xmax":6679169.45,"ymax":11068715.66}"""))
    // outSR projects the returned geometry. For a at (10,20): x = 10 × 20037508.34 / 180 ≈
    // 1113194.91 and y = ln(tan(55°)) × 6378137 ≈ 2273030.93, both checked to 0.01. The Web
    // Mercator envelope above likewise corresponds to lon 0..60, lat 0..70.
    val mercator = json(fs, "", Layer, "query", "where" -> "name = 'a'", "outSR" -> "102100")
    val geometry = ((mercator \ "features")(0) \ "geometry")
    assertEquals(1113194.908, (geometry \ "x").as[Double], 0.01)
    assertEquals(2273030.927, (geometry \ "y").as[Double], 0.01)
    assertEquals(102100, (mercator \ "spatialReference" \ "wkid").as[Int])
  }

  @Test def whereClauseForms(): Unit = {
    val Seq(a, b, c) = add()
    // Only the object id set matters here; names are checked separately below.
    def where(sql: String) = names("where" -> sql).keySet
    assertEquals(Set(b), where("name = 'b'"))
    assertEquals(Set(a, c), where("name <> 'b'"))
    assertEquals(Set(a, b), where("value < 3 AND (name = 'a' OR value >= 2)"))
    // NOT negates the whole comparison: value <= 2 holds for a and b, so only c remains.
    assertEquals(Set(c), where("NOT value <= 2"))
    assertEquals(Set(a, c), where("name IN ('a', 'c')"))
    assertEquals(Set(b), where("name NOT IN ('a', 'c')"))
    // BETWEEN includes both bounds: b (2) and c (3) match, a (1) is below 1.5.
    assertEquals(Set(b, c), where("value BETWEEN 1.5 AND 3"))
    // Only a was given a ts, so b and c count as NULL in the next line.
    assertEquals(Set(a), where("ts IS NOT NULL"))
    assertEquals(Set(b, c), where("ts IS NULL"))
    // The two extra features have no value and no ts; they exist to test LIKE and quote escaping.
    add("""[{"attributes":{"name":"it's"},"geometry":{"x":1,"y":1}},{"attributes":{"name":"bx"},"geometry":{"x":1,"y":1}}]""")
    assertEquals(Set("b", "bx"), names("where" -> "name LIKE 'b%'").values.toSet)
    // _ matches exactly one character, so "bx" matches and "b" does not.
    assertEquals(Set("bx"), names("where" -> "name LIKE 'b_'").values.toSet)
    // A doubled single quote stands for one quote inside the literal.
    assertEquals(Set("it's"), names("where" -> "name = 'it''s'").values.toSet)
  }

  @Test def queryResultShapesPagingAndTime(): Unit = {
    val Seq(a, b, c) = add()
    def query(params: (String, String)*) = json(fs, "", Layer, "query", params: _*)
    // Sorted before comparing because the order of returned ids is not fixed.
    assertEquals(Seq(a, b, c), (query("where" -> "1=1", "returnIdsOnly" -> "true") \ "objectIds").as[Seq[Long]].sorted)
    // value >= 2 selects b (-30,-40) and c (50,60), which give the four asserted bounds.
    val extent = query("where" -> "value >= 2", "returnExtentOnly" -> "true") \ "extent"
    assertArrayEquals(Array(-30.0, -40.0, 50.0, 60.0), Array("xmin", "ymin", "xmax", "ymax").map(k => (extent \ k).as[Double]), 1e-6)
    // ordered by value descending, second page of one
    val page = query("where" -> "1=1", "orderByFields" -> "value DESC", "resultRecordCount" -> "1", "resultOffset" -> "1",
      "outFields" -> "name")
    // Descending by value gives c(3), b(2), a(1); offset 1 with count 1 leaves b.
    assertEquals(Seq("b"), (page \ "features").as[Seq[JsValue]].map(f => (f \ "attributes" \ "name").as[String]))
    // a still follows the returned page, so the reply flags the transfer limit as exceeded.
    assertEquals(Some(true), (page \ "exceededTransferLimit").asOpt[Boolean])
    // The window contains 1500000000000, a's ts; b and c have no time and are never returned.
    assertEquals(Map(a -> "a"), names("time" -> "1400000000000,1600000000000"))
    assertEquals(Map.empty[Long, String], names("time" -> "1600000000000,1700000000000"))
    // a point with a distance: a at (10,20) is about 157 km from (11,21)
    val near = Seq("geometryType" -> "esriGeometryPoint", "geometry" -> "11,21", "units" -> "esriSRUnit_Kilometer")
    // 200 km takes in a but not b or c, which lie thousands of kilometres away; 100 km excludes a
    // too.
    assertEquals(Map(a -> "a"), names(near :+ ("distance" -> "200"): _*))
    assertEquals(Map.empty[Long, String], names(near :+ ("distance" -> "100"): _*))
  }

  @Test def statisticsDistinctValuesAndBins(): Unit = {
    add()
    // A second "a" with value 5, close enough to (10,20) to share its short geohash cell.
    add("""[{"attributes":{"name":"a","value":5},"geometry":{"x":10.01,"y":20.01}}]""")
    def attributes(params: (String, String)*) = (json(fs, "", Layer, "query", params: _*) \ "features").as[Seq[JsValue]]
      .map(f => (f \ "attributes").as[JsObject])
    val stats = attributes("where" -> "1=1", "groupByFieldsForStatistics" -> "name", "outStatistics" ->
      """[{"statisticType":"sum","onStatisticField":"value","outStatisticFieldName":"total"},
          {"statisticType":"count","onStatisticField":"value","outStatisticFieldName":"n"}]""")
    // Grouped by name, a sums 1 + 5 = 6 over 2 features; b and c have one feature each.
    assertEquals(Map("a" -> (6.0, 2), "b" -> (2.0, 1), "c" -> (3.0, 1)),
      stats.map(s => (s \ "name").as[String] -> ((s \ "total").as[Double], (s \ "n").as[Int])).toMap)
    // Four stored features yield three distinct names, because "a" appears twice.
    assertEquals(Set("a", "b", "c"),
      attributes("where" -> "1=1", "returnDistinctValues" -> "true", "outFields" -> "name").map(s => (s \ "name").as[String]).toSet)
    // geohash bins of length 3: the two points near (10,20) share one
    val bins = attributes("where" -> "1=1", "lod" -> "3", "lodType" -> "geohash")
      .map(s => (s \ "Geohash").as[String] -> (s \ engine.QueryEngine.COUNT_FIELD_NAME).as[Int]).toMap
    // encodeHash takes latitude then longitude. Only the shared cell has a count above 1.
    assertEquals(Map(com.github.davidmoten.geo.GeoHash.encodeHash(20, 10, 3) -> 2), bins.filter(_._2 > 1))
    // The counts sum to four: one bin of two, and one each for b and c.
    assertEquals(4, bins.values.sum)
  }

  @Test def addFeatures(): Unit = {
    val ids = add()
    // Three distinct ids, one per added feature.
    assertEquals(3, ids.distinct.size)
    val docs = stored()
    assertEquals(ids.toSet, docs.keySet)
    assertEquals(Seq("a", "b", "c"), ids.map(docs(_)("name")))
    // globalid is stored as 36 uppercase hex digits and dashes inside braces.
    assertTrue(docs(ids.head)("globalid").toString.matches("\\{[0-9A-F-]{36}\\}"))
    // ts is stored exactly as given.
    assertEquals(1500000000000L, docs(ids.head)("ts").toString.toLong)
  }

  @Test def updateFeatures(): Unit = {
    val Seq(a, _, _) = add()
    val before = stored()(a)
    // The update sends only objectid and value; every other attribute is left out.
    val results = json(fs, "", Layer, "updateFeatures", "features" -> s"""[{"attributes":{"objectid":$a,"value":42}}]""")
    assertEquals(Json.parse(s"""{"updateResults":[{"objectId":"$a","success":true}]}"""), results)
    val after = stored()(a)
    assertEquals(42.0, after("value").toString.toDouble, 0)
    // globalid and name survive, so an update merges attributes rather than replacing the
    // document.
    assertEquals(before("globalid"), after("globalid"))
    assertEquals(before("name"), after("name"))
    // the object id attribute is matched ignoring case
    json(fs, "", Layer, "updateFeatures", "features" -> s"""[{"attributes":{"OBJECTID":$a,"value":7}}]""")
    assertEquals(7.0, stored()(a)("value").toString.toDouble, 0)
  }

  @Test def deleteFeatures(): Unit = {
    val Seq(a, b, c) = add()
    // d at (1,1) sits inside the small envelope used last.
    val d = add("""[{"attributes":{"name":"d"},"geometry":{"x":1,"y":1}}]""").head
    // One delete by objectIds, one by where clause, one by envelope; each reply reports a count of
    // 1.
    assertEquals(Json.parse("""{"success":true,"count":1}"""), json(fs, "", Layer, "deleteFeatures", "objectIds" -> s"$a"))
    assertEquals(Json.parse("""{"success":true,"count":1}"""), json(fs, "", Layer, "deleteFeatures", "where" -> "name = 'b'"))
    // the envelope holds d only (c at 50,60 lies outside)
    assertEquals(Json.parse("""{"success":true,"count":1}"""), json(fs, "", Layer, "deleteFeatures",
      "geometryType" -> "esriGeometryEnvelope", "geometry" -> """{"xmin":0,"ymin":0,"xmax":5,"ymax":5}"""))
    // a, b and d are gone, leaving c.
    assertEquals(Set(c), stored().keySet)
  }

  @Test def layerApplyEdits(): Unit = {
    val Seq(a, b, c) = add()
    // A single applyEdits on the layer adds d, renames b and deletes c.
    val result = json(fs, "", Layer, "applyEdits",
      "adds" -> """[{"attributes":{"name":"d"},"geometry":{"x":1,"y":1}}]""",
      "updates" -> s"""[{"attributes":{"objectid":$b,"name":"bb"}}]""", "deletes" -> s"$c")
    // d's id is unknown until the reply, so it is read before building the expected JSON.
    val d = ((result \ "addResults")(0) \ "objectId").as[String].toLong
    assertEquals(Json.parse(s"""{"id":0,"addResults":[{"objectId":"$d","success":true}],
      "updateResults":[{"objectId":"$b","success":true}],"deleteResults":[{"objectId":"$c","success":true}]}"""), result)
    // After the edits, a is untouched, b is renamed and d is present.
    assertEquals(Map(a -> "a", b -> "bb", d -> "d"), names("where" -> "1=1"))
  }

  @Test def serviceApplyEdits(): Unit = {
    val Seq(a, b, c) = add()
    // The service-level form takes an edits array of per-layer objects and replies with an array
    // in the same shape.
    val result = json(fs, "", "", "applyEdits", "edits" -> s"""[{"id":0,
      "adds":[{"attributes":{"name":"d"},"geometry":{"x":1,"y":1}}],
      "updates":[{"attributes":{"objectid":$a,"name":"aa"}}], "deletes":[$b]}]""")
    // The reply is an array, so d's id comes from its first element.
    val d = ((result(0) \ "addResults")(0) \ "objectId").as[String].toLong
    assertEquals(Json.parse(s"""[{"id":0,"addResults":[{"objectId":"$d","success":true}],
      "updateResults":[{"objectId":"$a","success":true}],"deleteResults":[{"objectId":"$b","success":true}]}]"""), result)
    assertEquals(Map(a -> "aa", c -> "c", d -> "d"), names("where" -> "1=1"))
    // an object id given as a JSON string
    assertEquals(Json.parse(s"""[{"id":0,"deleteResults":[{"objectId":"$c","success":true}]}]"""),
      json(fs, "", "", "applyEdits", "edits" -> s"""[{"id":0,"deletes":["$c"]}]"""))
    assertEquals(Map(a -> "aa", d -> "d"), names("where" -> "1=1"))
  }

  @Test def calculate(): Unit = {
    val Seq(a, b, c) = add()
    // value < 3 matches a (1) and b (2), so two features are updated to 5.
    assertEquals(Json.parse("""{"success":true,"updatedFeatureCount":2}"""), json(fs, "", Layer, "calculate",
      "where" -> "value < 3", "calcExpression" -> """[{"field":"value","value":5}]"""))
    val docs = stored()
    // c keeps 3, and the names check below shows calculate changes only the named field.
    assertEquals(Seq(5.0, 5.0, 3.0), Seq(a, b, c).map(docs(_)("value").toString.toDouble))
    assertEquals(Seq("a", "b", "c"), Seq(a, b, c).map(docs(_)("name")))
  }

  @Test def validateSQL(): Unit = {
    assertEquals(Json.obj("isValidSQL" -> true), json(fs, "", Layer, "validateSQL", "sql" -> "value > 1 AND name = 'a'"))
    // A bad clause is reported in the body with errorCode 3002, whereas query refuses the same
    // clause with a 400 error.
    assertEquals(Json.parse("""{"isValidSQL":false,"validationErrors":[{"errorCode":3002,"description":"Invalid where clause: value >>> 1"}]}"""),
      json(fs, "", Layer, "validateSQL", "sql" -> "value >>> 1"))
  }

  @Test def featureById(): Unit = {
    val Seq(a, _, _) = add()
    // Feature by id: the feature path is built under the layer path.
    val feature = json(fs, "", s"$Layer/features/$a", "") \ "feature"
    assertEquals("a", (feature \ "attributes" \ "name").as[String])
    assertEquals(1500000000000L, (feature \ "attributes" \ "ts").as[Long])
    // Geometry comes back as doubles, although integers were sent.
    assertEquals(Json.obj("x" -> 10.0, "y" -> 20.0), feature \ "geometry")
  }

  @Test def htmlPopup(): Unit = {
    val b = add("""[{"attributes":{"name":"<b>","value":2},"geometry":{"x":1,"y":1}}]""").head
    // The popup path is the feature path plus /htmlPopup.
    val popup = json(fs, "", s"$Layer/features/$b/htmlPopup", "")
    assertEquals("esriServerHTMLPopupTypeAsHTMLText", (popup \ "htmlPopupType").as[String])
    val content = (popup \ "content").as[String]
    // the display field value heads the table, escaped; then one row per field
    assertTrue(content.contains("<td>&lt;b&gt;</td>\r\n</tr>"))
    assertTrue(content.contains(s"<td>objectid</td>\r\n<td>$b</td>"))
    assertTrue(content.contains("<td>value</td>\r\n<td>2</td>"))
  }

  @Test def routerPropertyPicksTheFeatureRouter(): Unit = {
    // the Routed MapServer names BDSFeatureServiceRestRouter in its layer's adminLayerInfo.properties
    val root = json(service("Routed", "MapServer"), "", "", "")
    // A MapServer request is answered with the FeatureServer description.
    assertEquals("FeatureServer", (root \ "name").as[String])
  }

  @Test def capabilitiesMissing(): Unit = {
    val noCaps = service("NoCaps", "FeatureServer")
    // Every operation gets the same where and features parameters; each refusal names the
    // capability for that operation: Query, Create, Update or Delete.
    def message(op: String) = error(json(noCaps, "", Layer, op, "where" -> "1=1", "features" -> "[]")).getMessage
    assertEquals("The service does not have the Query capability.", message("query"))
    assertEquals("The service does not have the Create capability.", message("addFeatures"))
    assertEquals("The service does not have the Update capability.", message("updateFeatures"))
    assertEquals("The service does not have the Delete capability.", message("deleteFeatures"))
  }

  @Test def invalidInputsGive400(): Unit = {
    def badQuery(params: (String, String)*) = {
      val e = error(json(fs, "", Layer, "query", params: _*))
      (e.getCode, e.getMessage)
    }
    // Each bad parameter gives code 400 with its raw input echoed after the message prefix.
    assertEquals((400, "Invalid where clause: value >>> 1"), badQuery("where" -> "value >>> 1"))
    assertEquals((400, "Invalid geometry: {nonsense"), badQuery("geometry" -> "{nonsense"))
    assertEquals((400, "Invalid spatial reference: {bad"), badQuery("outSR" -> "{bad"))
    // an envelope in an SR that cannot be projected is refused as a geometry, not taken for "xmin,ymin,xmax,ymax"
    val envelope = """{"xmin":0,"ymin":0,"xmax":5,"ymax":5}"""
    assertEquals((400, s"Invalid geometry: $envelope"),
      badQuery("geometryType" -> "esriGeometryEnvelope", "inSR" -> "999999", "geometry" -> envelope))
    // Unparseable features JSON is refused with 400 before anything is stored.
    val features = error(json(fs, "", Layer, "addFeatures", "features" -> "[{bad"))
    assertEquals((400, "Invalid features: [{bad"), (features.getCode, features.getMessage))
  }

  @Test def unknownFeatureId(): Unit = {
    // The index is empty, so id 999 exists for neither the feature nor the popup resource.
    for (resource <- Seq(s"$Layer/features/999", s"$Layer/features/999/htmlPopup")) {
      val e = error(json(fs, "", resource, ""))
      assertEquals((400, "Feature not found."), (e.getCode, e.getMessage))
    }
  }

  @Test def unknownOperation(): Unit =
    // The message names both the operation and the resource path.
    assertEquals("Operation 'frobnicate' is not supported on resource 'layers/0'.",
      error(json(fs, "", Layer, "frobnicate")).getMessage)

  @Test def dataStoreDown(): Unit =
    // The "Down" service is refused with a data-store message rather than a query result.
    assertEquals("Failed to connect to the data store.",
      error(json(service("Down", "FeatureServer"), "", Layer, "query", "where" -> "1=1")).getMessage)
}
