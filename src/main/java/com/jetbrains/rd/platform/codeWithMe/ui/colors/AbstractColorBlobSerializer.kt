/*
 * Lets kotlinx.serialization carry RD-protocol AbstractColor values. Serializing writes the value
 * polymorphically into a byte buffer through one shared RD serialization context, then encodes
 * those bytes as a Blob with BlobSerializer. Deserializing reverses this: it unwraps the Blob and
 * reads the bytes polymorphically against the declaration passed to the constructor.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.colors

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer that presents [AbstractColor] objects as [Blob] to our serialization system.
 *
 * The value is written with the RD polymorphic serializers and the resulting bytes are passed on as an
 * opaque blob.
 */
class AbstractColorBlobSerializer(private val abstractDeclaration: IAbstractDeclaration<AbstractColor>) : KSerializer<AbstractColor> {
  private val serializer = BlobSerializer
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  /**
   * The descriptor is borrowed from BlobSerializer, so the outer format sees a blob rather than
   * any color structure.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): AbstractColor {
    val data = serializer.deserialize(decoder)
    val buffer = UnsafeBuffer(data.bytes)
    // Reading needs the constructor's abstract declaration as the base type, while writing needs
    // only the value.
    return context.serializers.readPolymorphic(context, buffer, abstractDeclaration)
  }

  override fun serialize(encoder: Encoder, value: AbstractColor) {
    // 20 bytes is only the initial array given to UnsafeBuffer; the blob is built from
    // buffer.array after writing, so it holds whatever array the buffer ends with.
    val buffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, buffer, value)
    serializer.serialize(encoder, Blob(buffer.array))
  }

  override fun toString(): String {
    return "KSerializer<${AbstractColor::class.simpleName}>"
  }
}
