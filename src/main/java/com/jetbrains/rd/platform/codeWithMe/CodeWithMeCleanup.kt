/*
 * Removes stale thin-client data under the given system, config and log roots: system folders,
 * config folders, old log folders, client installations and downloaded Java runtimes.
 * cleanupCodeWithMeCaches runs the steps in a fixed order because each feeds the next. The
 * versions whose system folders survive protect config folders and installations. Installation
 * paths read from recent logs also protect installations. Kept installations are walked for jbr
 * symlinks, whose targets protect runtimes. Age is judged by the last-modified time of a folder
 * and its direct entries, and each deletion goes through removeFolder.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileSystemUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remoteDev.downloader.JetBrainsClientDownloaderConfigurationProvider
import com.intellij.util.io.basicAttributesIfExists
import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readText
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
object CodeWithMeCleanup {
  /**
   * Name prefixes shared by system folders, config folders and installation subfolders; lookups
   * use list order, so the first matching prefix wins.
   */
  private val productNames = listOf("CodeWithMeGuest", "IntelliJClient", "JetBrainsClient")
  /**
   * Folders under the system root that hold client installations and jbr runtime folders.
   */
  private val installationFolders = listOf("CodeWithMeClientDist", "IntelliJClient", "JetBrainsClientDist")

  private val logger = Logger.getInstance(CodeWithMeCleanup::class.java)
  /**
   * Epoch milliseconds of this JVM's start; an installation modified after it may be in use by
   * this run, so it is kept.
   */
  private val jvmStartTimeMs = ManagementFactory.getRuntimeMXBean().startTime
  /**
   * Baseline of the running build, compared against folder versions in
   * isMajorPartNewerThanCurrent.
   */
  private val currentBuildNumberBaseline = ApplicationInfo.getInstance().build.baselineVersion

  /**
   * Retention in days for log folders, read once when the object initializes; a non-numeric
   * property value makes toLong throw at that point.
   */
  private val cleanupPeriod = System.getProperty("rdct.logs.cleanup.period", "14").toLong()

  fun cleanupCodeWithMeCaches(systemPath: Path, configPath: Path, baseLogsPath: Path?, currentVersionLogsPath: Path) {
    logger.info("running activity to cleanup old thin clients... Root path is '$systemPath'. JvmStartTimeMs=$jvmStartTimeMs")
    try {
      // System folders go first because the versions they leave behind protect both config folders
      // and installations below.
      val remainingVersions = removeOldSystemFolders(systemPath, baseLogsPath)
      removeOldConfigFolders(configPath, remainingVersions)
      val installationsToKeep = logsFolderCleanup(currentVersionLogsPath)

      // config is read only here; if the service is missing it throws, the generic catch logs it,
      // and removeEmptyFolders is skipped.
      if (config.clientVersionManagementEnabled) {
        val keptRuntimes = removeOldInstallations(systemPath, remainingVersions, installationsToKeep)
        removeOldJavaRuntimes(systemPath, keptRuntimes)
      }
      removeEmptyFolders(systemPath)
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so it is not swallowed and logged as an error like other
      // failures.
      throw e
    }
    catch (e: Exception) {
      logger.error(e)
    }
  }

  /**
   * Deletes an installation root only when it has no entries; a failure on one root is logged and
   * the next root is still checked.
   */
  private fun removeEmptyFolders(rootPath: Path) {
    for (installationFolder in installationFolders) {
      val installationsPath = rootPath.resolve(installationFolder)
      try {
        if (installationsPath.isDirectory()) {
          // Only checks whether a first entry exists; use closes the stream.
          val hasEntries = Files.newDirectoryStream(installationsPath, "*").use { dir -> dir.iterator().hasNext() }
          if (!hasEntries) {
            installationsPath.deleteIfExists()
          }
        }
      }
      catch (e: Exception) {
        logger.warn("Failed to delete an installation folder: $installationsPath", e)
      }
    }
  }

  /**
   * Keeps the runtime this process runs under, then the two most recently modified; of the rest,
   * keeps those modified within 30 days or referenced in keptRuntimes. Example: unreferenced
   * runtimes aged 1, 40, 50 and 60 days keep the first two and remove the last two.
   */
  private fun removeOldJavaRuntimes(rootPath: Path, keptRuntimes: Map<Path, String>) {
    val homeJbrPath = System.getProperty("java.home")?.let(Paths::get)
    // Missing or unreadable installation roots contribute no jbr folders.
    val jbrFolders = installationFolders.flatMap { rootPath.resolve(it).listDirectoryEntriesSafe("$JbrNamePrefix*") ?: emptyList() }
    val monthAgo = Instant.now().minus(30, ChronoUnit.DAYS)
    val remainingJbrFolders = jbrFolders.asSequence()
      .filter { installationFolder ->
        if (homeJbrPath != null && homeJbrPath.startsWith(installationFolder)) {
          logger.info("keep Java runtime ${installationFolder.name} because the current process is running under this runtime, full path is '$installationFolder'")
          false
        } else {
          true
        }
      }
      .mapNotNull {
        try {
          // The time used is the newest among the folder and its direct entries; if listing fails
          // the list is empty, maxOf throws, and the folder is dropped, so it is not removed.
          it to it.listDirectoryEntriesAndSelf().maxOf { (_, attributes) ->
            attributes.lastModifiedTime()
          }
        } catch (e: Exception) {
          logger.warn("Failed to get last modified time", e)
          null
        }
      }.sortedByDescending {
        it.second
      }.mapIndexed { index, (runtimeFolder, installationTime) ->
        if (index < 2) {
          logger.info("keep Java runtime ${runtimeFolder.name} because it is the ${if (index == 0) "most" else "second most"} recent runtime downloaded, path is '$runtimeFolder'")
        }
        runtimeFolder to installationTime
      }.drop(2).filter { (installationFolder, lastModified) ->
        val installationTime = lastModified.toInstant()
        if (installationTime >= monthAgo) {
          logger.info("keep Java runtime ${installationFolder.name} because it is not old enough, path is '$installationFolder'")
          false
        } else if (keptRuntimes.containsKey(installationFolder)) {
          logger.info("keep Java runtime ${installationFolder.name} because ${keptRuntimes[installationFolder]} still uses it, path is '$installationFolder'")
          false
        } else {
          logger.info("remove Java runtime ${installationFolder.name} because it is older than a month, path is '$installationFolder'")
          true
        }
      }

    for ((path, _) in remainingJbrFolders) {
      removeFolder(path)
    }
  }

  /**
   * Records into the shared map the resolved target of each symlink named jbr, mapped to the
   * link's path relative to the installation. If the installation root itself is such a link, it
   * is recorded as the current client installation. visitFile delegates here, so unfollowed links
   * are checked too.
   */
  private class KeptRuntimesVisitor(
    private val keptRuntimes: MutableMap<Path, String>,
    private val installationPath: Path
  ) : FileVisitor<Path> {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = when {
      isJbrLink(dir) -> {
        // toRealPath follows the link; if the target is missing it throws IOException, which ends
        // the walk and propagates out of walkFileTree.
        val resolvedDir = dir.toRealPath().normalize()
        // Example: installation .../JetBrainsClient-233.1 with link .../JetBrainsClient-233.1/jbr
        // gives "jbr".
        val relativeDir = installationPath.relativize(dir)
        keptRuntimes[resolvedDir] = relativeDir.invariantSeparatorsPathString
        FileVisitResult.SKIP_SUBTREE
      }
      isJbrLink(installationPath) -> {
        keptRuntimes[installationPath] = "current client installation"
        FileVisitResult.SKIP_SUBTREE
      }
      else -> {
        FileVisitResult.CONTINUE
      }
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = preVisitDirectory(file, attrs)

    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
  }

  /* Deletes old client installations. Returns mapping between JBR folders which should be kept and their users */
  private fun removeOldInstallations(
    rootPath: Path,
    keptVersions: Set<Version>,
    installationsToKeep: Set<Path>
  ): Map<Path, String> {
    // Every entry of each installation root whose name starts with a product name.
    val installations = installationFolders.flatMap { folderName ->
      rootPath.resolve(folderName).let { root ->
        productNames.flatMap { root.listDirectoryEntriesSafe("$it*") ?: emptyList() }
      }
    }
    val keptRuntimes = mutableMapOf<Path, String>()
    for (installationFolder in installations) {
      // The version is the second dash-separated part, e.g. "JetBrainsClient-233.1" gives "233.1".
      // Names without a dash, or with an unparseable version, are neither kept nor removed.
      val versionString = installationFolder.name.split('-').getOrNull(1) ?: continue
      val version = Version.parseVersion(versionString) ?: continue
      // A missing file yields -1, which is never later than the JVM start.
      val lastModifiedMs = installationFolder.basicAttributesIfExists()?.lastModifiedTime()?.to(TimeUnit.MILLISECONDS) ?: -1
      logger.info("$version lastModifiedMs=$lastModifiedMs")
      // A kept installation is walked for jbr links; any other is deleted.
      val keep = when {
        // The first matching branch decides.
        version.isMajorPartNewerThanCurrent() -> {
          logger.info("keep JetBrains Client installation with version $version because its major part is newer than current")
          true
        }
        version in keptVersions -> {
          logger.info("keep Code With Me client installation with version $version because its system folder still exists, path is '$installationFolder'")
          true
        }
        // Paths taken from recent logs' .home files; Path equality means the form must match the
        // listed path exactly.
        installationFolder in installationsToKeep -> {
          logger.info("keep Code With Me client installation $installationFolder because it was used recently")
          true
        }
        lastModifiedMs > jvmStartTimeMs -> {
          logger.info("keep Code With Me client installation with version $version because it was last modified after this IDE instance was started")
          true
        }
        else -> false
      }
      if (keep) {
        // The walk is bounded to MaxJbrFindDepth levels and does not follow links, so a jbr link reaches visitFile.
        Files.walkFileTree(
          installationFolder,
          emptySet<FileVisitOption>(),
          MaxJbrFindDepth,
          KeptRuntimesVisitor(keptRuntimes, installationFolder)
        )
      }
      else {
        logger.info("remove Code With Me client installation with version $version because its system folder is removed, path is '$installationFolder'")
        removeFolder(installationFolder)
      }
    }
    return keptRuntimes
  }

  /* Returns the versions whose system folders were kept because they are not old enough */
  private fun removeOldSystemFolders(path: Path, logsPath: Path?): Set<Version> {
    // The "?" in the glob requires at least one character after the product name.
    val roots = productNames.flatMap { path.listDirectoryEntriesSafe("$it?*") ?: emptyList() }
    logger.info("found ${roots.size} Code With Me client system folders to check")
    val remainingVersions = mutableSetOf<Version>()
    for (folder in roots) {
      val prefix = productNames.find { folder.name.startsWith(it) }
      if (prefix == null) {
        logger.error("Name of a config folder '${folder.name}' doesn't start with any of known product names: ${productNames.joinToString()}")
        continue
      }
      val folderName = folder.name.removePrefix(prefix)
      // Example: "JetBrainsClient233.1" with prefix "JetBrainsClient" parses "233.1".
      val version = Version.parseVersion(folderName)
      if (version == null) {
        logger.info("failed to parse version for the folder '${folder.name}', path is $folder")
        continue
      }

      val shouldRemove = when {
        version.isMajorPartNewerThanCurrent() -> {
          logger.info("keep system folder with version $version, because its major part is newer than current")
          // continue leaves the loop iteration, so a newer-major version is not added to
          // remainingVersions; later steps check newer majors on their own.
          continue
        }
        systemFolderIsTooOld(folder, logsPath) -> {
          logger.info("remove system folder with version $version because it is older than two weeks, path is '$folder'")
          true
        }
        else -> {
          logger.info("keep system folder with version $version, it is not old enough, path is '$folder'")
          false
        }
      }
      if (shouldRemove) {
        removeFolder(folder)
        // A log subfolder has the same name as its system folder.
        if (logsPath != null) {
          val logSubfolder = logsPath.resolve(folder.name)
          logger.info("remove log folder with version $version because its system folder was removed, "
                      + " path is '$logSubfolder'")
          removeFolder(logSubfolder)
        }
      }
      else {
        remainingVersions.add(version)
      }
    }
    return remainingVersions
  }

  /**
   * Year-style majors are folded into the baseline form. Example: 2024.1 gives (24)*10+1 = 241; a
   * major of 233 is used as is. With a current baseline of 233, 241 is newer.
   */
  private fun Version.isMajorPartNewerThanCurrent(): Boolean {
    val thisMajorBaseline = if (major > 2000) {
      (major - 2000) * 10 + minor
    }
    else {
      major
    }
    return thisMajorBaseline > currentBuildNumberBaseline
  }

  /**
   * Groups config folders by major version. For the two highest majors below 1000, the newest
   * folder is always spared. Every other folder is removed once too old, unless its system folder
   * survived or its major is newer. Example: majors 241, 233 and 232 spare the newest of 241 and
   * 233 only.
   */
  private fun removeOldConfigFolders(path: Path, remainingVersions: Set<Version>) {
    val roots = productNames.flatMap { path.listDirectoryEntriesSafe("$it?*") ?: emptyList() }
    logger.info("found ${roots.size} Code With Me client config folders to check")
    val parsedRoots = roots.mapNotNull { folder ->
      val prefix = productNames.find { folder.name.startsWith(it) }
      if (prefix == null) {
        logger.error("Name of a system folder '${folder.name}' doesn't start with any of known product names: ${productNames.joinToString()}")
        return@mapNotNull null
      }
      val folderName = folder.name.removePrefix(prefix)
      val version = Version.parseVersion(folderName) ?: return@mapNotNull null
      folder to version
    }
    val rootsByMajor = parsedRoots.groupBy { it.second.major }

    // by default we keep 2 last major versions of configs
    val majorVersionsToKeep = rootsByMajor.mapNotNull { (major, _) ->
      major.takeIf { it < 1000 }
    }
      .sortedDescending()
      .take(2)
      .toSet()
    logger.info("keep only $majorVersionsToKeep major versions")

    // the most up-to-date config of each kept major version is never removed
    for ((major, roots) in rootsByMajor) {
      // filterOutLatestConfig drops the highest version of the group from the candidates.
      val afterFiltering = if (major in majorVersionsToKeep) filterOutLatestConfig(roots = roots) else roots
      for ((folder, version) in afterFiltering) {
        val shouldRemove = when {
          configFolderIsTooOld(folder) -> {
            when {
              version in remainingVersions -> {
                logger.info("keep config folder with version $version because its system folder still exists, path is '$folder'")
                false
              }
              version.isMajorPartNewerThanCurrent() -> {
                logger.info(
                  "keep config folder with version $version because its major part is newer than the current version")
                false
              }
              else -> {
                logger.info("remove config folder with version $version because it is older than two weeks, path is '$folder'")
                true
              }
            }
          }
          else -> {
            logger.info("keep config folder with version $version, it is not old enough, path is '$folder'")
            false
          }
        }

        if (!shouldRemove) continue
        removeFolder(folder)
      }
    }
  }

  /**
   * Creates an empty, uniquely named directory beside the folder, moves the folder over it
   * (REPLACE_EXISTING allows replacing it), then deletes the moved copy. Errors are logged, not
   * thrown.
   */
  private fun removeFolder(folder: Path) {
    if (folder.notExists()) return
    try {
      val tempFolder = FileUtil.createTempDirectory(
        folder.toFile().parentFile,
        folder.name,
        "",
        false
      ).toPath()
      Files.move(folder, tempFolder, StandardCopyOption.REPLACE_EXISTING)
      FileUtil.delete(tempFolder)
    }
    catch (e: Exception) {
      logger.error("failed to remove folder $folder", e)
    }
  }

  private fun filterOutLatestConfig(roots: List<Pair<Path, Version>>): List<Pair<Path, Version>> {
    // Sorted by Version, newest first, so drop(1) spares exactly one folder.
    val sorted = roots.sortedByDescending { it.second }
    sorted.firstOrNull()?.let { (path, version) ->
      logger.info("keep config folder with version $version, it is the most up-to-date config folder with ${version.major} major version, path is '$path'")
    }
    return sorted.drop(1)
  }

  /**
   * Only the folder and its direct entries are checked; if listing fails the list is empty and all
   * returns true, so the folder counts as too old.
   */
  private fun configFolderIsTooOld(folder: Path): Boolean {
    val twoWeeksAgo = Instant.now().minus(14, ChronoUnit.DAYS)
    return folder.listDirectoryEntriesAndSelf().all { (_, attrs) ->
      attrs.isTooOld(expiration = twoWeeksAgo)
    }
  }

  private fun systemFolderIsTooOld(folder: Path, logsPath: Path?): Boolean {
    val twoWeeksAgo = Instant.now().minus(14, ChronoUnit.DAYS)
    val files = folder.listDirectoryEntriesAndSelf()
    // Logs live in logsPath/<folder name> or, without logsPath, in <folder>/log. A missing log
    // folder yields an empty list and does not keep the system folder.
    val logSubfolder = logsPath?.resolve(folder.name) ?: folder.resolve("log")
    val logFiles = logSubfolder.listDirectoryEntriesAndSelf()
    return files.all { (_, attrs) -> attrs.isTooOld(expiration = twoWeeksAgo) }
           && logFiles.all { (_, attrs) -> attrs.isTooOld(expiration = twoWeeksAgo) }
  }

  /**
   * Runs only when the current log folder name matches the timestamp pattern. Each sibling whose
   * entries are all older than cleanupPeriod days is removed. For the rest, the path in its .home
   * file is recorded along with its parent and grandparent, so an installation matches at any of
   * those levels.
   */
  private fun logsFolderCleanup(logsPath: Path) : Set<Path> {
    logger.info("Starting the logs folder cleanup. Path: $logsPath")

    val acceptableNumberFormat = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_at_\\d{2}-\\d{2}-\\d{2}(-\\d{3})?(_\\d)?")
    if (!acceptableNumberFormat.matcher(logsPath.fileName.toString()).matches())
      return emptySet()

    val parentLogsPath = logsPath.parent
    logger.info("Checking the outdated logs directories by path: $parentLogsPath")

    val expiration = Instant.now().minus(cleanupPeriod, ChronoUnit.DAYS)
    // The current log folder is one of these siblings; it is recent, so it is kept.
    val logFiles = parentLogsPath.listDirectoryEntriesSafe() ?: return emptySet()

    val usedInstallationPaths = mutableSetOf<Path>()
    for (file in logFiles) {
      if (file.listDirectoryEntriesAndSelf().all { (_, attrs) -> attrs.isTooOld(expiration) }) {
        logger.info("removing log entity because it is older than $cleanupPeriod, path: '$file'")
        removeFolder(file)
      } else {
        val installationHomeFile = file.resolve(".home")
        if (!installationHomeFile.exists())
          continue

        try {
          // An invalid path, or a path with too few parents, throws here; paths already added stay
          // in the set.
          val appHomePath = Paths.get(installationHomeFile.readText())
          usedInstallationPaths.add(appHomePath)
          usedInstallationPaths.add(appHomePath.parent.normalize())
          usedInstallationPaths.add(appHomePath.parent.parent.normalize())
        } catch (t: Throwable) {
          logger.warn("Failed to read $installationHomeFile", t)
        }
      }
    }

    return usedInstallationPaths
  }

  private fun BasicFileAttributes.isTooOld(expiration: Instant): Boolean {
    return lastModifiedTime().toInstant() < expiration
  }

  /**
   * Depth 1 yields the path itself plus its direct children; the predicate collects them as a side
   * effect, and on failure whatever was collected so far is returned.
   */
  private fun Path.listDirectoryEntriesAndSelf(): List<Pair<Path, BasicFileAttributes>> {
    val list = mutableListOf<Pair<Path, BasicFileAttributes>>()
    try {
      val stream = Files.find(this, 1, { file, attrs ->
        list.add(file to attrs)
        true
      })
      stream.use { s -> s.count() } // list elements
    } catch (e: Exception) {
      logger.warn("failed to list directory entries with attributes for path '$this'", e)
    }
    return list
  }

  /**
   * Returns null when the path is absent or listing fails; callers turn null into an empty list.
   */
  private fun Path.listDirectoryEntriesSafe(glob: String = "*"): List<Path>? {
    if (!exists()) return null
    return try {
      listDirectoryEntries(glob)
    } catch (e: Exception) {
      logger.warn("failed to list directory entries for path '$this'", e)
      null
    }
  }

  /**
   * Looked up on every access; throws instead of returning null when the service is not
   * registered.
   */
  private val config: JetBrainsClientDownloaderConfigurationProvider
    get() {
      val clazz = JetBrainsClientDownloaderConfigurationProvider::class.java
      return ApplicationManager.getApplication().getService(clazz)
             ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
    }

  private const val JbrNamePrefix = "jbr"

  /**
   * Maximum depth of the walk for jbr links inside a kept installation.
   */
  private const val MaxJbrFindDepth = 6

  /**
   * False when FileSystemUtil returns no attributes.
   */
  internal val Path.seemsLikeLink: Boolean
    get() {
      val attributes = FileSystemUtil.getAttributes(toFile())
      return attributes?.isSymLink ?: false
    }

  private fun isJbrLink(path: Path) = path.name == JbrNamePrefix && path.seemsLikeLink

  fun cleanupPluginsToMigrate() {
    val pluginsDir = PathManager.getPluginsDir()
    // only the frontend plugins directory has a sibling folder left from migration
    if (pluginsDir.name == "frontend") {
      val pluginsToMigrateDir = pluginsDir.parent.resolve("frontend-to-migrate")
      if (pluginsToMigrateDir.isDirectory()) {
        logger.info("Remove folder which was used to migrate frontend plugins from previous version: $pluginsToMigrateDir")
        removeFolder(pluginsToMigrateDir)
      }
    }
  }
}
