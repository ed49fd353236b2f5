// Stand-in for the GIS server host's com.esri.arcgis.discovery.admin.util.AdminTokenUtil. There is no sign-in on
// this host, so there are no admin tokens: the token and the referer are empty.
package com.esri.arcgis.discovery.admin.util

import com.esri.arcgis.discovery.admin.store.ConfigStore

object AdminTokenUtil {

  val ADMIN_REFERER = ""

  def generateAdminToken(configStore: ConfigStore): String = ""
}
