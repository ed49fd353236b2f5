// Stand-in for the maker's data-store library com.esri.arcgis.bds: how a data source gets its object ids.
package com.esri.arcgis.bds

sealed abstract class ObjectIdStrategy(val name: String) extends Product with Serializable {
  override def toString: String = name
}

object ObjectIdStrategy {
  /** The store hands out object ids (32-bit range). */
  case object ObjectId32Bit extends ObjectIdStrategy("ObjectId32Bit")
  /** The store hands out object ids (64-bit range). */
  case object ObjectId64Bit extends ObjectIdStrategy("ObjectId64Bit")
  /** The store hands out no object ids. */
  case object UserDefined extends ObjectIdStrategy("UserDefined")

  /**
   * Maps a data source's "objectIdStrategy" property, ignoring case. Null or other text gives UserDefined.
   */
  def getObjectIdStrategy(str: String): ObjectIdStrategy = {
    Option(str).map(_.trim) match {
      case Some(s) if s.equalsIgnoreCase(ObjectId32Bit.name) => ObjectId32Bit
      case Some(s) if s.equalsIgnoreCase(ObjectId64Bit.name) => ObjectId64Bit
      case _ => UserDefined
    }
  }
}
