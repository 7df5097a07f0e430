// Stand-in for the rd platform's conversions between actions and their protocol models.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.NamedActionModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** The model naming the action by its registered id; an action that is not registered has none. */
fun AnAction.toBeModel(lifetime: Lifetime, session: ClientAppSession): ActionRegistrationModel? =
  ActionManager.getInstance().getId(this)?.let { NamedActionModel(it) }

fun ActionRegistrationModel.fromModel(): AnAction? = ActionManager.getInstance().getAction((this as NamedActionModel).actionId)
