/*
 * Models a data store cluster, with its users and machine nodes, as case classes that both Jackson
 * and Play JSON can map to and from JSON.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json.{Json, Format}

/**
 * When Jackson binds JSON, fields not declared here are skipped instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemUser(username: String, password: String, role: String)

object DataItemUser {
  implicit val format: Format[DataItemUser] = Json.format[DataItemUser]
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemNode(name: String, role: String, httpPort: Int, transportPort: Int, dbPort: Int,
                        adminURL: String, platform: String, isMasterNode: Boolean, isDataNode: Boolean)

object DataItemNode {
  implicit val format: Format[DataItemNode] = Json.format[DataItemNode]
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemInfo(clusterName: String, dsFeature: String, isManaged: Boolean,
                        datastoreName: String, datastoreAlias: String,
                        users: Array[DataItemUser], machines: Array[DataItemNode])

object DataItemInfo {
  /**
   * The macro finds the user and node formats in their companion objects, so those must stay
   * implicit for this to compile.
   */
  implicit val format: Format[DataItemInfo] = Json.format[DataItemInfo]
}
