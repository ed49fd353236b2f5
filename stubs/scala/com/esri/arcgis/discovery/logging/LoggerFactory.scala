// Stand-in for the GIS server host's com.esri.arcgis.discovery.logging API: service loggers, which here write to
// standard error.
package com.esri.arcgis.discovery.logging

import com.esri.arcgis.discovery.statistics.StatLogCode

object LoggerFactory {

  /** The folders are where the host keeps its log files; this stand-in writes to standard error instead. */
  def getLogger(fqsn: String, logHomeDir: String, etcDir: String, statsDir: String): Logger = new Logger(fqsn)
}

class Logger(name: String) {

  def log(level: Level, code: StatLogCode, t: Throwable): Unit = {
    System.err.println(s"$level $name $code")
    if (t != null) t.printStackTrace(System.err)
  }
}

class Level(name: String) {
  override def toString: String = name
}

object Level {
  val SEVERE = new Level("SEVERE")
}
