// Stand-in for the platform's persistent component: its state is read for saving and loaded back.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {
  }
}
