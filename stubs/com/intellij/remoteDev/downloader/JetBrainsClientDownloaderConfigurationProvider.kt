// Stand-in for the platform's thin-client download settings service, which the IDE itself registers.
package com.intellij.remoteDev.downloader

interface JetBrainsClientDownloaderConfigurationProvider {
  val clientVersionManagementEnabled: Boolean
}

class DefaultJetBrainsClientDownloaderConfigurationProvider : JetBrainsClientDownloaderConfigurationProvider {
  override val clientVersionManagementEnabled: Boolean
    get() = System.getProperty("rdct.client.version.management.enabled", "true").toBoolean()
}
