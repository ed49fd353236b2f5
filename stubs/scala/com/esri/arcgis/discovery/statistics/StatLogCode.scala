// Stand-in for the GIS server host's com.esri.arcgis.discovery.statistics.StatLogCode: the outcome written with a
// log record.
package com.esri.arcgis.discovery.statistics

class StatLogCode(name: String) {
  override def toString: String = name
}

object StatLogCode {
  val FAILED = new StatLogCode("FAILED")
}
