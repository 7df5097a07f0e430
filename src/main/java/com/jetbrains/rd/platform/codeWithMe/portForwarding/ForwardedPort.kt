package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.LoopbackRelay
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * A port a manager forwards (with the attributes of its server socket) or exposes under a URL (without a
 * socket). Its listeners hear of each change.
 */
class ForwardedPort internal constructor(
  val hostPortNumber: Int,
  val type: PortType,
  val labels: Set<String>,
  val directionType: PortDirectionType,
  internal val attributes: ServerSocketPortAttributes?,
  exposedUrl: String?,
) {
  /**
   * Copy-on-write, so a listener added while an event fires is not called by that event.
   */
  private val listeners = CopyOnWriteArrayList<ForwardedPortListener>()
  private var relay: LoopbackRelay? = null
  private var closed = false

  val presentation: PortPresentation = PortPresentation(this)

  /** Null until the server socket is bound or has failed to bind, and for an exposed port. */
  var state: ServerSocketPortState? = null
    /**
     * Only non-null states reach the listeners.
     */
    private set(value) {
      field = value
      if (value != null) fire { stateChanged(this@ForwardedPort, value) }
    }

  var exposedUrl: String? = exposedUrl
    set(value) {
      field = value
      // Setting the URL back to null notifies no one.
      if (value != null) fire { exposedUrlChanged(this@ForwardedPort, value) }
    }

  var isReadOnly: Boolean = false
    private set

  fun makeReadOnly(reason: String?) {
    // Only the first call fires; the reasons of later calls are dropped.
    if (isReadOnly) return
    isReadOnly = true
    fire { becameReadOnly(this@ForwardedPort, reason) }
  }

  fun addListener(listener: ForwardedPortListener) {
    listeners += listener
  }

  internal fun fire(event: ForwardedPortListener.() -> Unit) = listeners.forEach(event)

  /**
   * Assigning an equal value fires nothing; listeners get the old and new values.
   */
  internal fun <T> observed(event: ForwardedPortListener.(T?, T?) -> Unit): ReadWriteProperty<Any?, T?> =
    Delegates.observable(null) { _, old, new -> if (old != new) fire { event(old, new) } }

  internal fun open() = synchronized(this) {
    // A port closed before its deferred open never binds, and its state stays null.
    if (closed) return
    state = try {
      // Only a port with attributes is opened here; the relay is kept so close can stop it.
      ServerSocketPortState.Bound(LoopbackRelay(hostPortNumber, attributes!!).also { relay = it }.port)
    }
    catch (e: IOException) {
      // A bind failure becomes the port's state instead of an exception.
      ServerSocketPortState.FailedToBind(e.message ?: e.toString())
    }
  }

  internal fun close() = synchronized(this) {
    // This takes the same lock as open, so a close either stops a later open or closes the relay
    // it made.
    closed = true
    relay?.close()
  }
}

/**
 * How a port shows to the user; each change reaches the port's listeners.
 */
class PortPresentation internal constructor(port: ForwardedPort) {
  var name: String? by port.observed { old, new -> nameChanged(port, old, new) }
  var description: String? by port.observed { old, new -> descriptionChanged(port, old, new) }
  var icon: Icon? by port.observed { old, new -> iconChanged(port, old, new) }
  var tooltip: String? by port.observed { old, new -> tooltipChanged(port, old, new) }
}
