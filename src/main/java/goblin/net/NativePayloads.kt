package goblin.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Reads a native event payload from its JSON object. Each payload's companion hands one out as its
 * serializer(), where the serialization lookup finds it; payloads are only read, never written.
 */
class PayloadSerializer<T>(name: String, private val decode: (JsonObject) -> T) : KSerializer<T> {
    /**
     * Only the name is described, with no elements, since decoding takes the whole JsonObject at
     * once.
     */
    override val descriptor = buildClassSerialDescriptor(name)

    // A missing required key throws, which callers treat as an undecodable payload.
    override fun deserialize(decoder: Decoder): T = decode((decoder as JsonDecoder).decodeJsonElement().jsonObject)

    /**
     * Encoding any payload always throws, naming its serial name.
     */
    override fun serialize(encoder: Encoder, value: T) = throw SerializationException("${descriptor.serialName} is only read")
}

/**
 * A missing key throws NoSuchElementException and a non-primitive value throws
 * IllegalArgumentException; a JSON null yields the text "null".
 */
private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

/**
 * An absent key or a JSON null gives null; a non-primitive value still throws.
 */
private fun JsonObject.optString(key: String) = get(key)?.jsonPrimitive?.contentOrNull

/** The peer of a goblin event: {peerId, name, address}. */
class PeerDetails(val peerId: String, @JvmField val name: String?, @JvmField val address: String?) {
    companion object {
        fun serializer() = PayloadSerializer("goblin.net.PeerDetails") {
            PeerDetails(it.string("peerId"), it.optString("name"), it.optString("address"))
        }
    }
}

/** The NPT server's answer to a listener: {peerId, address, key}, all required. */
class PeerConnectedEventData(@JvmField val peerId: String, @JvmField val address: String, @JvmField val key: String) {
    companion object {
        fun serializer() = PayloadSerializer("goblin.net.PeerConnectedEventData") {
            PeerConnectedEventData(it.string("peerId"), it.string("address"), it.string("key"))
        }
    }
}

/** The native client's statistics; a missing figure counts as zero. */
class StatisticsPayload(
    val uptimeSeconds: Long,
    val fromPeer: Long,
    val toPeer: Long,
    val currentFromPeerBPS: Double,
    val currentToPeerBPS: Double,
    val fromPeerSRT: Double,
    val toPeerSRT: Double
) {
    companion object {
        fun serializer() = PayloadSerializer("goblin.net.StatisticsPayload") {
            // Only an absent key becomes zero; a present null or non-numeric value throws
            // NumberFormatException.
            fun long(key: String) = it[key]?.jsonPrimitive?.long ?: 0L
            fun double(key: String) = it[key]?.jsonPrimitive?.double ?: 0.0
            StatisticsPayload(long("uptimeSeconds"), long("fromPeer"), long("toPeer"), double("currentFromPeerBPS"),
                double("currentToPeerBPS"), double("fromPeerSRT"), double("toPeerSRT"))
        }
    }
}
