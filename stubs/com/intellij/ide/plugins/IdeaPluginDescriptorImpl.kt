// Stand-in for the platform's descriptor of a plug-in read from its plugin.xml, with the services it declares.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.serviceContainer.ServiceDescriptor

class ContainerDescriptor {
  val services: MutableList<ServiceDescriptor> = mutableListOf()
}

class IdeaPluginDescriptorImpl(pluginId: PluginId, classLoader: ClassLoader?) : PluginDescriptor(pluginId, classLoader) {
  val appContainerDescriptor = ContainerDescriptor()
  val projectContainerDescriptor = ContainerDescriptor()
}
