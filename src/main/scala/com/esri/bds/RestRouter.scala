/*
 * Contract for handlers that turn a request for a named service into a response.
 */
package com.esri.bds

import com.esri.client.{AGSResponse, AGSRequest}

trait RestRouter {
  def handle(serviceName: String, request: AGSRequest): AGSResponse
}
