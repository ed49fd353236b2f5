/*
 * Lists the named spatial relationships as singleton objects of a sealed trait, so the compiler
 * can check pattern matches on them for missing cases, and maps text back to those objects.
 */
package com.esri.bds.model

sealed trait SpatialRel {
  def name: String
  /**
   * Printing or interpolating a relationship gives its exact name, for example
   * esriSpatialRelWithin.
   */
  override def toString(): String = name
}

object SpatialRel {

  object esriSpatialRelIntersects extends SpatialRel {
    val name = "esriSpatialRelIntersects"
  }
  object esriSpatialRelEnvelopeIntersects extends SpatialRel {
    val name = "esriSpatialRelEnvelopeIntersects"
  }
  object esriSpatialRelWithin extends SpatialRel {
    val name = "esriSpatialRelWithin"
  }
  object esriSpatialRelDisjoint extends SpatialRel {
    val name = "esriSpatialRelDisjoint"
  }
  object esriSpatialRelUnknown extends SpatialRel {
    val name = "esriSpatialRelUnknown"
  }

  /**
   * Checks the names in a fixed order and ignores case, so "ESRISPATIALRELWITHIN" returns
   * esriSpatialRelWithin; any other text, including null, falls through to esriSpatialRelUnknown.
   */
  def fromString(str: String): SpatialRel = {
    if (esriSpatialRelIntersects.name.equalsIgnoreCase(str)) {
      esriSpatialRelIntersects
    } else if (esriSpatialRelEnvelopeIntersects.name.equalsIgnoreCase(str)) {
      esriSpatialRelEnvelopeIntersects
    } else if (esriSpatialRelWithin.name.equalsIgnoreCase(str)) {
      esriSpatialRelWithin
    } else if (esriSpatialRelDisjoint.name.equalsIgnoreCase(str)) {
      esriSpatialRelDisjoint
    } else {
      esriSpatialRelUnknown
    }
  }

}
