// Stand-in for the IDE that loads this plug-in: boots the application from plugin.xml and opens projects.
package com.intellij.idea

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.settings.SettingsComponentDescriptor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.impl.stores.IComponentStore
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.icons.IconManager
import com.intellij.platform.icons.impl.DefaultIconManager
import com.intellij.remoteDev.downloader.DefaultJetBrainsClientDownloaderConfigurationProvider
import com.intellij.remoteDev.downloader.JetBrainsClientDownloaderConfigurationProvider
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.ServiceDescriptor
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.jdom.Attribute
import org.jdom.Element
import org.jdom.input.SAXBuilder

class ApplicationImpl : ComponentManagerImpl(CoroutineScope(SupervisorJob() + Dispatchers.Default)), Application {
  override val lightServiceLevel: Service.Level = Service.Level.APP
  internal val projectServices = mutableListOf<ServiceDescriptor>()
  internal val projectExtensionPoints = mutableSetOf<String>()
  internal val projectExtensions = mutableListOf<Triple<String, Element, PluginDescriptor>>()
  internal val clientServices = mutableListOf<Pair<ServiceDescriptor, ClientKind>>()
  internal val projectClientServices = mutableListOf<Pair<ServiceDescriptor, ClientKind>>()
  val openProjects = mutableListOf<ProjectImpl>()
  val sessions = CopyOnWriteArrayList<ClientAppSessionImpl>()
}

class ClientAppSessionImpl(override val clientId: ClientId, override val type: ClientKind, override val protocol: IProtocol?,
                           private val application: ApplicationImpl) : ComponentManagerImpl(application.coroutineScope), ClientAppSession {
  override val lightServiceLevel: Service.Level? = null
  override val componentStore: IComponentStore get() = application.componentStore

  init {
    application.clientServices.filter { it.second.matches(type) }.forEach { registerService(it.first) }
  }

  override fun toString(): String = "ClientAppSession($clientId, $type)"
}

/** A client's part of a project: the project's per-client services for one client session. */
class ClientProjectSessionImpl(override val project: ProjectImpl, override val appSession: ClientAppSessionImpl, application: ApplicationImpl)
  : ComponentManagerImpl(project.coroutineScope), ClientProjectSession {
  override val lightServiceLevel: Service.Level? = null
  override val componentStore: IComponentStore get() = project.componentStore

  init {
    application.projectClientServices.filter { it.second.matches(appSession.type) }.forEach { registerService(it.first) }
    Disposer.register(project, this)
    Disposer.register(appSession, this)
  }
}

/** A connected guest: the host's REMOTE session and the guest's own session, joined by a protocol pair. */
class GuestConnection(val hostSession: ClientAppSessionImpl, val guestSession: ClientAppSessionImpl, val lifetime: LifetimeDefinition)

class ProjectImpl(val path: Path, private val application: ApplicationImpl) : ComponentManagerImpl(application.coroutineScope), Project {
  override val lightServiceLevel: Service.Level = Service.Level.PROJECT
  override val name: String = path.fileName?.toString() ?: path.toString()
  override val basePath: String = path.toString()
  lateinit var startupJob: Job
  private val clientSessions = ConcurrentHashMap<ClientAppSession, ClientProjectSessionImpl>()

  /** A per-client service is the one of the current client's project session. */
  private fun clientSession(serviceClass: Class<*>): ClientProjectSessionImpl? {
    if (application.projectClientServices.none { it.first.serviceInterface == serviceClass.name }) return null
    val appSession = ClientSessionsUtil.getCurrentSession(application) as ClientAppSessionImpl
    return clientSessions.computeIfAbsent(appSession) { ClientProjectSessionImpl(this, appSession, application) }
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? =
    clientSession(serviceClass)?.getService(serviceClass) ?: super.getService(serviceClass)

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? =
    clientSession(serviceClass)?.getServiceIfCreated(serviceClass) ?: super.getServiceIfCreated(serviceClass)

  override fun dispose() {
    synchronized(application.openProjects) { application.openProjects.remove(this) }
    super.dispose()
  }

  override fun toString(): String = "Project(name=$name, path=$basePath)"
}

object Host {
  private const val STARTUP_ACTIVITY_EP = "com.intellij.postStartupActivity"
  private val serviceTags = setOf("applicationService", "projectService")
  private val beanClasses = ConcurrentHashMap<String, String>()
  private val guests = AtomicInteger()

  val application: ApplicationImpl
    /**
     * The first read boots the application from plugin.xml, whereas in the IDE the application is
     * started before any plug-in code runs.
     */
    @Synchronized get() = (runCatching { ApplicationManager.getApplication() }.getOrNull() as? ApplicationImpl) ?: boot()

  private fun boot(): ApplicationImpl {
    val app = ApplicationImpl()
    ApplicationManager.setApplication(app)
    app.registerService(ServiceDescriptor(JetBrainsClientDownloaderConfigurationProvider::class.java.name,
                                          DefaultJetBrainsClientDownloaderConfigurationProvider::class.java.name, javaClass.classLoader))
    app.registerServiceInstance(ActionManager::class.java, ActionManager())
    app.projectExtensionPoints.add(SettingsComponentDescriptor.PROJECT_EP_NAME.name)
    app.registerService(ServiceDescriptor(IconManager::class.java.name, DefaultIconManager::class.java.name, javaClass.classLoader))
    // Every plugin.xml found on this one class loader is loaded through it, whereas the IDE gives
    // each plug-in its own class loader.
    val loader = Host::class.java.classLoader
    // As the IDE does, the extension points of every plugin.xml are known before any extension is registered.
    val plugins = loader.getResources("META-INF/plugin.xml").toList()
      .map { url -> url.openStream().use { SAXBuilder().build(it).rootElement } }
      .map { root -> root to IdeaPluginDescriptorImpl(PluginId(root.getChildTextTrim("id") ?: "unknown"), loader) }
    plugins.forEach { (root, plugin) -> loadExtensionPoints(app, root, plugin) }
    plugins.forEach { (root, plugin) -> loadPlugin(app, root, plugin, loader) }
    app.sessions.add(ClientAppSessionImpl(ClientId.localId, ClientKind.LOCAL, null, app))
    return app
  }

  private fun loadExtensionPoints(app: ApplicationImpl, root: Element, plugin: IdeaPluginDescriptorImpl) {
    for (points in root.getChildren("extensionPoints").filterIsInstance<Element>()) {
      for (point in points.children.filterIsInstance<Element>()) {
        val name = point.getAttributeValue("qualifiedName") ?: "${plugin.pluginId.idString}.${point.getAttributeValue("name")}"
        point.getAttributeValue("beanClass")?.let { beanClasses[name] = it }
        // Only IDEA_PROJECT points become project points; the platform also has IDEA_MODULE
        // points, which here are created in the application area.
        if (point.getAttributeValue("area") == "IDEA_PROJECT") app.projectExtensionPoints.add(name)
        else app.extensionArea.getExtensionPoint<Any>(name)
      }
    }
  }

  private fun loadPlugin(app: ApplicationImpl, root: Element, plugin: IdeaPluginDescriptorImpl, loader: ClassLoader) {
    for (action in root.getChildren("actions").filterIsInstance<Element>().flatMap { it.getChildren("action").filterIsInstance<Element>() }) {
      // Each action is created as soon as its plugin.xml is read, whereas the IDE's action manager
      // keeps a stub and creates the action on first use.
      val actionClass = Class.forName(action.getAttributeValue("class"), true, loader)
      ActionManager.getInstance().registerAction(action.getAttributeValue("id") ?: actionClass.simpleName, app.instantiate(actionClass) as AnAction)
    }
    for (extensions in root.getChildren("extensions").filterIsInstance<Element>()) {
      val namespace = extensions.getAttributeValue("defaultExtensionNs") ?: "com.intellij"
      for (extension in extensions.children.filterIsInstance<Element>()) {
        val name = "$namespace.${extension.name}"
        when {
          extension.name in serviceTags -> {
            val implementation = extension.getAttributeValue("serviceImplementation")
            // Only LOCAL, REMOTE, FRONTEND and ALL are accepted, in any letter case; other client
            // values that the platform knows, such as guest, throw IllegalArgumentException here.
            val client = extension.getAttributeValue("client")?.let { ClientKind.valueOf(it.uppercase()) }
            val descriptor = ServiceDescriptor(extension.getAttributeValue("serviceInterface") ?: implementation, implementation, loader, client)
            (if (extension.name == "projectService") plugin.projectContainerDescriptor else plugin.appContainerDescriptor).services.add(descriptor)
            when {
              client != null -> (if (extension.name == "projectService") app.projectClientServices else app.clientServices).add(descriptor to client)
              extension.name == "projectService" -> app.projectServices.add(descriptor)
              else -> app.registerService(descriptor)
            }
          }
          name in app.projectExtensionPoints -> app.projectExtensions.add(Triple(name, extension, plugin))
          else -> registerExtension(app, name, extension, plugin)
        }
      }
    }
  }

  private fun registerExtension(manager: ComponentManagerImpl, name: String, extension: Element, plugin: PluginDescriptor) {
    // <applicationSettings service="..."/> and <projectSettings service="..."/> declare settings components.
    extension.getAttributeValue("service")?.let {
      return manager.extensionArea.getExtensionPoint<Any>(name).registerExtension(SettingsComponentDescriptor(it, plugin), plugin)
    }
    beanClasses[name]?.let { beanClass ->
      // A bean point's extension is the bean, its fields set from the tag's attributes.
      return manager.extensionArea.getExtensionPoint<Any>(name).addLazy(lazy {
        // Each tag attribute sets the public field of the same name to its string value, whereas
        // the platform's XML binding also maps annotated names and child tags.
        manager.instantiate(Class.forName(beanClass, true, plugin.pluginClassLoader)).also { bean ->
          extension.attributes.filterIsInstance<Attribute>().forEach { bean.javaClass.getField(it.name).set(bean, it.value) }
          (bean as? PluginAware)?.setPluginDescriptor(plugin)
        }
      }, plugin)
    }
    val className = listOf("implementation", "implementationClass", "instance", "class").firstNotNullOfOrNull { extension.getAttributeValue(it) }
                    ?: return
    val point = manager.extensionArea.getExtensionPoint<Any>(name)
    point.addLazy(lazy { manager.instantiate(Class.forName(className, true, plugin.pluginClassLoader)) }, plugin)
  }

  /** Opens the project folder and runs its post-startup activities, each in its own coroutine. */
  fun openProject(path: Path): ProjectImpl {
    val app = application
    val project = ProjectImpl(path, app)
    app.projectServices.forEach { project.registerService(it) }
    app.projectExtensions.forEach { (name, element, plugin) -> registerExtension(project, name, element, plugin) }
    synchronized(app.openProjects) { app.openProjects.add(project) }
    val activities = app.extensionArea.getExtensionPoint<ProjectActivity>(STARTUP_ACTIVITY_EP).extensionList
    val jobs = activities.map { activity -> project.coroutineScope.launch { activity.execute(project) } }
    project.startupJob = project.coroutineScope.launch { jobs.joinAll() }
    return project
  }

  /** Connects a guest: each end gets its session, and every root ext listener hears of its model on each end. */
  fun connectGuest(name: String = "Guest-${guests.incrementAndGet()}"): GuestConnection {
    val app = application
    val lifetime = LifetimeDefinition()
    // The guest's own session has a client id of its own, so that code running under it finds that session.
    val (hostEnd, guestEnd) = Protocol.pair(ClientId(name), ClientId("$name-frontend"), lifetime)
    val connection = GuestConnection(ClientAppSessionImpl(hostEnd.clientId, ClientKind.REMOTE, hostEnd, app),
                                     ClientAppSessionImpl(guestEnd.clientId, ClientKind.FRONTEND, guestEnd, app), lifetime)
    app.sessions.addAll(listOf(connection.hostSession, connection.guestSession))
    lifetime.onTermination {
      app.sessions.removeAll(listOf(connection.hostSession, connection.guestSession))
      Disposer.dispose(connection.hostSession)
      Disposer.dispose(connection.guestSession)
    }
    for (listener in RootExtListener.EP_NAME.extensionList) {
      val modelClass = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
        .first { it.rawType == RootExtListener::class.java }.actualTypeArguments[0] as Class<*>
      for (session in listOf(connection.hostSession, connection.guestSession)) {
        @Suppress("UNCHECKED_CAST")
        val model = session.protocol!!.getOrCreateExtension(modelClass as Class<RdBindableBase>) { modelClass.getDeclaredConstructor().newInstance() }
        @Suppress("UNCHECKED_CAST")
        (listener as RootExtListener<Any>).extensionCreated(lifetime, session, model)
      }
    }
    hostEnd.start()
    guestEnd.start()
    return connection
  }

  fun projects(): List<Project> = synchronized(application.openProjects) { application.openProjects.toList() }
}

/** Lets tests and runs reach the container behind a component manager. */
val ComponentManager.impl: ComponentManagerImpl get() = this as ComponentManagerImpl
