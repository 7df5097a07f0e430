/*
 * Lets kotlinx.serialization carry RD-protocol IconModel values as opaque blobs. Serializing
 * writes the model polymorphically into a byte buffer through a shared RD serialization context
 * and encodes the bytes with BlobSerializer. Deserializing unwraps the Blob and reads the bytes
 * polymorphically against the declaration passed to the constructor.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.icons

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer that presents [IconModel] objects as [Blob] to our serialization system.
 *
 * The value is written with the RD polymorphic serializers and the resulting bytes are passed on as an
 * opaque blob.
 */
class IconModelBlobSerializer(private val abstractDeclaration: IAbstractDeclaration<IconModel>) : KSerializer<IconModel> {
  private val serializer = BlobSerializer
  private val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)

  /**
   * Taking BlobSerializer's descriptor means the outer format only ever sees a blob here.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): IconModel {
    val data = serializer.deserialize(decoder)
    val buffer = UnsafeBuffer(data.bytes)
    // The constructor's abstract declaration supplies the base type for reading; writing takes
    // everything it needs from the value.
    return context.serializers.readPolymorphic(context, buffer, abstractDeclaration)
  }

  override fun serialize(encoder: Encoder, value: IconModel) {
    // The 20-byte array only seeds the buffer; the blob is built from buffer.array once writing is
    // done.
    val buffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, buffer, value)
    serializer.serialize(encoder, Blob(buffer.array))
  }

  override fun toString(): String {
    return "KSerializer<${IconModel::class.simpleName}>"
  }
}
