/*
 * Checks conversions at the edges of the split. Permission modes are turned into bundle texts and
 * statistics values. Account license and auth results go to protocol models and back. Split
 * messages go to JSON and back, with defaults filling the fields the JSON omits.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.platform.split.document.DocumentSaveEvent
import com.intellij.platform.split.statistics.CwmFusPermissionsMode
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.AccessTokenResultModel
import com.jetbrains.rd.ide.model.AccessTokenResult_AuthRequiredModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LicenseListResult_LoginRequiredModel
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirBlockMap
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.platform.codeWithMe.lux.LuxComponentDto
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import java.time.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModesAccountsAndMessagesTest {
  @Test
  fun `permission modes read their texts from the bundle`() {
    // The expected title is the bundle text, so rewording the bundle changes this assert.
    assertEquals("Edit files", PermissionsMode.EditFiles.getTitle())
    assertEquals(CwmFusPermissionsMode.FullAccess, PermissionsMode.FullAccess.toFusValue())
    // Custom has neither a description nor a file access value.
    assertNull(PermissionsMode.Custom.getDescription())
    assertNull(PermissionsMode.Custom.fileAccess)
  }

  @Test
  fun `account data crosses the split and comes back`() {
    // Every field is set, the instant included, so equality after the round trip needs each field
    // kept.
    val license = JBAccountInfoService.JbaLicense("l", "u", JBAccountInfoService.LicenseKind.TRIAL, JBAccountInfoService.LicenseeType.STUDENT,
                                                  JBAccountInfoService.LicensePack.NONE, "me", Instant.ofEpochMilli(1234))
    val list = JBAccountInfoService.LicenseListResult.LicenseList(listOf(license))
    assertEquals(list, list.toModel().fromModel())
    // Both login-required models map to the same AuthRequired instance, which is checked by
    // identity.
    assertSame(JBAccountInfoService.AuthRequired.INSTANCE, LicenseListResult_LoginRequiredModel().fromModel())
    assertSame(JBAccountInfoService.AuthRequired.INSTANCE, AccessTokenResult_AuthRequiredModel().fromModel())
    // AuthRequired is both a license result and an access-token result, so the cast picks the
    // access-token toModel.
    assertEquals(AccessTokenResult_AuthRequiredModel::class, (JBAccountInfoService.AuthRequired.INSTANCE as JBAccountInfoService.AccessTokenResult).toModel()::class)
    // An anonymous model subclass matches no known case, so each conversion is expected to throw
    // IllegalStateException.
    assertThrows<IllegalStateException> { object : LicenseListResultModel() {}.fromModel() }
    assertThrows<IllegalStateException> { object : AccessTokenResultModel() {}.fromModel() }
  }

  @Test
  fun `split messages go to JSON and back with defaults for omitted fields`() {
    val save = DocumentSaveEvent(VirtualFileId(7), 3)
    assertEquals(save, Json.decodeFromString<DocumentSaveEvent>(Json.encodeToString(save)))
    // The literal shows the JSON shape: the file id is a nested object with an id field.
    assertEquals(save, Json.decodeFromString<DocumentSaveEvent>("""{"fileId":{"id":7},"documentModificationStamp":3}"""))
    // Decoding an empty object must give the default block map, so every field needs a default.
    assertEquals(DirBlockMap(), Json.decodeFromString<DirBlockMap>("{}"))
    assertEquals(LuxComponentDto(1, 2), Json.decodeFromString<LuxComponentDto>("""{"luxId":1,"beContextId":2}"""))
  }
}
