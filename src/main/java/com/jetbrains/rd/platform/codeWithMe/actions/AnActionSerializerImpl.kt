/*
 * Converts AnAction instances to and from RPC values. It maps an action to an rd action model for
 * the current client session and wraps that model in a SerializedValue through
 * ActionModelSerializer. Decoding unwraps the model and rebuilds the action from it.
 */
package com.jetbrains.rd.platform.codeWithMe.actions

import com.intellij.ide.rpc.AnActionSerializer
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.rd.createLifetime
import com.intellij.util.asDisposable
import com.intellij.util.getApplication
import com.jetbrains.rd.actions.fromModel
import com.jetbrains.rd.actions.toBeModel
import fleet.openmap.SerializedValue
import kotlinx.coroutines.CoroutineScope

private class AnActionSerializerImpl : AnActionSerializer {
  override fun serializeToRpc(action: AnAction, scope: CoroutineScope): SerializedValue? {
    // Ties the model's lifetime to the caller's coroutine scope, so it ends when that scope is
    // disposed.
    val lifetime = scope.asDisposable().createLifetime()

    // When no model can be built for the current client session, the method returns null and
    // nothing is serialized.
    val model = action.toBeModel(lifetime, ClientSessionsUtil.getCurrentSession(getApplication())) ?: return null

    return SerializedValue.fromDeserializedValue(model, ActionModelSerializer)
  }

  override fun deserializeFromRpc(serializedValue: SerializedValue): AnAction? {
    val model = serializedValue.get(ActionModelSerializer)

    return model.fromModel()
  }
}
