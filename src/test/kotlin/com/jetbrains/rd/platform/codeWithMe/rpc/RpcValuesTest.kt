/*
 * Checks that values sent over RPC come back intact after being serialized and deserialized. The
 * values covered are colors, Swing and new-API icons, registered actions, and Rd models that
 * createRdKSerializer wraps as blobs. Each round trip prints the serialized value to JSON text and
 * parses it back, so only what survives plain JSON counts. Tests that replace an application
 * service or register an extension undo it in a finally block, so later tests see the original
 * setup. The failure paths checked are a model of the wrong type, an icon registry that returns no
 * model, and an icon manager of an unsupported type.
 */
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.intellij.idea.Host
import com.intellij.ide.rpc.AnActionSerializer
import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.icons.IconManager
import com.intellij.platform.icons.ResourceIcon
import com.intellij.platform.rpc.RemoteApiProvider
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import com.jetbrains.rd.platform.codeWithMe.actions.ActionModelSerializer
import com.jetbrains.rd.platform.codeWithMe.ui.colors.ColorModelSerializer
import com.jetbrains.rd.ui.icons.ProtocolIconRegistryService
import fleet.openmap.SerializedValue
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import kotlin.reflect.KClass
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

object ColorBlobSerializer : KSerializer<AbstractColor> by createRdKSerializer(AbstractColor)

@Serializable
class ColorHolder(@Serializable(with = ColorBlobSerializer::class) val color: AbstractColor)

class RpcValuesTest {
  init {
    TestPaths.ensure()
  }

  /**
   * Prints the value's JSON and parses it into a fresh SerializedValue, so anything kept in the
   * value but not written to its JSON is lost before deserializing.
   */
  private fun SerializedValue.overJson() = SerializedValue.fromSerializedValue(Json.parseToJsonElement(json.toString()))

  /**
   * Looks up the registered serializer for the class; the !! calls throw NullPointerException when
   * no serializer is registered or when serialize gives null.
   */
  private fun <T : Any> roundTrip(klass: KClass<T>, value: T): T? =
    CustomTypeRpcSerializer.find(klass)!!.let { it.deserialize(it.serialize(value)!!.overJson()) }

  /**
   * Swaps in the replacement and restores the original even if the action throws; getService runs
   * first, so the service must already exist.
   */
  private fun <T : Any> withService(serviceClass: Class<T>, replacement: T, action: () -> Unit) {
    val original = Host.application.getService(serviceClass)!!
    Host.application.registerServiceInstance(serviceClass, replacement)
    try {
      action()
    }
    finally {
      Host.application.registerServiceInstance(serviceClass, original)
    }
  }

  @Test
  fun `a translucent color comes back equal`() {
    assertEquals(Color(10, 20, 30, 40), roundTrip(Color::class, Color(10, 20, 30, 40)))
  }

  @Test
  fun `an icon comes back as the icon it was registered as`() {
    val icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    // Uses assertSame, not assertEquals: the icon must come back as the very instance it was
    // registered as, since ImageIcon does not override equals.
    assertSame(icon, roundTrip(Icon::class, icon))
  }

  @Test
  fun `a new-API icon comes back equal`() {
    val icon = ResourceIcon("/icons/run.svg")
    assertEquals(icon, roundTrip(com.intellij.platform.icons.Icon::class, icon))
  }

  @Test
  fun `a registered action comes back as itself`() {
    val action = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {}
    }
    // The action is registered under an id before serializing, and deserializing must give back
    // that same instance.
    ActionManager.getInstance().registerAction("RpcValuesTest.Action", action)
    val serializer = AnActionSerializer.EP_NAME.extensionList.single()
    // serializeToRpc takes a coroutine scope, so the call runs inside runBlocking with the scope
    // that coroutineScope provides.
    val value = runBlocking { coroutineScope { serializer.serializeToRpc(action, this)!! } }
    assertSame(action, serializer.deserializeFromRpc(value.overJson()))
  }

  @Test
  fun `createRdKSerializer carries a model as a blob inside a serializable class`() {
    val text = Json.encodeToString(ColorHolder.serializer(), ColorHolder(RdColor(1, 2, 3, 4)))
    // The color must be written as a JSON array under its field, that is, as a blob and not as a
    // nested object.
    assertTrue(text.startsWith("{\"color\":["), text)
    assertEquals(RdColor(1, 2, 3, 4), Json.decodeFromString(ColorHolder.serializer(), text).color)
  }

  @Test
  fun `a model of another type fails the checked cast`() {
    val blob = Json.encodeToString(ColorModelSerializer, RdColor(1, 2, 3, 4))
    // A blob written by the color serializer, read by the icon model or action serializer, must
    // throw ClassCastException instead of producing a model of the wrong type.
    assertThrows<ClassCastException> { Json.decodeFromString(createRdKSerializer(IconModel), blob) }
    assertThrows<ClassCastException> { Json.decodeFromString(ActionModelSerializer, blob) }
  }

  @Test
  fun `a remote API resolves to the implementation a peer registered`() {
    val peer = object : HostIdeInfoApi {
      override suspend fun getHostProductCode() = "IU"
    }
    // The provider returns the peer only for descriptors whose API interface the peer implements,
    // and null for any other.
    val provider = RemoteApiProvider { descriptor -> peer.takeIf { descriptor.api.java.isInstance(it) } }
    RemoteApiProvider.EP_NAME.point.registerExtension(provider)
    try {
      assertEquals("IU", runBlocking { HostIdeInfoApi.getInstance().getHostProductCode() })
    }
    finally {
      RemoteApiProvider.EP_NAME.point.unregisterExtension(provider)
    }
  }

  @Test
  fun `an icon registry that answers no model fails loudly`() {
    val registry = object : ProtocolIconRegistryService() {
      override fun createModel(icon: Icon, register: Boolean): IconModel? = null
    }
    withService(ProtocolIconRegistryService::class.java, registry) {
      // With a registry that returns null for every icon, serialize must throw
      // NullPointerException.
      assertThrows<NullPointerException> { CustomTypeRpcSerializer.find(Icon::class)!!.serialize(ImageIcon()) }
    }
  }

  @Test
  fun `an icon manager of another kind is refused with its message`() {
    withService(IconManager::class.java, object : IconManager {}) {
      // An anonymous IconManager is not a type the serializer accepts, so serializing a
      // ResourceIcon must throw IllegalStateException with exactly this message.
      val error = assertThrows<IllegalStateException> { roundTrip(com.intellij.platform.icons.Icon::class, ResourceIcon("/a.svg")) }
      assertEquals("Cannot serialize icons, Icon Manager is of unsupported type.", error.message)
    }
  }
}
