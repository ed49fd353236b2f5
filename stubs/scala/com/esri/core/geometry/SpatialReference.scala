// Stand-in for the maker's geometry library com.esri.core.geometry: spatial references and the
// projections between them (only WGS84 and Web Mercator can be projected).
package com.esri.core.geometry

/**
 * A spatial reference given by a wkid (getID > 0, getText null) or by WKT text (getID 0).
 * Any positive wkid and any non-blank text are accepted; projecting to or from a reference that is
 * neither WGS84 nor Web Mercator fails in OperatorProject.
 */
class SpatialReference private (wkid: Int, wkt: String) {

  def getID(): Int = wkid

  def getLatestID(): Int = if (SpatialReference.WEB_MERCATOR_WKIDS.contains(wkid)) 3857 else wkid

  def getText(): String = wkt

  private[geometry] val isWGS84: Boolean =
    wkid == 4326 || (wkt != null && SpatialReference.isWGS84Text(wkt))

  private[geometry] val isWebMercator: Boolean =
    SpatialReference.WEB_MERCATOR_WKIDS.contains(wkid) || (wkt != null && SpatialReference.isWebMercatorText(wkt))

  override def equals(other: Any): Boolean = other match {
    case sr: SpatialReference => sr.getID() == wkid && sr.getText() == wkt
    case _ => false
  }

  override def hashCode(): Int = 31 * wkid + (if (wkt == null) 0 else wkt.hashCode)

  override def toString: String = if (wkid > 0) s"wkid $wkid" else s"wkt $wkt"
}

object SpatialReference {
  private val WEB_MERCATOR_WKIDS = Set(102100, 102113, 3857, 900913)

  def create(wkid: Int): SpatialReference = {
    if (wkid <= 0) throw new IllegalArgumentException(s"invalid wkid: $wkid")
    new SpatialReference(wkid, null)
  }

  def create(wktext: String): SpatialReference = {
    if (wktext == null || wktext.trim.isEmpty) throw new IllegalArgumentException("empty spatial reference text")
    new SpatialReference(0, wktext)
  }

  // Upper case with runs of blanks and underscores as one space, e.g. "WGS 1984 WEB MERCATOR".
  private def normalize(text: String): String = text.toUpperCase.replaceAll("[\\s_]+", " ").trim

  private def isWGS84Text(text: String): Boolean = {
    val t = normalize(text)
    t.startsWith("GEOGCS") && (t.contains("WGS 1984") || t.contains("WGS 84") || t.contains("WGS84"))
  }

  private def isWebMercatorText(text: String): Boolean = {
    val t = normalize(text)
    t.startsWith("PROJCS") && (t.contains("WEB MERCATOR") || t.contains("MERCATOR AUXILIARY SPHERE") ||
      t.contains("POPULAR VISUALISATION") || t.contains("PSEUDO-MERCATOR") || t.contains("PSEUDO MERCATOR"))
  }
}

class ProjectionTransformation private (val inSR: SpatialReference, val outSR: SpatialReference)

object ProjectionTransformation {
  def create(inSR: SpatialReference, outSR: SpatialReference): ProjectionTransformation =
    new ProjectionTransformation(inSR, outSR)
}

object GeometryEngine {
  /**
   * Like OperatorProject, but a failed projection gives an empty geometry of the same kind.
   */
  def project(geometry: Geometry, inSR: SpatialReference, outSR: SpatialReference): Geometry = {
    try {
      OperatorProject.local().execute(geometry, ProjectionTransformation.create(inSR, outSR), null)
    } catch {
      case e: IllegalArgumentException =>
        geometry match {
          case _: Point => new Point()
          case _: Envelope => new Envelope()
          case _: MultiPoint => new MultiPoint()
          case path: MultiPath => path.withPaths(Nil)
          case other => other
        }
    }
  }
}
