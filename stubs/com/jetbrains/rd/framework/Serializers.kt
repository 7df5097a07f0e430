// Stand-in for the rd library's polymorphic serialization: a model is written with its type id, read back by that id's marshaller.
package com.jetbrains.rd.framework

import java.nio.ByteBuffer
import kotlin.reflect.KClass

abstract class AbstractBuffer {
  abstract fun writeInt(value: Int)
  abstract fun readInt(): Int
  abstract fun writeString(value: String)
  abstract fun readString(): String
}

/** Reads from the start of the given array; writes grow it, so the backing array may be longer than what was written. */
class UnsafeBuffer(private var bytes: ByteArray) : AbstractBuffer() {
  private var position = 0

  val array: ByteArray @JvmName("array") get() = bytes

  fun getArray(): ByteArray = bytes

  private fun reserve(count: Int): Int {
    if (position + count > bytes.size) bytes = bytes.copyOf(maxOf(bytes.size * 2, position + count))
    return position.also { position += count }
  }

  override fun writeInt(value: Int) {
    val at = reserve(4)
    ByteBuffer.wrap(bytes).putInt(at, value)
  }

  override fun readInt(): Int = ByteBuffer.wrap(bytes).getInt(position).also { position += 4 }

  override fun writeString(value: String) {
    val data = value.toByteArray()
    writeInt(data.size)
    val at = reserve(data.size)
    data.copyInto(bytes, at)
  }

  override fun readString(): String = readInt().let { size -> String(bytes, position, size).also { position += size } }
}

interface IMarshaller<T : Any> {
  val type: KClass<T>
  fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
  fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

/** Implemented by the companion of an abstract model type. */
interface IAbstractDeclaration<T>

interface IMarshallersProvider {
  val marshallers: List<IMarshaller<*>>
}

interface IIdentities

class SerializationCtx(val serializers: Serializers, val identities: IIdentities)

class Serializers(provider: IMarshallersProvider) {
  private val byType = provider.marshallers.associateBy { it.type }
  private val byId = provider.marshallers.associateBy { it.type.java.simpleName }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> writePolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) {
    val marshaller = byType[value::class] as IMarshaller<T>? ?: error("No marshaller is registered for ${value::class.java.name}")
    buffer.writeString(value::class.java.simpleName)
    marshaller.write(ctx, buffer, value)
  }

  /** The value of whatever registered type was written; the declaration only names the type the caller expects. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> readPolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>?): T {
    val id = buffer.readString()
    val marshaller = byId[id] ?: error("No marshaller is registered for the type id $id")
    return marshaller.read(ctx, buffer) as T
  }
}
