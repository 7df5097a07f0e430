// Stand-in for the platform's component store interfaces: where a component manager's settings live and get reloaded.
package com.intellij.openapi.components.impl.stores

import com.intellij.configurationStore.StateStorageManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent

interface IComponentStore {
  val storageManager: StateStorageManager
  fun reloadStates(componentNames: Set<String>)
  fun initComponent(component: PersistentStateComponent<*>)
}

interface ComponentStoreOwner {
  val componentStore: IComponentStore
}

val ComponentManager.stateStore: IComponentStore get() = (this as ComponentStoreOwner).componentStore
