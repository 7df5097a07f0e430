// Stand-in for the platform's hook that tells an extension bean which plug-in declared it.
package com.intellij.openapi.extensions

interface PluginAware {
  fun setPluginDescriptor(pluginDescriptor: PluginDescriptor)
}
