package today.kesh.kaspi

/**
 * A host the Kaspi kit may be pointed at: a private IPv4 address or a name under the Kaspi POS zone.
 */
class KaspiTarget private constructor(val host: String, val byAddress: Boolean) {

    companion object {
        // Names must sit below this zone, with at least one character before it.
        private const val ZONE = ".kaspipos.kz"

        // One DNS label in the RFC 1123 form: lowercase letters, digits and inner hyphens.
        private val label = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

        /** Accepts a dotted-decimal address in 10/8, 172.16/12 or 192.168/16 without leading
         *  zeros, or a hostname in the zone made of valid labels; anything else gives null. */
        fun of(raw: String): KaspiTarget? {
            val value = raw.lowercase()
            val octets = value.split(".")

            // A four-part, all-digit value is always judged as an address here and never falls
            // through to the hostname rules.
            if (octets.size == 4 && octets.all { it.isNotEmpty() && it.all(Char::isDigit) }) {
                // A part too long for Int, such as 4294967296, ends the whole call with null.
                val parsed = octets.map { it.toIntOrNull() ?: return null }
                if (parsed.any { it !in 0..255 }) return null
                if (octets.any { it.length > 1 && it.startsWith("0") }) return null

                val internal = parsed[0] == 10 ||
                    (parsed[0] == 172 && parsed[1] in 16..31) ||
                    (parsed[0] == 192 && parsed[1] == 168)

                return if (internal) KaspiTarget(value, byAddress = true) else null
            }

            // 253 characters is the DNS limit on a full name.
            if (!value.endsWith(ZONE) || value.length <= ZONE.length || value.length > 253) return null
            if (octets.any { !label.matches(it) }) return null

            return KaspiTarget(value, byAddress = false)
        }
    }
}
