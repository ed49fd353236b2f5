/**
  * Provides information about the request
  */
package com.esri.bds

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil
import com.esri.client.AGSRequest

class RequestContext(agsRequest: AGSRequest) {

  val userName = {
    if (agsRequest != null && agsRequest.getUserRoles != null && agsRequest.getUserRoles.getUserName != null) {
      // Keeps the text after the last colon, so "realm:bob" becomes "bob"; a name with no colon is
      // kept whole.
      agsRequest.getUserRoles.getUserName.substring(agsRequest.getUserRoles.getUserName.lastIndexOf(":") + 1)
    } else {
      null
    }
  }

  val baseUrl = agsRequest.getRequestContextUrl

  val isPortal = false

  var adminOrOwner: Boolean = {
    if (agsRequest != null && agsRequest.getUserRoles != null && agsRequest.getUserRoles.getRoles != null) {
      val roles = agsRequest.getUserRoles.getRoles
      // Either role counts; with roles, user roles or request missing, the value is false.
      roles.contains("admin") || roles.contains("org_admin")
    } else {
      false
    }
  }

  def getToken = {
    try {
      AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore)
    } catch {
      // If token generation fails, callers get an empty string instead of an exception.
      case _: Exception => ""
    }
  }

  def getReferer = AdminTokenUtil.ADMIN_REFERER

}
