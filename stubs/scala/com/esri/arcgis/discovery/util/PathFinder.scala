// Stand-in for the GIS server host's com.esri.arcgis.discovery.util.PathFinder: where the host keeps its files.
package com.esri.arcgis.discovery.util

import java.io.File

/**
 * The host folder comes from the system property bds.host.dir (default: stubs/host below the working
 * directory); the folder for output files (arcgisoutput) from bds.output.dir (default: arcgisoutput in
 * java.io.tmpdir). Both are read on every call.
 */
object PathFinder {

  def getHostDir: String = System.getProperty("bds.host.dir", "stubs/host")

  def getOutputDir: String = System.getProperty("bds.output.dir",
    new File(System.getProperty("java.io.tmpdir"), "arcgisoutput").getPath)

  def getDefaultLogHomeDir: String = new File(getHostDir, "logs").getPath

  def getEtcDir(forSite: Boolean): String = new File(getHostDir, "etc").getPath

  def getDefaultStatsDir: String = new File(getHostDir, "stats").getPath
}
