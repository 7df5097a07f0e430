// Stand-in for the platform's persistence annotations: a component's name, its storage files and whether it is per client.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [], val perClient: Boolean = false)

/** A file under the options folder ([value]). */
@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT, val deprecated: Boolean = false)

enum class RoamingType(val isRoamable: Boolean) { DEFAULT(true), DISABLED(false) }

fun serviceNotFoundError(componentManager: ComponentManager, key: Class<*>): Throwable =
  IllegalStateException("Cannot find service ${key.name} in $componentManager")
