// Stand-in for the rd platform's root marshallers of the IDE's protocol models and its stable identities.
package com.jetbrains.rd.protocol

import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IMarshallersProvider
import com.jetbrains.rd.ide.model.NamedActionModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RegisteredIconModel

object IdeRootMarshallersProvider : IMarshallersProvider {
  override val marshallers = listOf(RdColor, RegisteredIconModel, NamedActionModel)
}

object StableIdentities : IIdentities
