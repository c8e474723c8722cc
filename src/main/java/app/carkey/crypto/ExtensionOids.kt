package app.carkey.crypto

import org.bouncycastle.asn1.ASN1ObjectIdentifier

/**
 * OIDs of the critical CSR extensions under the 1.3.6.1.4.1.41577 arc: 2.2 carries the digital
 * key identifier and 2.3 the session identifier.
 */
object ExtensionOids {
    private const val ARC = "1.3.6.1.4.1.41577"

    fun getExtensionOid2_2(): ASN1ObjectIdentifier = ASN1ObjectIdentifier("$ARC.2.2")

    fun getExtensionOid2_3(): ASN1ObjectIdentifier = ASN1ObjectIdentifier("$ARC.2.3")
}
