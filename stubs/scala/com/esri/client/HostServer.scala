// Stand-in for the GIS server host: a small HTTP server on 127.0.0.1 that loads BDSService for the services of the
// host folder and hands it their REST requests, and serves the files of the arcgisoutput directory.
package com.esri.client

import java.io.File
import java.net.{InetSocketAddress, URLConnection, URLDecoder}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.esri.arcgis.discovery.GISServiceTypes.{FeatureServer, MapServer}
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.bds.BDSService
import com.esri.rf.HttpException
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.json.JSONObject

import scala.collection.mutable
import scala.io.Source

/**
 * Start: `HostServer [port [hostDir]]`; without arguments the system properties bds.port (default 6080) and
 * bds.host.dir (default stubs/host) are used.
 *
 * `/arcgis/rest/services/[<folder>/]<name>/<FeatureServer|MapServer>[/...]` goes to the service: the last segment
 * is the operation when it is one the routers name, a layer id becomes `layers/<id>` and a feature id after it
 * `features/<id>`. Query-string and form-encoded POST parameters are the operation input, `f` the output format.
 */
object HostServer {

  private val ServicesPath = "/arcgis/rest/services/"

  private val JsonType = "application/json; charset=utf-8"

  private val Operations = Set("query", "applyEdits", "addFeatures", "updateFeatures", "deleteFeatures", "calculate",
    "validateSQL", "export", "identify", "find")

  /** One service object per "folder/name.Type", made on its first request. */
  private val services = mutable.Map.empty[String, BDSService]

  def main(args: Array[String]): Unit = {
    if (args.length > 0) System.setProperty("bds.port", args(0))
    if (args.length > 1) System.setProperty("bds.host.dir", args(1))
    val server = start(Integer.getInteger("bds.port", 6080))
    System.err.println(s"Listening on http://127.0.0.1:${server.getAddress.getPort}$ServicesPath")
  }

  /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress.getPort). */
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", new HttpHandler {
      override def handle(exchange: HttpExchange): Unit = respond(exchange)
    })
    server.start()
    server
  }

  private def respond(exchange: HttpExchange): Unit = {
    try {
      val path = exchange.getRequestURI.getPath
      val output = SiteManager.getInstance.getSystemManager.getDirectory("arcgisoutput")
      if (path.startsWith(output.getVirtualPath + "/")) {
        val fileName = path.substring(output.getVirtualPath.length + 1)
        val file = new File(output.getDirectoryPath, fileName)
        if (fileName.contains("/") || fileName.startsWith(".") || !file.isFile) throw new HttpException(404, s"Not found: $path")
        val contentType = Option(URLConnection.guessContentTypeFromName(fileName)).getOrElse("application/octet-stream")
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath))
      } else if (path.startsWith(ServicesPath)) {
        val response = serviceRequest(exchange, path.substring(ServicesPath.length))
        send(exchange, 200, contentType(response.getProperties), response.getBody)
      } else {
        throw new HttpException(404, s"Not found: $path")
      }
    } catch {
      case e: HttpException => sendError(exchange, e.getCode, e.getMessage)
      case e: Throwable => sendError(exchange, 500, e.toString)
    } finally {
      exchange.close()
    }
  }

  private def serviceRequest(exchange: HttpExchange, servicePath: String): AGSResponse = {
    val segments = servicePath.split("/").filter(_.nonEmpty)
    val typeIndex = segments.indexWhere(s => s == FeatureServer.name || s == MapServer.name)
    if (typeIndex < 1 || typeIndex > 2) throw new HttpException(404, s"Not found: $ServicesPath$servicePath")
    val folderAndName = segments.take(typeIndex).mkString("/")
    val (serviceType, extension) = findService(folderAndName, segments(typeIndex))
    val service = services.synchronized {
      services.getOrElseUpdate(s"$folderAndName.$serviceType", new BDSService(folderAndName, serviceType))
    }
    val (resource, operation) = resourceAndOperation(segments.drop(typeIndex + 1))
    val params = parameters(exchange)
    val input = new JSONObject()
    for ((key, value) <- params if key != "f") input.put(key, value)
    val host = Option(exchange.getRequestHeaders.getFirst("Host")).getOrElse("127.0.0.1:" + exchange.getLocalAddress.getPort)
    service.handleRequest(new AGSRequest(extension, resource, operation, input, params.get("f").orNull, s"http://$host"))
  }

  /**
   * The service type and extension name for a request to `urlType`: the service of that type, or else, for a
   * FeatureServer request, a MapServer service with a FeatureServer extension.
   */
  private def findService(folderAndName: String, urlType: String): (String, String) = {
    val (folder, name) = folderAndName.split("/") match {
      case Array(f, n) => (f, n)
      case Array(n) => ("", n)
    }
    val store = SiteManager.getInstance.getConfigStore
    lazy val mapService = store.getService(folder, name, MapServer.name)
    if (store.getService(folder, name, urlType) != null) {
      (urlType, urlType)
    } else if (urlType == FeatureServer.name && mapService != null && mapService.getExtension(urlType) != null) {
      (MapServer.name, FeatureServer.name)
    } else {
      throw new HttpException(404, s"Service not found: $folderAndName/$urlType")
    }
  }

  private def resourceAndOperation(parts: Seq[String]): (String, String) = {
    val (resourceParts, operation) =
      if (parts.nonEmpty && Operations.contains(parts.last)) (parts.init, parts.last) else (parts, "")
    def isId(part: String) = part.nonEmpty && part.forall(Character.isDigit)
    val resource = resourceParts.zipWithIndex.map {
      case (part, 0) if isId(part) => s"layers/$part"
      case (part, 1) if isId(part) && isId(resourceParts.head) => s"features/$part"
      case (part, _) => part
    }
    (resource.mkString("/"), operation)
  }

  /** Query-string parameters, then those of a form-encoded POST body (which win). */
  private def parameters(exchange: HttpExchange): Map[String, String] = {
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("")
    val contentType = Option(exchange.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val body =
      if (exchange.getRequestMethod.equalsIgnoreCase("POST") &&
        (contentType.isEmpty || contentType.startsWith("application/x-www-form-urlencoded")))
        Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      else ""
    (query.split("&") ++ body.split("&")).filter(_.nonEmpty).map { pair =>
      val i = pair.indexOf('=')
      if (i < 0) (decode(pair), "") else (decode(pair.substring(0, i)), decode(pair.substring(i + 1)))
    }.toMap
  }

  private def decode(s: String): String = URLDecoder.decode(s, "UTF-8")

  /** The Content-Type of the response properties; JSON when there is none. */
  private def contentType(properties: String): String =
    if (properties == null || properties.trim.isEmpty) JsonType
    else new JSONObject(properties).optString("Content-Type", JsonType)

  private def sendError(exchange: HttpExchange, code: Int, message: String): Unit = {
    val error = new JSONObject().put("code", code).put("message", Option(message).getOrElse(""))
    send(exchange, code, JsonType, new JSONObject().put("error", error).toString.getBytes(StandardCharsets.UTF_8))
  }

  private def send(exchange: HttpExchange, status: Int, contentType: String, body: Array[Byte]): Unit = {
    val bytes = Option(body).getOrElse(Array.empty[Byte])
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
  }
}
