// Stand-in for the RPC library's Blob: bytes that travel inside serialized messages.
package fleet.rpc.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class Blob(val bytes: ByteArray) {
  override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)
  override fun hashCode(): Int = bytes.contentHashCode()
}

object BlobSerializer : KSerializer<Blob> {
  private val delegate = ByteArraySerializer()
  override val descriptor: SerialDescriptor = SerialDescriptor("fleet.rpc.core.Blob", delegate.descriptor)
  override fun serialize(encoder: Encoder, value: Blob) = encoder.encodeSerializableValue(delegate, value.bytes)
  override fun deserialize(decoder: Decoder): Blob = Blob(decoder.decodeSerializableValue(delegate))
}
