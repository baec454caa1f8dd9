/*
 * Pins what KaspiTarget.of, kaspiNamed, RequestEntryComparator and IntTypeFunction accept or give,
 * with plain JUnit checks. The tests share no state and need no Android runtime, only a
 * certificates.pem resource beside the class.
 */
package today.kesh.kaspi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.reflect.typeOf

class KaspiTest {
    @Test
    fun targetsArePrivateAddressesOrNamesInTheZone() {
        for (raw in listOf("10.0.0.1", "172.16.5.4", "172.31.255.255", "192.168.1.20", "Till-1.KaspiPos.kz", "a.b.kaspipos.kz")) {
            // The first argument is the failure message. The host must come back lowercased, so
            // "Till-1.KaspiPos.kz" gives "till-1.kaspipos.kz", and a null target fails too.
            assertEquals(raw, raw.lowercase(), KaspiTarget.of(raw)?.host)
        }
        assertTrue(KaspiTarget.of("10.0.0.1")!!.byAddress)
        assertFalse(KaspiTarget.of("pos.kaspipos.kz")!!.byAddress)
    }

    @Test
    fun otherHostsAreNoTargets() {
        // Each refusal sits just past an accepted form. 172.32 and 192.169 fall outside the
        // private ranges, 256 and 4294967296 (2^32) overflow an octet, and 01 has a leading zero.
        // The names are the bare zone, start with an empty label, belong to another zone, start
        // with a hyphen, hold an underscore or have an empty label inside.
        val refused = listOf(
            "8.8.8.8", "172.32.0.1", "192.169.0.1", "10.0.0.256", "10.0.0.01", "10.0.0.4294967296",
            "kaspipos.kz", ".kaspipos.kz", "pos.kaspi.kz", "-pos.kaspipos.kz", "pos_1.kaspipos.kz", "a..kaspipos.kz",
        )
        for (raw in refused) assertNull(raw, KaspiTarget.of(raw))
    }

    @Test
    fun certificatesAreNamedInTheZoneBySanOrFirstCn() {
        val certificates = javaClass.getResourceAsStream("certificates.pem")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificates(it).map { cert -> cert as X509Certificate }
        }
        // A DNS SAN in the zone; a CN in the zone without SAN; a SAN of another zone and the bare zone as CN.
        assertEquals(listOf(true, true, false), certificates.map(::kaspiNamed))
    }

    @Test
    fun entriesAreOrderedByKeyAlone() {
        val comparator = RequestEntryComparator<Any>()
        val entries = mapOf("b" to 1, "a" to 2, "c" to 0).entries.sortedWith(comparator)
        assertEquals(listOf("a", "b", "c"), entries.map { it.key })
        // Entries with the same key and different values compare equal, so the value takes no part
        // in the ordering.
        assertEquals(0, comparator.compare(mapOf("k" to 1).entries.first(), mapOf("k" to 2).entries.first()))
    }

    @Test
    fun intTypeFunctionYieldsTheTypeOfInt() {
        assertEquals(typeOf<Int>(), IntTypeFunction())
    }
}
