// Stand-in for the GIS server host's com.esri.arcgis.discovery.admin.SiteManager: the host's configuration (a folder
// of JSON files, see PathFinder) and its server directories.
package com.esri.arcgis.discovery.admin

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.esri.arcgis.discovery.util.PathFinder
import org.json.JSONObject

/** The host folder holds services/ (one JSON file per service) and dataitems/ (one JSON file per data item). */
class SiteManager private() {

  def getConfigStore: ConfigStore = new ConfigStore(new File(PathFinder.getHostDir, "services"))

  def getDataspaceManager: DataspaceManager = new DataspaceManager(new File(PathFinder.getHostDir, "dataitems"))

  def getSystemManager: SystemManager = new SystemManager
}

object SiteManager {

  private val instance = new SiteManager

  def getInstance: SiteManager = instance

  /** The JSON objects of the *.json files in dir, read anew on each call; none when dir does not exist. */
  private[discovery] def readJsonFiles(dir: File): Seq[JSONObject] = {
    val files = Option(dir.listFiles).getOrElse(Array.empty[File]).filter(_.getName.endsWith(".json")).sortBy(_.getName)
    files.toSeq.map(file => new JSONObject(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8)))
  }
}

class SystemManager {

  /** Only "arcgisoutput" exists: the folder for output files, served under its virtual path. */
  def getDirectory(name: String): ServerDirectory = name match {
    case SystemManager.OUTPUT_DIRECTORY =>
      val dir = new File(PathFinder.getOutputDir)
      dir.mkdirs()
      new ServerDirectory(dir.getAbsolutePath, SystemManager.OUTPUT_VIRTUAL_PATH)
    case _ => throw new IllegalArgumentException(s"No server directory named $name")
  }
}

object SystemManager {
  val OUTPUT_DIRECTORY = "arcgisoutput"
  val OUTPUT_VIRTUAL_PATH = "/arcgis/rest/directories/arcgisoutput"
}

/** directoryPath is the folder on disk; virtualPath the URL path under which the server serves its files. */
class ServerDirectory(directoryPath: String, virtualPath: String) {

  def getDirectoryPath: String = directoryPath

  def getVirtualPath: String = virtualPath
}
