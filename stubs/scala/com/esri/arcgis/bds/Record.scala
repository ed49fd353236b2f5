// Stand-in for the maker's data-store library com.esri.arcgis.bds: one document to write to a data source.
package com.esri.arcgis.bds

import java.time.LocalDateTime

/**
 * @param oid    the feature's object id, 0 when it has none
 * @param time   the write time, a local date-time in the JVM's default zone
 * @param source the document source as JSON
 * @param id     for an update, the key of the stored document (the object id as text); null for an insert
 */
class Record(val oid: Long, val time: LocalDateTime, val source: String, val id: String) {
  def this(oid: Long, time: LocalDateTime, source: String) = this(oid, time, source, null)
}
