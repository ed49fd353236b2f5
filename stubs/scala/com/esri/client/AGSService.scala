// Stand-in for the GIS server host's com.esri.client API: the base class of a service the host loads.
package com.esri.client

/** The host builds one instance per service and passes every REST request of that service to handleRequest. */
abstract class AGSService {
  def handleRequest(request: AGSRequest): AGSResponse

  def getSchema(schemaRequest: AGSSchemaRequest): AGSSchemaResponse
}

class AGSSchemaRequest

class AGSSchemaResponse
