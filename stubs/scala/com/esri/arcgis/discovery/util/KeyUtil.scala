// Stand-in for the GIS server host's com.esri.arcgis.discovery.util.KeyUtil. The host's key encryption is not
// rebuilt: keys in the host folder are stored as plain text, so decrypting gives the key back unchanged.
package com.esri.arcgis.discovery.util

object KeyUtil {

  def decryptKey(key: String): String = key
}
