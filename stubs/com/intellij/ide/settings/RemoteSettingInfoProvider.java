// Stand-in for the platform's extension that lists the settings synchronized between the sides.
package com.intellij.ide.settings;

import com.intellij.openapi.extensions.ExtensionPointName;
import java.util.Map;

public interface RemoteSettingInfoProvider {
  ExtensionPointName<RemoteSettingInfoProvider> EP_NAME = new ExtensionPointName<>("com.intellij.rdct.remoteSettingProvider");

  Map<String, RemoteSettingInfo> getRemoteSettingsInfo();

  /** Plug-in ids of the other side mapped to this side's ones. */
  default Map<String, String> getPluginIdMapping(RemoteSettingInfo.Endpoint endpoint) {
    return Map.of();
  }
}
