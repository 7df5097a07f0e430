/*
 * Bridges rd protocol serialization into kotlinx.serialization so rd values can travel over fleet
 * RPC. Each factory returns a KSerializer that writes a value into bytes with rd serializers,
 * wraps them in a Blob and hands that to BlobSerializer; decoding runs the same path backwards.
 * One factory writes and reads polymorphically against an abstract declaration, the other uses one
 * fixed marshaller.
 */
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
inline fun <reified T : Any> createRdKSerializer(abstractDeclaration: IAbstractDeclaration<T>): KSerializer<T> {
  return object : KSerializer<T> {
    private val serializer = BlobSerializer
    /**
     * Built once per returned serializer and reused by every call; it pairs the serializers from
     * IdeRootMarshallersProvider with StableIdentities.
     */
    private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

    /**
     * Reusing the BlobSerializer descriptor gives every T the same wire shape, a plain blob.
     */
    override val descriptor: SerialDescriptor = serializer.descriptor

    override fun deserialize(decoder: Decoder): T {
      val blob: Blob = serializer.deserialize(decoder)
      val unsafeBuffer = UnsafeBuffer(blob.bytes)
      // Because T is reified, this cast is checked, so a payload whose type is not a T fails here.
      return context.serializers.readPolymorphic(context, unsafeBuffer, abstractDeclaration) as T
    }

    override fun serialize(encoder: Encoder, value: T) {
      // Starts from a 20-byte backing array; after writing, its array becomes the Blob payload.
      val unsafeBuffer = UnsafeBuffer(ByteArray(20))
      context.serializers.writePolymorphic(context, unsafeBuffer, value)
      val byteArray = unsafeBuffer.array
      val blob = Blob(byteArray)
      serializer.serialize(encoder, blob)
    }

    override fun toString() = "KSerializer<${T::class.simpleName}>"
  }
}

@ApiStatus.Internal
inline fun <reified T : Any> createRdKSerializer(marshaller: IMarshaller<T>): KSerializer<T> {
  return object : KSerializer<T> {
    private val serializer = BlobSerializer
    private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
    override val descriptor: SerialDescriptor = serializer.descriptor
    override fun deserialize(decoder: Decoder): T {
      val blob: Blob = serializer.deserialize(decoder)
      val buffer = UnsafeBuffer(blob.bytes)
      // No type tag is read here, so the bytes must come from this same marshaller's write, unlike
      // the polymorphic variant.
      return marshaller.read(context, buffer)
    }

    override fun serialize(encoder: Encoder, value: T) {
      val buffer = UnsafeBuffer(ByteArray(20))
      marshaller.write(context, buffer, value)
      serializer.serialize(encoder, Blob(buffer.array))
    }

    override fun toString() = "KSerializer<${T::class.simpleName}>"
  }
}
