package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.SettingsComponentDescriptor
import com.intellij.ide.ui.UISettingsListener
import com.intellij.idea.Host
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.Disposer
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.settings.SettingTag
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

private val plugin = object : PluginDescriptor(PluginId("com.intellij"), Host::class.java.classLoader), RdInitialSettingsSynchronizer.IgnorePerClientCheck {}

class Flags {
  var SHOW_BREADCRUMBS = true
  var enabled = true
}

open class FlagsComponent : PersistentStateComponent<Flags> {
  var options = Flags()
  var loads = 0
  override fun getState() = options
  override fun loadState(state: Flags) {
    options = state
    loads++
  }
}

@Service @State(name = "EditorSettings", storages = [Storage("editor.xml")], perClient = true)
class EditorComponent : FlagsComponent() {
  override fun noStateLoaded() = Unit
}

@Service @State(name = "ReaderModeSettings", storages = [Storage("readerMode.xml")])
class ReaderModeComponent : FlagsComponent() {
  override fun noStateLoaded() = Unit
}

@Service @State(name = "Dash-Name") class DashComponent : FlagsComponent()
@Service @State(name = "Dash.Name") class DotComponent : FlagsComponent()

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
      val options = Files.createDirectories(Path.of(PathManager.getConfigPath(), "options"))
      options.resolve("readerMode.xml").writeText("""<application><component name="ReaderModeSettings"><option name="enabled" value="false"/></component></application>""")
      options.resolve("codeInsight.xml").writeText("""<application><component name="CodeInsightSettings" depth="2"/></application>""")
      for (component in listOf(EditorComponent::class, ReaderModeComponent::class, DashComponent::class, DotComponent::class, CodeInsightComponent::class)) {
        SettingsComponentDescriptor.APPLICATION_EP_NAME.point.registerExtension(SettingsComponentDescriptor(component.java.name, plugin), plugin)
      }
    }
  }

  private val connection = System.setProperty("idea.remote.dev.host", "true").let { Host.connectGuest() }
  private val host = service(connection.hostSession)
  private val guest = service(connection.guestSession)

  @AfterEach
  fun disconnect() {
    connection.lifetime.terminate()
    System.clearProperty("idea.remote.dev.host")
  }

  private fun service(session: ClientAppSession) = session.getService(RdSettingsStorageService::class.java)!!

  private fun key(name: String, vararg tags: SettingTag) = SettingDescriptor(name, plugin.pluginId, tags.toList(), JsonElementSettingSerializerDescriptor)

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(10)
    }
  }

  @Test
  fun `a setting changed on the guest reaches the host's component and the UI settings listeners`() {
    val component = Host.application.getService(EditorComponent::class.java)!!
    val fired = AtomicInteger()
    val bus = Host.application.messageBus.connect()
    bus.subscribe(UISettingsListener.TOPIC, UISettingsListener { fired.incrementAndGet() })
    assertTrue(guest.setItem(key("EditorSettings.SHOW_BREADCRUMBS", PersistenceStateComponentPropertyTag("EditorSettings")), JsonPrimitive(false)))
    waitFor { !component.options.SHOW_BREADCRUMBS && fired.get() > 0 }
    bus.dispose()
  }

  @Test
  fun `on binding each side sends the values that start on it, CodeInsightSettings with its name attribute`() {
    waitFor { guest.getItem(key("ReaderModeSettings.enabled")).get() == JsonPrimitive(false) }
    waitFor { host.getItem(key("CodeInsightSettings")).get() == JsonObject(mapOf("name" to JsonPrimitive("state"), "depth" to JsonPrimitive("2"))) }
  }

  @Test
  fun `a setting leaves only the side it may come from, and a local XML value is taken once`() {
    assertFalse(guest.setItem(key("LocalizationStateService.languageTag"), JsonPrimitive("de")))
    assertFalse(guest.setItem(key("XDebuggerSettings.debuggers"), JsonPrimitive(1)))
    assertTrue(host.setItem(key("XDebuggerSettings.debuggers"), JsonPrimitive(1)))

    val localXml = key("CommandCompletion.local", LocalXMLValueTag)
    assertTrue(host.setItem(localXml, JsonPrimitive(1)))
    assertFalse(host.setItem(localXml, JsonPrimitive(2)))
    assertEquals(JsonPrimitive(1), host.getItem(localXml).get())
  }

  @Test
  fun `a change reaches the other side once, without an echo to its sender or a resend of an equal value`() {
    System.setProperty("rdct.settings.notify.listeners.about.received.values", "true")
    val received = CopyOnWriteArrayList<JsonElement>()
    val bus = Host.application.messageBus.connect()
    bus.subscribe(RemoteSettingListener.REMOTE_SETTING_TOPIC, RemoteSettingListener { _, key, _, _, value -> if (key == "CommandCompletion.x") received.add(value) })
    assertTrue(host.setItem(key("CommandCompletion.x"), JsonPrimitive(1)))
    assertFalse(host.setItem(key("CommandCompletion.x"), JsonPrimitive(1)))
    waitFor { received.isNotEmpty() }
    Thread.sleep(300)
    assertEquals(listOf(JsonPrimitive(1)), received)
    bus.dispose()
    System.clearProperty("rdct.settings.notify.listeners.about.received.values")
  }

  @Test
  fun `reload events of one component merge with their keys united, mixed reasons becoming a remote change`() {
    val events = listOf(ReloadEvent("A", listOf("a", "b"), LOCAL_HOST_CHANGE), ReloadEvent("B", listOf("c"), LOCAL_HOST_CHANGE),
                        ReloadEvent("A", listOf("b", "d"), LOCAL_CONTROLLER_CHANGE))
    assertEquals(listOf(ReloadEvent("A", listOf("a", "b", "d"), REMOTE_CHANGE), ReloadEvent("B", listOf("c"), LOCAL_HOST_CHANGE)), ReloadEvent.merge(events))
  }

  @Test
  fun `a dashed component name reloads both spellings`() {
    val local = service(Host.application.sessions.first { it.isLocal })
    val components = listOf(DashComponent::class.java, DotComponent::class.java).map { Host.application.getService(it)!! }
    runBlocking(Dispatchers.EDT) { local.forceReloadComponentState("Dash-Name", emptyList(), REMOTE_CHANGE) }
    assertEquals(listOf(1, 1), components.map { it.loads })
  }

  @Test
  fun `a project's service takes its own project's changes and ignores another project's`() {
    val projects = listOf("a", "b").map { Host.openProject(Files.createTempDirectory(it)) }
    val connected = Host.connectGuest()
    val changes = connected.guestSession.protocol!!.getOrCreateExtension(SettingsModel::class.java) { SettingsModel() }.settingsChanges
    projects.forEachIndexed { i, project -> changes.fire(SettingChangeModel(project.getRdProjectId(), "ReaderModeSettings.x", "com.intellij", null, "$i".toByteArray())) }
    val (a, b) = projects.map { it.getService(RdSettingsStorageService::class.java)!! }
    waitFor { b.getItem(key("ReaderModeSettings.x")).get() == JsonPrimitive(1) }
    assertEquals(JsonPrimitive(0), a.getItem(key("ReaderModeSettings.x")).get())
    assertFalse(service(connected.hostSession).getItem(key("ReaderModeSettings.x")).isResolved)
    connected.lifetime.terminate()
    Host.application.openProjects.removeAll(projects)
    projects.forEach(Disposer::dispose)
  }
}
