/*
 * Holds four editor tracking and ownership switches, with a Play JSON format that maps each one to
 * a key of the same name.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import play.api.libs.json.{Format, JsPath}
import play.api.libs.functional.syntax._

@JsonIgnoreProperties(ignoreUnknown = true)
case class EditorTrackingInfo(enableEditorTracking: Boolean = false, enableOwnershipAccessControl: Boolean = false,
                              allowOthersToUpdate: Boolean = true, allowOthersToDelete: Boolean = false)

object EditorTrackingInfo {

  /**
   * All four booleans must be present to read. The defaults, where only allowOthersToUpdate is
   * true, apply only when the object is built in code.
   */
  implicit val editorTrackingInfoFormat: Format[EditorTrackingInfo] = (
    (JsPath \ "enableEditorTracking").format[Boolean] and
      (JsPath \ "enableOwnershipAccessControl").format[Boolean] and
      (JsPath \ "allowOthersToUpdate").format[Boolean] and
      (JsPath \ "allowOthersToDelete").format[Boolean]
    )(EditorTrackingInfo.apply, unlift(EditorTrackingInfo.unapply))

}
