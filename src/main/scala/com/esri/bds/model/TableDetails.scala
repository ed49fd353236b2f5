/*
 * Converts table details between one flat JSON object and three grouped parts (required, optional,
 * capabilities), using Play JSON formats alongside a Jackson annotation that skips unknown
 * properties.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import play.api.libs.json._

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetails(required: TableDetailsRequired,
                        optional: TableDetailsOptional = TableDetailsOptional(),
                        capabilities: TableDetailsCapabilities = TableDetailsCapabilities()) extends Table

object TableDetails {
  import play.api.libs.functional.syntax._
  /**
   * Each part reads from the root path, so all three parse the same flat object; any failing part
   * fails the whole read, and constructor defaults aren't applied.
   */
  implicit val reads: Reads[TableDetails] = (
    JsPath.read[TableDetailsRequired] and
      JsPath.read[TableDetailsOptional] and
      JsPath.read[TableDetailsCapabilities]
    ) (TableDetails.apply _)

  /**
   * Writing every part at the root merges their fields into one object.
   */
  implicit val writes: Writes[TableDetails] = (
    JsPath.write[TableDetailsRequired] and
      JsPath.write[TableDetailsOptional] and
      JsPath.write[TableDetailsCapabilities]
    ) (unlift(TableDetails.unapply))

  implicit val format: Format[TableDetails] = Format(reads, writes)
}
