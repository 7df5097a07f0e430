/*
 * Adapts an rd ActionRegistrationModel to kotlinx.serialization. The model is written
 * polymorphically with rd serializers into a byte buffer, and the resulting bytes travel as a
 * Blob. Reading reverses these steps: the Blob's bytes are wrapped in a buffer and read back
 * polymorphically against the declaration given to the constructor.
 */
package com.jetbrains.rd.platform.codeWithMe.actions

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Writes the rd model polymorphically into a byte buffer and carries it as a Blob
class ActionRegistrationModelSerializer(private val abstractDeclaration: IAbstractDeclaration<ActionRegistrationModel>) : KSerializer<ActionRegistrationModel> {
  private val serializer: KSerializer<Blob> = BlobSerializer
  /**
   * Built once per serializer from the IDE root marshallers and stable identities; both serialize
   * and deserialize use this same context.
   */
  private val context : SerializationCtx = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
  /**
   * Reuses the Blob descriptor, so on the kotlinx side the value looks like a plain Blob.
   */
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun deserialize(decoder: Decoder): ActionRegistrationModel {
    val blob = serializer.deserialize(decoder)
    val byteBuffer: AbstractBuffer = UnsafeBuffer(blob.bytes)
    // Reads the model back polymorphically, passing abstractDeclaration as the declaration of the
    // expected base type.
    return context.serializers.readPolymorphic(context, byteBuffer, abstractDeclaration)
  }

  override fun serialize(encoder: Encoder, value: ActionRegistrationModel) {
    val byteBuffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, byteBuffer, value)
    val byteArray = byteBuffer.getArray()
    serializer.serialize(encoder, Blob(byteArray))
  }

  /**
   * Names the serializer after the model class, for example KSerializer<ActionRegistrationModel>.
   */
  override fun toString(): String {
    return "KSerializer<${ActionRegistrationModel::class.simpleName}>"
  }
}
