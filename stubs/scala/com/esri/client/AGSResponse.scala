// Stand-in for the GIS server host's com.esri.client API: a service's reply to one request.
package com.esri.client

/**
 * body is the reply's bytes; properties is "" or a JSON object such as {"Content-Type":"image/png"} that tells
 * the host how to send the body.
 */
class AGSResponse(body: Array[Byte], properties: String) {

  def getBody: Array[Byte] = body

  def getProperties: String = properties
}

object AGSResponse {
  def newInstance(body: Array[Byte], properties: String): AGSResponse = new AGSResponse(body, properties)
}
