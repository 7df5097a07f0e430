/*
 * Tests RdSettingsStorageService between a host session and a guest session that Host.connectGuest
 * links. The cases are per-client component copies, values sent when a side binds, which side a
 * setting may leave from, suppression of echoes and repeated values, merging of reload events, and
 * project values with two guests. Each test gets a new connection from the field initialisers,
 * made under the idea.remote.dev.host property, and terminates it afterwards. The companion
 * initialiser runs once and writes storage files into the config options folder before any
 * component reads them. Changes travel asynchronously, so checks on the other side poll with
 * waitFor.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.UISettingsListener
import com.intellij.idea.Host
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.settings.SettingTag
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.SettingChangeModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadEvent
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadReason.LOCAL_CONTROLLER_CHANGE
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadReason.LOCAL_HOST_CHANGE
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadReason.REMOTE_CHANGE
import com.jetbrains.rd.platform.getRdProjectId
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jdom.Element
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The components are declared in the tests' plugin.xml.
private val pluginId = PluginId("com.intellij")

/**
 * Both properties default to true, so the tests detect an arriving change by seeing false.
 */
class Flags {
  var SHOW_BREADCRUMBS = true
  var enabled = true
}

open class FlagsComponent : PersistentStateComponent<Flags> {
  var options = Flags()
  /**
   * Counts loadState calls, so a test can tell how many reloads reached the component.
   */
  var loads = 0
  override fun getState() = options
  override fun loadState(state: Flags) {
    options = state
    loads++
  }
}

/**
 * perClient gives each client session its own instance, which the first test fetches separately
 * from the host and guest sessions.
 */
@State(name = "EditorSettings", storages = [Storage("editor.xml")], perClient = true)
class EditorComponent : FlagsComponent() {
  override fun noStateLoaded() = Unit
}

@Service @State(name = "ReaderModeSettings", storages = [Storage("readerMode.xml")])
class ReaderModeComponent : FlagsComponent() {
  override fun noStateLoaded() = Unit
}

@Service(Service.Level.PROJECT) @State(name = "MarkdownSettings", storages = [Storage("markdown.xml")])
class MarkdownComponent : FlagsComponent() {
  override fun noStateLoaded() = Unit
}

/**
 * The two names differ only in dash versus dot; the last test expects a reload of Dash-Name to
 * reach both.
 */
@Service @State(name = "Dash-Name") class DashComponent : FlagsComponent()
@Service @State(name = "Dash.Name") class DotComponent : FlagsComponent()

/**
 * Has an Element-typed state read from the codeInsight.xml that the companion writes; getState
 * returns null, and the binding test expects the value to arrive as a JSON object with a depth of
 * 2.
 */
@State(name = "CodeInsightSettings", storages = [Storage("codeInsight.xml")], perClient = true)
class CodeInsightComponent : PersistentStateComponent<Element> {
  override fun getState(): Element? = null
  override fun loadState(state: Element) = Unit
  override fun noStateLoaded() = Unit
}

class SettingsSyncTest {
  companion object {
    init {
      TestPaths.ensure()
      // Runs once, before the first instance, so the files exist before the first connection
      // creates components that read them.
      val options = Files.createDirectories(Path.of(PathManager.getConfigPath(), "options"))
      options.resolve("readerMode.xml").writeText("""<application><component name="ReaderModeSettings"><option name="enabled" value="false"/></component></application>""")
      options.resolve("codeInsight.xml").writeText("""<application><component name="CodeInsightSettings" depth="2"/></application>""")
    }
  }

  /**
   * let makes the property be set before connectGuest runs; disconnect clears it again after each
   * test.
   */
  private val connection = System.setProperty("idea.remote.dev.host", "true").let { Host.connectGuest() }
  private val host = service(connection.hostSession)
  private val guest = service(connection.guestSession)

  @AfterEach
  fun disconnect() {
    connection.lifetime.terminate()
    System.clearProperty("idea.remote.dev.host")
  }

  /**
   * Returns the session's application-level settings service; !! fails the test at once if the
   * session has none.
   */
  private fun service(session: ClientAppSession) = session.getService(RdSettingsStorageService::class.java)!!

  /**
   * Every key uses the shared plugin id and a JSON element serializer, so values are compared as
   * JsonElement.
   */
  private fun key(name: String, vararg tags: SettingTag) = SettingDescriptor(name, pluginId, tags.toList(), JsonElementSettingSerializerDescriptor)

  /**
   * The project service is looked up under the session's client id, so the lookup uses that client
   * and not whichever client id the thread currently has.
   */
  private fun ClientAppSession.service(project: Project) = ClientId.withClientId(clientId) { project.getService(RdSettingsStorageService::class.java)!! }

  /**
   * Polls every 10 ms; after 5000 ms without the condition holding, check throws
   * IllegalStateException("Timed out").
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(10)
    }
  }

  @Test
  fun `a per-client setting changed on one end reloads the other end's own copy, and the UI settings listeners`() {
    val (hostCopy, guestCopy) = listOf(connection.hostSession, connection.guestSession).map { it.getService(EditorComponent::class.java)!! }
    val fired = AtomicInteger()
    // A fresh bus connection counts UI settings notifications and is disposed at the end of the
    // test.
    val bus = Host.application.messageBus.connect()
    bus.subscribe(UISettingsListener.TOPIC, UISettingsListener { fired.incrementAndGet() })
    // The property tag ties the key to the EditorSettings component, and true means setItem
    // accepted the value.
    assertTrue(guest.setItem(key("EditorSettings.SHOW_BREADCRUMBS", PersistenceStateComponentPropertyTag("EditorSettings")), JsonPrimitive(false)))
    // The guest's change must reach the host's own copy and fire a UI settings listener; the next
    // lines check the reverse direction.
    waitFor { !hostCopy.options.SHOW_BREADCRUMBS && fired.get() > 0 }
    assertTrue(host.setItem(key("EditorSettings.enabled", PersistenceStateComponentPropertyTag("EditorSettings")), JsonPrimitive(false)))
    waitFor { !guestCopy.options.enabled }
    bus.dispose()
  }

  @Test
  fun `on binding each side sends the values that start on it, from storage or a created component, CodeInsightSettings with its name attribute`() {
    // The guest must see the false that readerMode.xml holds on the host, and the host must see
    // CodeInsightSettings built from its stored element.
    waitFor { guest.getItem(key("ReaderModeSettings.enabled")).get() == JsonPrimitive(false) }
    waitFor { host.getItem(key("CodeInsightSettings")).get() == JsonObject(mapOf("name" to JsonPrimitive("state"), "depth" to JsonPrimitive("2"))) }
    // The host's application component also loaded false from the file the companion wrote.
    assertFalse(Host.application.getService(ReaderModeComponent::class.java)!!.options.enabled)
    // A guest that connects later must receive the same value when it binds.
    val connected = Host.connectGuest()
    waitFor { service(connected.guestSession).getItem(key("ReaderModeSettings.enabled")).get() == JsonPrimitive(false) }
    connected.lifetime.terminate()
  }

  @Test
  fun `a setting leaves only the side it may come from, and a local XML value is taken once`() {
    // The guest is refused both keys, while the host may send the debugger setting.
    assertFalse(guest.setItem(key("LocalizationStateService.languageTag"), JsonPrimitive("de")))
    assertFalse(guest.setItem(key("XDebuggerSettings.debuggers"), JsonPrimitive(1)))
    assertTrue(host.setItem(key("XDebuggerSettings.debuggers"), JsonPrimitive(1)))

    // A key tagged LocalXMLValueTag is accepted once; a second, different value is refused, and
    // the first one stays.
    val localXml = key("CommandCompletion.local", LocalXMLValueTag)
    assertTrue(host.setItem(localXml, JsonPrimitive(1)))
    assertFalse(host.setItem(localXml, JsonPrimitive(2)))
    assertEquals(JsonPrimitive(1), host.getItem(localXml).get())
  }

  @Test
  fun `a change reaches the other side once, without an echo to its sender or a resend of an equal value`() {
    // Turns on listener notification for received values; the property is cleared at the end.
    System.setProperty("rdct.settings.notify.listeners.about.received.values", "true")
    val received = CopyOnWriteArrayList<JsonElement>()
    val bus = Host.application.messageBus.connect()
    bus.subscribe(RemoteSettingListener.REMOTE_SETTING_TOPIC, RemoteSettingListener { _, key, _, _, value -> if (key == "CommandCompletion.x") received.add(value) })
    assertTrue(host.setItem(key("CommandCompletion.x"), JsonPrimitive(1)))
    // Setting an equal value again gives false, so only one change goes out.
    assertFalse(host.setItem(key("CommandCompletion.x"), JsonPrimitive(1)))
    waitFor { received.isNotEmpty() }
    // Waits beyond the first delivery so that an echo or a resend, if one were sent, would also
    // have arrived before the list is checked.
    Thread.sleep(300)
    assertEquals(listOf(JsonPrimitive(1)), received)
    bus.dispose()
    System.clearProperty("rdct.settings.notify.listeners.about.received.values")
  }

  @Test
  fun `reload events of one component merge with their keys united, mixed reasons becoming a remote change`() {
    val events = listOf(ReloadEvent("A", listOf("a", "b"), LOCAL_HOST_CHANGE), ReloadEvent("B", listOf("c"), LOCAL_HOST_CHANGE),
                        ReloadEvent("A", listOf("b", "d"), LOCAL_CONTROLLER_CHANGE))
    // The two A events merge at A's first position with keys a, b, d in first-seen order, and
    // their different reasons become REMOTE_CHANGE; B stands alone and keeps LOCAL_HOST_CHANGE.
    assertEquals(listOf(ReloadEvent("A", listOf("a", "b", "d"), REMOTE_CHANGE), ReloadEvent("B", listOf("c"), LOCAL_HOST_CHANGE)), ReloadEvent.merge(events))
  }

  @Test
  fun `a dashed component name reloads both spellings`() {
    // The settings service of the host's local session.
    val local = service(Host.application.sessions.first { it.isLocal })
    // Both services are created before the reload, because reloadStates in the component store
    // only reaches components that already exist.
    val components = listOf(DashComponent::class.java, DotComponent::class.java).map { Host.application.getService(it)!! }
    // The reload runs on the EDT; reloading Dash-Name must load each of the two components exactly
    // once.
    runBlocking(Dispatchers.EDT) { local.forceReloadComponentState("Dash-Name", emptyList(), REMOTE_CHANGE) }
    assertEquals(listOf(1, 1), components.map { it.loads })
  }

  @Test
  fun `with two guests project values travel both ways, each service taking only its own project's changes`() {
    // The first change goes from the second guest's host session to its guest in project a; the
    // next goes from the first guest to its host in project b.
    val projects = listOf("a", "b").map { Host.openProject(Files.createTempDirectory(it)) }
    val component = projects[0].getService(MarkdownComponent::class.java)!!
    val (first, second) = List(2) { Host.connectGuest() }
    val enabled = key("MarkdownSettings.enabled", PersistenceStateComponentPropertyTag("MarkdownSettings"))
    assertTrue(second.hostSession.service(projects[0]).setItem(enabled, JsonPrimitive(false)))
    // The value must reach both the guest's service for project a and that project's
    // MarkdownComponent.
    waitFor { second.guestSession.service(projects[0]).getItem(enabled).get() == JsonPrimitive(false) && !component.options.enabled }
    assertTrue(first.guestSession.service(projects[1]).setItem(enabled, JsonPrimitive(false)))
    waitFor { first.hostSession.service(projects[1]).getItem(enabled).get() == JsonPrimitive(false) }

    // A change for a project that is not open comes first; it reaches no service.
    val changes = first.guestSession.protocol!!.getOrCreateExtension(SettingsModel::class.java) { SettingsModel() }.settingsChanges
    (listOf(RdProjectId("closed")) + projects.map { it.getRdProjectId() }).forEachIndexed { i, id ->
      changes.fire(SettingChangeModel(id, "ReaderModeSettings.x", pluginId.idString, null, "$i".toByteArray()))
    }
    // Changes are fired in order: index 0 to the closed project, 1 to project a, 2 to project b.
    // So a must hold 1 and b must hold 2, each service taking only its own project's change.
    val (a, b) = projects.map { first.hostSession.service(it) }
    // Waits on b, whose change was fired last, and only then reads a.
    waitFor { b.getItem(key("ReaderModeSettings.x")).get() == JsonPrimitive(2) }
    assertEquals(JsonPrimitive(1), a.getItem(key("ReaderModeSettings.x")).get())
    // The same session's application-level service must have taken none of the project changes, so
    // its item stays unresolved.
    assertFalse(service(first.hostSession).getItem(key("ReaderModeSettings.x")).isResolved)
    // The log must not contain this message after the extra guest and project bindings.
    assertFalse(PathManager.getLogDir().resolve("idea.log").readText().contains("Attempted to rebind"))
    listOf(first, second).forEach { it.lifetime.terminate() }
    // The projects are disposed only after both guests have disconnected.
    projects.forEach(Disposer::dispose)
  }
}
