/*
 * Starts one in-JVM Elasticsearch node, registers its client under DataStorePath, and builds a
 * temporary host folder of service definitions before any BDSService is created. The lazy client
 * is the entry point: first access sets the host and output folder properties, builds hostDir,
 * starts the node and registers the client, and service forces it so this order holds. request
 * builds an AGSRequest from string pairs, call takes its body bytes and json parses them, while
 * error captures the HttpException a request throws.
 */
package com.esri.bds

import java.io.File
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import com.esri.bds.elasticsearch.ElasticsearchClient
import com.esri.client.{AGSRequest, AGSResponse}
import com.esri.rf.HttpException
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.node.NodeBuilder.nodeBuilder
import org.json.JSONObject
import play.api.libs.json.{JsValue, Json}

/**
 * One in-JVM Elasticsearch node for all tests, the example host folder of stubs/host with a few variants of its
 * services, and requests sent to BDSService as the host sends them.
 */
object TestSupport {

  val DataStorePath = "/nosqlDatabases/bds_local"
  val Index = "points_idx"

  /**
   * Port 0 lets the OS pick an unused port; the socket closes at once, so the number is only
   * likely to stay free until it is used.
   */
  private def freePort(): Int = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  private def read(path: String) = new String(Files.readAllBytes(Paths.get(path)), UTF_8)

  private def write(file: File, json: JSONObject): Unit = Files.write(file.toPath, json.toString(2).getBytes(UTF_8))

  /** The example host folder plus: NoCaps (no capabilities), Routed (a MapServer routed to the feature router) and
    * Down (a data store where nothing listens). */
  private lazy val hostDir: File = {
    val dir = Files.createTempDirectory("bds-host").toFile
    val services = new File(dir, "services"); services.mkdirs()
    val dataItems = new File(dir, "dataitems"); dataItems.mkdirs()
    for (name <- Seq("Points.FeatureServer.json", "Points.MapServer.json"))
      Files.copy(Paths.get("stubs/host/services", name), new File(services, name).toPath)
    Files.copy(Paths.get("stubs/host/dataitems/bds_local.json"), new File(dataItems, "bds_local.json").toPath)
    // Each variant is a copy of an example service with its name replaced, then changed; its file
    // is named after the new name and the copy's own "type" field, so the two NoCaps variants get
    // separate files when their types differ.
    def variant(from: String, name: String)(change: JSONObject => Unit): Unit = {
      val service = new JSONObject(read("stubs/host/services/" + from))
      service.put("name", name)
      change(service)
      write(new File(services, s"$name.${service.getString("type")}.json"), service)
    }
    variant("Points.FeatureServer.json", "NoCaps")(_.put("capabilities", ""))
    variant("Points.MapServer.json", "NoCaps") { s => s.put("capabilities", ""); s.put("extensions", new org.json.JSONArray()) }
    variant("Points.MapServer.json", "Routed") { s =>
      s.getJSONObject("jsonProperties").getJSONArray("layers").getJSONObject(0).getJSONObject("adminLayerInfo")
        .getJSONObject("properties").put("router", classOf[BDSFeatureServiceRestRouter].getName)
    }
    variant("Points.FeatureServer.json", "Down") { s =>
      s.getJSONObject("jsonProperties").getJSONObject("adminServiceInfo").getJSONObject("database")
        .getJSONObject("datasource").put("name", "/nosqlDatabases/down")
    }
    val down = new JSONObject(read("stubs/host/dataitems/bds_local.json")).put("path", "/nosqlDatabases/down")
    // Nothing is ever started on this freshly picked port, so connections to the Down data store
    // fail.
    down.getJSONObject("info").getJSONArray("machines").getJSONObject(0).put("transportPort", freePort())
    write(new File(dataItems, "down.json"), down)
    dir
  }

  lazy val client = {
    // These properties are set before the node starts and before any BDSService exists; being in a
    // lazy val, this runs only once.
    System.setProperty("bds.host.dir", hostDir.getPath)
    System.setProperty("bds.output.dir", Files.createTempDirectory("bds-output").toString)
    val settings = Settings.settingsBuilder()
      .put("path.home", Files.createTempDirectory("es-home").toString)
      .put("cluster.name", "bds-test")
      .put("network.host", "127.0.0.1")
      .put("transport.tcp.port", freePort())
      .put("http.enabled", false)
      .put("discovery.zen.ping.multicast.enabled", false)
      .build()
    val node = nodeBuilder().settings(settings).node()
    val client = node.client()
    // Blocks until the cluster is at least yellow, so the first test request does not reach a node
    // that is not ready.
    client.admin.cluster.prepareHealth().setWaitForYellowStatus().get()
    // Code that asks for the data store at DataStorePath then gets this in-JVM client instead of
    // opening a connection.
    ElasticsearchClient.addTestClient(DataStorePath, client)
    client
  }

  /** Empties the example index: it is dropped and created again from stubs/es/points_idx.json. */
  def resetIndex(): Unit = {
    // The existence check lets the first run, when the index is not there yet, go straight to
    // creating it.
    if (client.admin.indices.prepareExists(Index).get.isExists) client.admin.indices.prepareDelete(Index).get
    client.admin.indices.prepareCreate(Index).setSource(read("stubs/es/points_idx.json")).get
    client.admin.cluster.prepareHealth(Index).setWaitForYellowStatus().get()
  }

  /**
   * Evaluating client first makes sure the properties are set and the node is running before the
   * service is built.
   */
  def service(name: String, serviceType: String): BDSService = { client; new BDSService(name, serviceType) }

  /** The response to a request; resource as the host names it ("", "layers/0", ...), f=json unless given. */
  def request(service: BDSService, extension: String, resource: String, operation: String,
              params: (String, String)*): AGSResponse = {
    val input = new JSONObject()
    params.foreach { case (key, value) => input.put(key, value) }
    // With a repeated key, toMap and JSONObject.put both keep the last value, so
    // ("f","pjson"),("f","json") sends "json".
    val format = params.toMap.getOrElse("f", "json")
    service.handleRequest(new AGSRequest(extension, resource, operation, input, format, "http://127.0.0.1:6080"))
  }

  def call(service: BDSService, extension: String, resource: String, operation: String,
           params: (String, String)*): Array[Byte] = request(service, extension, resource, operation, params: _*).getBody

  def json(service: BDSService, extension: String, resource: String, operation: String, params: (String, String)*): JsValue =
    Json.parse(call(service, extension, resource, operation, params: _*))

  /** The HttpException that a request raises. */
  def error(request: => Any): HttpException =
    // If the request returns normally, the AssertionError is not an HttpException, so it escapes
    // and fails the test; any other exception escapes too.
    try { request; throw new AssertionError("no error") } catch { case e: HttpException => e }
}
