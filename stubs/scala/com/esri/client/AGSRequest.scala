// Stand-in for the GIS server host's com.esri.client API: one REST request as the host hands it to a service.
package com.esri.client

import org.json.JSONObject

/**
 * resourceName is the path below the service ("", "layers/0", "layers/0/features/5/htmlPopup", "legend"),
 * operationName the operation ("" for a resource), operationInput the request parameters, outputFormat the
 * `f` parameter and requestContextUrl the server's base URL. There is no sign-in, so getUserRoles is null.
 */
class AGSRequest(extensionName: String, resourceName: String, operationName: String, operationInput: JSONObject,
                 outputFormat: String, requestContextUrl: String) {

  def getExtensionName: String = extensionName

  def getResourceName: String = resourceName

  def getOperationName: String = operationName

  def getOperationInput: JSONObject = operationInput

  def getOutputFormat: String = outputFormat

  def getRequestContextUrl: String = requestContextUrl

  def getUserRoles: UserRoles = null
}

/** The signed-in user and the names of their roles. */
class UserRoles(userName: String, roles: Array[String]) {

  def getUserName: String = userName

  def getRoles: Array[String] = roles
}
