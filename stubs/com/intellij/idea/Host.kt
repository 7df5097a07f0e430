// Stand-in for the IDE that loads this plug-in: boots the application from plugin.xml and opens projects.
package com.intellij.idea

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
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
import org.jdom.Element
import org.jdom.input.SAXBuilder

class ApplicationImpl : ComponentManagerImpl(CoroutineScope(SupervisorJob() + Dispatchers.Default)), Application {
  override val lightServiceLevel: Service.Level = Service.Level.APP
  internal val projectServices = mutableListOf<ServiceDescriptor>()
  internal val projectExtensionPoints = mutableSetOf<String>()
  internal val projectExtensions = mutableListOf<Triple<String, Element, PluginDescriptor>>()
  val openProjects = mutableListOf<ProjectImpl>()
}

class ProjectImpl(val path: Path, application: ApplicationImpl) : ComponentManagerImpl(application.coroutineScope), Project {
  override val lightServiceLevel: Service.Level = Service.Level.PROJECT
  override val name: String = path.fileName?.toString() ?: path.toString()
  override val basePath: String = path.toString()
  lateinit var startupJob: Job

  override fun toString(): String = "Project(name=$name, path=$basePath)"
}

object Host {
  private const val STARTUP_ACTIVITY_EP = "com.intellij.postStartupActivity"
  private val serviceTags = setOf("applicationService", "projectService")

  val application: ApplicationImpl
    @Synchronized get() = (runCatching { ApplicationManager.getApplication() }.getOrNull() as? ApplicationImpl) ?: boot()

  private fun boot(): ApplicationImpl {
    val app = ApplicationImpl()
    ApplicationManager.setApplication(app)
    app.registerService(ServiceDescriptor(JetBrainsClientDownloaderConfigurationProvider::class.java.name,
                                          DefaultJetBrainsClientDownloaderConfigurationProvider::class.java.name, javaClass.classLoader))
    val loader = Host::class.java.classLoader
    for (url in loader.getResources("META-INF/plugin.xml")) {
      url.openStream().use { loadPlugin(app, SAXBuilder().build(it).rootElement, loader) }
    }
    return app
  }

  private fun loadPlugin(app: ApplicationImpl, root: Element, loader: ClassLoader) {
    val plugin = PluginDescriptor(PluginId(root.getChildTextTrim("id") ?: "unknown"), loader)
    for (points in root.getChildren("extensionPoints").filterIsInstance<Element>()) {
      for (point in points.children.filterIsInstance<Element>()) {
        val name = point.getAttributeValue("qualifiedName") ?: "${plugin.pluginId.idString}.${point.getAttributeValue("name")}"
        if (point.getAttributeValue("area") == "IDEA_PROJECT") app.projectExtensionPoints.add(name)
        else app.extensionArea.getExtensionPoint<Any>(name)
      }
    }
    for (extensions in root.getChildren("extensions").filterIsInstance<Element>()) {
      val namespace = extensions.getAttributeValue("defaultExtensionNs") ?: "com.intellij"
      for (extension in extensions.children.filterIsInstance<Element>()) {
        val name = "$namespace.${extension.name}"
        when {
          extension.name in serviceTags -> {
            val implementation = extension.getAttributeValue("serviceImplementation")
            val descriptor = ServiceDescriptor(extension.getAttributeValue("serviceInterface") ?: implementation, implementation, loader)
            if (extension.name == "projectService") app.projectServices.add(descriptor) else app.registerService(descriptor)
          }
          name in app.projectExtensionPoints -> app.projectExtensions.add(Triple(name, extension, plugin))
          else -> registerExtension(app, name, extension, plugin)
        }
      }
    }
  }

  private fun registerExtension(manager: ComponentManagerImpl, name: String, extension: Element, plugin: PluginDescriptor) {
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

  fun projects(): List<Project> = synchronized(application.openProjects) { application.openProjects.toList() }
}

/** Lets tests and runs reach the container behind a component manager. */
val ComponentManager.impl: ComponentManagerImpl get() = this as ComponentManagerImpl
