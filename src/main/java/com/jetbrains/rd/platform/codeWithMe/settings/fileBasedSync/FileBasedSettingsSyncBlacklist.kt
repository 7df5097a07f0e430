package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

/**
 * These files are synced separately through settings controller.
 */
private val SETTINGS_FILES_SYNCED_WITH_SETTINGS_CONTROLLER = setOf(
  "testAppSettings.xml",
  "debugger.xml",
  "editor.xml",
  "notebook-settings.xml",
  "jupyter-ds-settings.xml",
  "markdown.xml",
  "notifications.xml",
  "consoleFolding.xml",
  "ide.general.xml",
  "ui.lnf.xml",
  "customization.xml",
  "terminal.xml",
  "terminal-font.xml",
  "textmateBuiltinBundles.xml",
  "textmate.xml",
)

/**
 * These files have separate export directory paths.
 */
private val SETTINGS_FILES_WITH_ADDITIONAL_EXPORT_DIRECTORIES = setOf(
  "colors.scheme.xml",
  "filetypes.xml",
  "templates.xml",
  "file.template.settings.xml",
  "code.style.schemes.xml",
)

/**
 * List of entries in OPTIONS folder that are skipped by file based settings synchronization.
 */
val FILE_BASED_SETTINGS_SYNC_BLACKLIST: Set<String> = SETTINGS_FILES_SYNCED_WITH_SETTINGS_CONTROLLER + SETTINGS_FILES_WITH_ADDITIONAL_EXPORT_DIRECTORIES + setOf(
  "\$APP_CONFIG\$/editor.xml",
  "\$CACHE_FILE\$",
  "\$WORKSPACE_FILE\$",
  "other.xml",
  "docker.xml",
  "editor-font.xml",
  "project.default.xml",
  "vagrant.xml",
  "yeomanSettings.xml",
  "profiler.xml",
  "customCssProvider.xml",
  "deviceExplorer.xml",
  "GatewayTrustedHostsConfigProvider.xml",
  "GatewayUIService.xml",
  "golinter.list.xml",
  "InlaysSettings.xml",
  "KerberosSettings.xml",
  "laf.xml",
  "LocalizationFeedbackState.xml",
  "mcpServer.xml",
  "mesonExecutable.xml",
  "jdk.table.xml",
  "bigdataide_settings.xml",
  "rInterpreterSettings.xml",
  "screenForwardingSettings.xml",
  "screenForwarding.xml",
  "screenRecorderOptions.xml",
  "settingsSync.xml",
  "BdtStatisticsSettings.xml",
  "window.layouts.xml",
  "packageManager.xml",
  "wifi.xml",
  "IntelliLang.xml",
  "log-categories.xml",
  "meteorSettings.xml",
  "multiPlatform.xml",
  "resharper.xml",
  "php.xml",
  "php-test-framework.xml",
  "javaeeExternalResources.xml",
  "ml.chat.completion.survey.xml",
  "ml.vcs.completion.survey.xml",
  "ClasspathModificationTracker.xml",
  "cloud_connection_data.xml",
  "query_files_general.xml",
  "databaseDriversJpaBuddy.xml",
  "AIPlaygroundAppSettings.xml",
  "jupyterHashTrust.xml",
  "ide-features-trainer.xml",
  "license_info_storage.xml",
  "shared-indexes.xml",
  "trace_license_storage.xml",
  "agentSkills.xml",
  "kotlin-wizard-data.xml",
  "web-browsers.xml",
)
