package com.esri.bds.util

import com.esri.arcgis.bds.LodType
import com.esri.bds.model.{SpatialReference, AdminLodInfo, LodInfo}
import play.api.libs.json.Json

/**
  * Collection of best lod calculations.
  */
object LodUtils {

  /**
   * The order is the type in outSR, then the type in lodSR, then the type in any SR, then a
   * default. Within each step, array order decides between duplicates.
   */
  def calcBestLod(outSR: SpatialReference, lodSR: SpatialReference, lodTypeOpt: Option[LodType],
                  adminLodInfos: Array[AdminLodInfo]): AdminLodInfo = {
    val lodType = lodTypeOpt.getOrElse(LodType.geohash)
    // first try to find an exact lod type match in the output spatial reference
    val exactHashMatchOutSR = findExactHashMatch(lodType, outSR, adminLodInfos)
    if (exactHashMatchOutSR.isDefined) {
      return exactHashMatchOutSR.get
    }
    // next try to find an exact lod type match in the lod spatial reference
    val exactHashMatchLodSR = if (lodSR.getId != outSR.getId) findExactHashMatch(lodType, lodSR, adminLodInfos) else None
    // The lodSR search is skipped when its id equals outSR's, since it would repeat the first
    // search.
    if (exactHashMatchLodSR.isDefined) {
      return exactHashMatchLodSR.get
    }
    // next try to find any lod type match regardless of the spatial reference
    val styleHashMatch = findStyleHashMatch(lodType, adminLodInfos)
    // With no entry of this type, the default is built from lodSR, the value 20 and an empty
    // array.
    if (styleHashMatch.isDefined) {
      return styleHashMatch.get
    }
    // lastly resolve to a default lod info
    AdminLodInfo(lodType.toString, lodSR, 20, Array.empty)
  }

  private def findExactHashMatch(lodType: LodType, sr: SpatialReference,
                                 adminLodInfos: Array[AdminLodInfo]): Option[AdminLodInfo] = {
    adminLodInfos.find(lodInfo => isSameStyle(lodType, lodInfo) && isSameSR(sr, lodInfo))
  }

  private def findStyleHashMatch(displayLodType: LodType, adminLodInfos: Array[AdminLodInfo]): Option[AdminLodInfo] = {
    adminLodInfos.find(lodInfo => isSameStyle(displayLodType, lodInfo))
  }

  private def isSameStyle(displayLodType: LodType, adminLodInfo: AdminLodInfo): Boolean = {
    // Type names compare case-insensitively.
    displayLodType.toString.toLowerCase == adminLodInfo.lodType.toLowerCase
  }

  private def isSameSR(displaySR: SpatialReference, adminLodInfo: AdminLodInfo): Boolean = {
    // Two web mercator SRs match even when their ids differ.
    displaySR.getId == adminLodInfo.lodSR.getId ||
      (displaySR.isWebMercator && adminLodInfo.lodSR.isWebMercator)
  }

  def toLodInfosJson(lodInfos: Array[LodInfo]): String = {
    val lodsArray = Json.toJson(lodInfos).toString
    // An empty array yields {"lodInfos" : [] }.
    s"""{"lodInfos" : $lodsArray }"""
  }

}
