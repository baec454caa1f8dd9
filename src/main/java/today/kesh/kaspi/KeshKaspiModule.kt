package today.kesh.kaspi

import java.security.cert.CertificateParsingException

private const val ZONE = ".kaspipos.kz"

// Whether the certificate names a host under the Kaspi POS zone, by a DNS subject
// alternative name or by its common name.
@Throws(CertificateParsingException::class)
fun kaspiNamed(certificate: java.security.cert.X509Certificate): Boolean {
    val named = buildList {
        // This is null when there is no SAN extension; entries of type 2 are DNS names.
        certificate.subjectAlternativeNames?.forEach { name ->
            name
                .takeIf { it.size >= 2 && it[0] == 2 }
                ?.let { add(it[1].toString().lowercase()) }
        }
        // Only the first CN in the RFC 2253 form of the name is checked.
        Regex("CN=([^,]+)")
            .find(certificate.subjectX500Principal.name)
            ?.groupValues
            ?.get(1)
            ?.lowercase()
            ?.let(::add)
    }

    return named.any {
        it.endsWith(ZONE) && it.length > ZONE.length
    }
}
