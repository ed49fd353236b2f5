// Stand-in for the maker's data-store library com.esri.arcgis.bds: shared constants.
package com.esri.arcgis.bds

object Defaults {
  /**
   * Lower-case names of mapping types in a data-source index that are not layers.
   */
  val RESERVED_TYPE_NAMES: Set[String] = Set("_default_")
}
