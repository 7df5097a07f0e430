// Stand-in for the generated protocol models of icons and action registrations.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

internal fun <T : Any> marshaller(type: KClass<T>, read: AbstractBuffer.() -> T, write: AbstractBuffer.(T) -> Unit) = object : IMarshaller<T> {
  override val type = type
  override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = buffer.read()
  override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = buffer.write(value)
}

abstract class IconModel {
  companion object : IAbstractDeclaration<IconModel>
}

/** An icon by the id the icon registry gave it. */
data class RegisteredIconModel(val id: Int) : IconModel() {
  companion object : IMarshaller<RegisteredIconModel> by marshaller(RegisteredIconModel::class, { RegisteredIconModel(readInt()) }, { writeInt(it.id) })
}

abstract class ActionRegistrationModel {
  companion object : IAbstractDeclaration<ActionRegistrationModel>
}

/** An action by its registered id. */
data class NamedActionModel(val actionId: String) : ActionRegistrationModel() {
  companion object : IMarshaller<NamedActionModel> by marshaller(NamedActionModel::class, { NamedActionModel(readString()) }, { writeString(it.actionId) })
}
