package app.carkey.crypto

import android.annotation.SuppressLint
import org.bouncycastle.cert.X509v3CertificateBuilder
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.jce.spec.ECParameterSpec
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.jce.spec.ECPublicKeySpec
import java.io.ByteArrayInputStream
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.asn1.pkcs.Attribute
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo

/**
 * Handles certificate and PKI operations.
 */
class CertificateHelper {

    companion object {
        /**
         *  Convert byte array to X509Certificate
         */
        fun decodeCertificate(certificateBytes: ByteArray): X509Certificate {
            // Throws a CertificateException when the bytes are not a single valid X.509
            // certificate.
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val byteArrayInputStream = ByteArrayInputStream(certificateBytes)
            val certificate = certificateFactory.generateCertificate(byteArrayInputStream) as X509Certificate
            byteArrayInputStream.close()
            return certificate
        }

        /**
         * The device encryption root CA from the cloud's certificate list; null when the bytes are
         * no X.509 certificate.
         */
        fun parseRootCertificate(certificateBytes: ByteArray): X509Certificate? =
            try { decodeCertificate(certificateBytes) } catch (e: java.security.cert.CertificateException) { null }

        /**
         * Derive key using HKDF
         *
         * @param sk   Shared secret (IKM)
         * @param info Context info
         * @return 32-byte derived key
         */
        fun deriveKey(sk: ByteArray, info: ByteArray): ByteArray {
            val hkdf = HKDFBytesGenerator(
                SHA256Digest()
            )
            // No salt
            hkdf.init(HKDFParameters(sk, null, info))
            // The output is always 32 bytes, whatever the length of sk. The salt is null, as the
            // init call shows.
            val key = ByteArray(32)
            hkdf.generateBytes(key, 0, 32)
            return key
        }

        fun encodePrivateKey(privKey : ECPrivateKey) : ByteArray{
            val prefix = ByteUtils.hexToBytes("0000000000000000000000000000000000000000000000000000000000000000")
            val private_bytes = ByteArray(0)
            // BigInteger.toByteArray may add a leading 0x00 sign byte (33 bytes) or drop leading
            // zeros (fewer than 32 bytes). Prepending 32 zero bytes and keeping the last 32 always
            // gives exactly 32 bytes. For example, 33 bytes become 65, and bytes 33 to 64 are
            // kept.
            val  s = prefix + privKey.s.toByteArray()
            return private_bytes + s.copyOfRange(s.size-32, s.size)
        }
        /**
         * Produces 65 bytes: 0x04, then X and Y, each padded or trimmed to 32 bytes in the same
         * way as encodePrivateKey.
         */
        fun encodePublicKey(pubKey : ECPublicKey) : ByteArray{
            val prefix = ByteUtils.hexToBytes("0000000000000000000000000000000000000000000000000000000000000000")
            val publicKeyPrefix = byteArrayOf(0x04)
            val publicKeyX = pubKey.w.affineX.toByteArray()
            val padded_x = prefix + publicKeyX
            val minimal_pad_publicKeyX = padded_x.copyOfRange(padded_x.size-32, padded_x.size)
            var publicKeyBytes = publicKeyPrefix + minimal_pad_publicKeyX

            val publicKeyY = pubKey.w.affineY.toByteArray()
            val padded_y = prefix + publicKeyY
            val minimal_pad_publicKeyY = padded_y.copyOfRange(padded_y.size-32, padded_y.size)
            publicKeyBytes = publicKeyBytes + minimal_pad_publicKeyY
            return publicKeyBytes
        }

        /**
         * Generate CSR for key enrollment
         *
         * @param keyPair      Signing key pair (private key signs the CSR)
         * @param subject      X500Name subject
         * @param digitalKeyId Digital key identifier (prefixed with an OCTET STRING header)
         * @param sessionId    Session identifier (prefixed with an OCTET STRING header)
         * @return CSR bytes (DER encoded)
         */
        fun generateCsr(
            keyPair: KeyPair?,
            subject: X500Name,
            digitalKeyId: ByteArray,
            sessionId: ByteArray
        ): ByteArray {
            val idKey = ByteUtils.toHex(digitalKeyId)
            val sessionIdkey = ByteUtils.toHex(sessionId)
            Logger2.debug(TAG, "generateCSR: keyId:$idKey, sessionId $sessionIdkey")

            // Use PKCS10CertificationRequestBuilder
            val csrBuilder = JcaPKCS10CertificationRequestBuilder(subject, keyPair?.public)

            // Signer algorithm: "SHA256withECDSA"
            val signerName = "SHA256withECDSA"
            val signer = JcaContentSignerBuilder(signerName).build(keyPair?.private)

            // The length byte is fixed at 0x10, so digitalKeyId and sessionId must be exactly 16
            // bytes. Otherwise the OCTET STRING header no longer matches its content.
            val keyIdentifierVector1 = byteArrayOf(
                0x04.toByte(),  // OCTET STRING tag
                0x10.toByte()   // Length: 16 bytes
            ) + digitalKeyId

            val sessionIdIdentifierVector = byteArrayOf(
                0x04.toByte(),  // OCTET STRING tag
                0x10.toByte()   // Length: 16 bytes
            ) + sessionId

            val extensionsGenerator = ASN1EncodableVector()

            // Add extensions as X509Extension
            extensionsGenerator.add(
                Extension(
                    ExtensionOids.getExtensionOid2_2(),
                    /* isCritical = */ true,
                    keyIdentifierVector1
                )
            )
            extensionsGenerator.add(
                Extension(
                    ExtensionOids.getExtensionOid2_3(),
                    /* isCritical = */ true,
                    sessionIdIdentifierVector
                )
            )
            csrBuilder.addAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                DERSequence(extensionsGenerator)
            )


            // Build the CSR - this returns PKCS10CertificationRequest
            val pkcs10Csr = csrBuilder.build(signer)

            // attributes[0] exists because the extensionRequest attribute was added above. This
            // block only logs the extensions and does not change the returned CSR.
            val attributes = pkcs10Csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)
            val myCsrExt = Extensions.getInstance(ASN1Sequence.getInstance(attributes[0].attributeValues[0]))
                // Iterate over all Extensions
                val extensionParseObjlist: Array<ASN1ObjectIdentifier> = myCsrExt.extensionOIDs
                for (extensionParseObj in extensionParseObjlist) {
                    val i_extensionParseObj = myCsrExt.getExtension(extensionParseObj)
                    Logger2.debug(TAG, "ExtensionOID: $extensionParseObj")
                    Logger2.debug(TAG, "Critical: " + i_extensionParseObj.isCritical)
                    Logger2.debug(
                        TAG,
                        "Value: " + ByteUtils.toHex(i_extensionParseObj.extnValue.octets)
                    )
                }
            return pkcs10Csr.encoded
        }

        @SuppressLint("SecureRandomFixDetector")
        fun generateKeyPair2(): KeyPair {
            // Construct an ECDSA KeyPairGenerator specifying:
            //   - Specific algorithm: ECDSA
            //   - Specific provider: Bouncy Castle ("BC")
            Security.addProvider(BouncyCastleProvider())

            val curveName = "prime256v1"

            val ecSpec = ECNamedCurveTable.getParameterSpec(curveName)

            val keyGen = KeyPairGenerator.getInstance("ECDSA", "BC")
            val sec = SecureRandom()
            var randomSeedBytes = ByteArray(20)
            sec.nextBytes(randomSeedBytes);
            // On SecureRandom, setSeed adds to the existing seed rather than replacing it.
            sec.setSeed(randomSeedBytes);
            keyGen.initialize(ecSpec, sec)
            return keyGen.generateKeyPair()
        }
        /**
         * Generate an EC key pair on curve secp256r1 (NIST P-256).
         */
        fun generateSecp256r1KeyPair(): KeyPair {
            // This relies on a provider named "BC" already being registered. Unlike
            // generateKeyPair2, this method does not register one.
            val keyGen = KeyPairGenerator.getInstance("EC", "BC")

            val ecSpec = ECGenParameterSpec("secp256r1") // secp256r1 == NIST P-256

            keyGen.initialize(ecSpec, SecureRandom())

            return keyGen.generateKeyPair()
        }

        /**
         * Extract ECPoint from EC public key
         *
         *
         * This function extracts and returns the ECPoint as a byte array from a given EC public key. In the context of ECC, the ECPoint represents a point on the elliptic curve, consisting of two coordinates, X and Y.
         */
        fun extractEcPoint(publicKey: PublicKey): ByteArray {
            try {
                val encodedPublicKey = publicKey.getEncoded()
                val spiltsize = encodedPublicKey.size
                Logger2.debug(TAG, "encodedPublicKey: size: " + spiltsize + " " + ByteUtils.toHex(encodedPublicKey))
                val subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(encodedPublicKey)
                val ecPoint = subjectPublicKeyInfo.publicKeyData
                val ecPointBytes = ecPoint.octets
                Logger2.debug(TAG, "ecPointBytes: " + ByteUtils.toHex(ecPointBytes))


                // Ensure the ecPointBytes length is correct
                if (ecPointBytes.size != 65) {
                    throw IllegalArgumentException(
                        "Unexpected ECPoint byte array length: " + ecPointBytes.size
                    )
                } else {
                    return ecPointBytes
                }
            } catch (e: Exception) {
                Logger2.error(TAG, "Error parsing public key: " + e.message)
                // Every failure, including a wrong length, returns an empty array rather than
                // throwing, so callers must check the size.
                return ByteArray(0)
            }
        }

        /**
         * Create an X509Certificate from a byte array
         */
        fun parseCertificate(certificateByteArray: ByteArray): X509Certificate {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val byteArrayInputStream = ByteArrayInputStream(certificateByteArray)
            return certificateFactory.generateCertificate(byteArrayInputStream) as X509Certificate
        }


        /**
         * Create an ECPrivateKey from a byte array
         */
        fun decodeEcPrivateKey(privKey: ByteArray): ECPrivateKey{
            val keyFactory = KeyFactory.getInstance("EC")
            // The hex round-trip with radix 16 reads privKey as an unsigned big-endian scalar.
            val keySpec = ECPrivateKeySpec(
                BigInteger(ByteUtils.toHex(privKey), 16),
                getCurveParameters()
            )
            val ecPrivateKey = keyFactory.generatePrivate(keySpec) as ECPrivateKey

            Logger2.error(TAG, "getECPrivateKeyFromByteArray: key decoded")

            return ecPrivateKey

        }

        /**
         * Decode a PKCS#8-encoded ECPrivateKey.
         */
        fun decodePkcs8PrivateKey(privateKeyByteArray: ByteArray): ECPrivateKey{
            val keySpec = PKCS8EncodedKeySpec(privateKeyByteArray)
            val keyFactory = KeyFactory.getInstance("EC")
            val privateKey = keyFactory.generatePrivate(keySpec) as ECPrivateKey
            return privateKey
        }

        /**
         * Get ECPublicKey from ECPoint
         */
        fun buildEcPublicKey(pubKey: ECPoint ): ECPublicKey {
            val keySpec = ECPublicKeySpec(pubKey, getCurveParameters())
            val keyFactory = KeyFactory.getInstance("EC")
            val ecPublicKey = keyFactory.generatePublic(keySpec) as ECPublicKey
            return ecPublicKey
        }

        /**
         * Decode ECPublicKey from an encoded EC point byte array
         */
        fun decodeEcPublicKeyPoint(publicKeyByteArray: ByteArray): ECPublicKey {
            val publicKey: ECPoint = SecP256R1Curve().decodePoint(publicKeyByteArray)
            val ecPublicKey = buildEcPublicKey(publicKey)
            return ecPublicKey
        }

        /**
         * Decode an X.509-encoded ECPublicKey from a byte array
         */
        fun decodeX509EcPublicKey(byteArray: ByteArray): ECPublicKey {
            val keySpec = X509EncodedKeySpec(byteArray)
            val keyFactory = KeyFactory.getInstance("EC")
            val publicKey = keyFactory.generatePublic(keySpec) as ECPublicKey
            return publicKey
        }

        /**
         * Issue a certificate using the issuer's private key
         *
         * Steps:
         * 1. Parse CSR using PKCS10CertificationRequest
         * 2. Log the extensions requested in the CSR
         * 3. Build the certificate with fixed extensions and the CSR's subject and public key
         * 4. Sign with issuer's private key using "SHA256withECDSA"
         *
         * @param caCertificate Issuer's X509Certificate - for issuer name and authority key identifier
         * @param caPrivateKey  Issuer's private key
         * @param csrData       PKCS10CertificationRequest bytes (DER encoded)
         * @return Issued certificate
         */
        fun issueCertificate(
            caCertificate: X509Certificate,
            caPrivateKey: PrivateKey,
            csrData: ByteArray
        ): X509Certificate {

            val dkf_application_attestation = ByteUtils.hexToBytes("30110201010404000000010406AABBCCDDEEFF")
            val id = ASN1ObjectIdentifier("1.3.6.1.4.1.41577.5.3")
            val ff = id.intern()
            // Parse CSR
            val csrBytes = csrData
            val csr = PKCS10CertificationRequest(csrBytes)

            Logger2.debug(TAG,"Instance ca csr = $csr")
            csr.subjectPublicKeyInfo
            val attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)
            // attributes[0] throws when the CSR carries no extensionRequest attribute. The
            // requested extensions are only counted and logged. The issued certificate carries
            // only the extensions added below.
            val myCsrExt = Extensions.getInstance(Attribute.getInstance(attributes[0]).attributeValues[0])
            val oids_Notcriti: Array<ASN1ObjectIdentifier> = myCsrExt.nonCriticalExtensionOIDs
            val oids_critical: Array<ASN1ObjectIdentifier> = myCsrExt.criticalExtensionOIDs
            Logger2.debug(
                TAG, "device oem ca(caCertificate) puk: " + ByteUtils.toHex(caCertificate.publicKey.encoded)
            )
            Logger2.debug(
                TAG,"device oem ECPrivateKey: " + caPrivateKey.algorithm
            )
            Logger2.debug(
                TAG, "csr getEncoded: " + ByteUtils.toHex(csr.encoded)
            )
            Logger2.debug(
                TAG, "getSubjectPublicKeyInfo getEncoded: " + ByteUtils.toHex(csr.subjectPublicKeyInfo.encoded)
            )
            Logger2.debug(TAG, "oids_Notcriti.size: " + oids_Notcriti.size + " oids_critical.size: "+oids_critical.size)
            // Generate serial number
            val fRandomValue = EcdhHelper.randomBytes(8)
            // Signum 1 keeps the serial positive. With 8 random bytes it is at most 64 bits.
            val fSerial = BigInteger(1, fRandomValue) // positive integer
            val startDate = java.util.Date() // today
            val mcalendar = java.util.GregorianCalendar()
            mcalendar.time = startDate
            // Calendar.add clamps invalid dates, so a start date of 29 February ends on 28
            // February two years later.
            mcalendar.add(java.util.Calendar.YEAR, 2)
            val endDate = mcalendar.time// +2 year from now
            // The issuer name is copied from the CA certificate's encoded subject. This keeps it
            // byte-identical, which lets the chain link by name.
            val certBuilder = X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.subjectX500Principal.encoded),
                // Issuer is the device oem ca(caCertificate).
                fSerial,
                startDate,
                endDate,
                csr.subject, // Subject from CSR
                csr.subjectPublicKeyInfo // Public key from CSR
            )


            certBuilder.addExtension(
                Extension(
                    ff,
                    true,
                    dkf_application_attestation
                )
            )
                .addExtension(
                    Extension(
                        Extension.basicConstraints,
                        true,
                        ByteUtils.hexToBytes("30060101FF020100")
                    )
                )
                .addExtension(
                    Extension(
                        Extension.keyUsage,
                        true,
                        ByteUtils.hexToBytes("03020204")
                    )
                )
                .addExtension(
                    Extension.authorityKeyIdentifier,
                    false,
                    JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCertificate)
                )
                .addExtension(
                    Extension.subjectKeyIdentifier,
                    false,
                    JcaX509ExtensionUtils().createSubjectKeyIdentifier(csr.subjectPublicKeyInfo)
                )
            val signer = JcaContentSignerBuilder("SHA256withECDSA").build(caPrivateKey)
            val botCertificate = certBuilder.build(signer)

            Logger2.debug(TAG, "signed certificate: " + ByteUtils.toHex(botCertificate.encoded))
            // The built certificate is re-parsed through CertificateFactory to return a standard
            // java.security X509Certificate.
            val cFact = CertificateFactory.getInstance("X.509")
            val instance_X509 = cFact.generateCertificate(ByteArrayInputStream(botCertificate.encoded)) as X509Certificate
            return instance_X509
        }

        private const val TAG: String = "CertificateHelper"

        // ==================== ECDSA Operations ====================

        /**
         * Sign data using ECDSA NONEwithECDSA via BouncyCastle and return raw r||s format (64 bytes).
         *
         * @param data      Data to sign
         * @param privateKey EC private key
         * @return Raw signature (r||s, 64 bytes for P-256)
         */
        fun signEcdsaRaw(data: ByteArray, privateKey: PrivateKey): ByteArray {
            // NONEwithECDSA signs the input exactly as given, without hashing it, so data should
            // already be a digest. verifyRawSignature hashes with SHA-256 first, so the two match
            // only when data here is the SHA-256 digest of that message.
            val sig = Signature.getInstance("NONEwithECDSA", "BC")
            sig.initSign(privateKey)
            sig.update(data)
            val derSignature = sig.sign()

            val asn1 = ASN1Sequence.getInstance(derSignature)
            val r = (asn1.getObjectAt(0) as ASN1Integer).value
            val s = (asn1.getObjectAt(1) as ASN1Integer).value

            // %064X left-pads each value to 64 hex digits (32 bytes). Because r and s are below
            // the P-256 group order, each fits in 32 bytes. The result is therefore always 64
            // bytes, even when the DER integers are 31 or 33 bytes long.
            val rHex = String.format("%064X", r) // Convert r and s to padded hex strings
            val sHex = String.format("%064X", s)
            val rawSignatureHex = rHex + sHex

            return ByteUtils.hexToBytes(rawSignatureHex)
        }

        /**
         * Verify certificate using the issuer's public key
         *
         * @param caPublicKey       CA Public Key
         * @param targetCertificate Certificate to be verified
         * @return Verification result
         */
        fun verifyCertificate(
            caPublicKey: PublicKey,
            targetCertificate: X509Certificate
        ): Boolean {
            try {

                // verify checks only the signature. Validity dates, key usage and revocation are
                // not checked.
                targetCertificate.verify(caPublicKey)

                return true
            } catch (e: Exception) {
                Logger2.error(TAG, "verify Exception:$e")

                Exception("Certificate Verify Failed", e).printStackTrace()
                return false
            }
        }

        /**
         * Verify certificate using the issuer's certificate
         *
         * @param caCertificate     CA Certificate
         * @param targetCertificate Certificate to be verified
         * @return Verification result
         */
        fun verifyWithCaCertificate(
            caCertificate: X509Certificate,
            targetCertificate: X509Certificate
        ): Boolean {
            val caPublicKey = caCertificate.publicKey
            return verifyCertificate(caPublicKey, targetCertificate)
        }

        /**
         * Verify a raw ECDSA signature (r||s, 64 bytes for P-256)
         *
         * Converts raw r||s to DER format before verification.
         *
         * @param message   Original message
         * @param signature Raw signature (r||s, 64 bytes)
         * @param cert      Certificate containing public key
         * @return Verification result
         */
        fun verifyRawSignature(
            message: ByteArray,
            signature: ByteArray,
            cert: X509Certificate
        ): Boolean {
            // Convert raw concatenated format (r||s) to DER format
            val r_bytes = signature.copyOfRange(0, 32)
            // Kotlin's copyOfRange throws when the signature is shorter than 64 bytes. Any bytes
            // after the 64th are ignored.
            val s_bytes = signature.copyOfRange(32, 64)

            // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more does not
            // make r or s negative. ASN1Integer adds the DER sign byte when one is needed.
            val r = BigInteger(1, r_bytes)
            val s = BigInteger(1, s_bytes)

            // Create DER sequence for ECDSA signature
            val vector = ASN1EncodableVector()
            vector.add(ASN1Integer(r))
            vector.add(ASN1Integer(s))
            val seq = DERSequence(vector)
            val derSignature = seq.encoded

            // Verify with certificate public key
            val ecdsaVerify = Signature.getInstance("SHA256withECDSA", "BC")
            ecdsaVerify.initVerify(cert.publicKey)
            ecdsaVerify.update(message)
            return ecdsaVerify.verify(derSignature)
        }

        /**
         * Convert certificate to PEM format
         *
         * @param cert X509Certificate
         * @return PEM formatted certificate string
         */
        fun certificateToPem(cert: X509Certificate): String {
            val writer = StringWriter()
            val pemWriter = JcaPEMWriter(writer)
            pemWriter.writeObject(cert)
            pemWriter.flush()
            // Closing a StringWriter has no effect, so its contents can still be read after close.
            pemWriter.close()
            return writer.toString()
        }

        /**
         * Create ECParameterSpec for secp256r1
         */
        private fun getCurveParameters(): ECParameterSpec {
            val h : X9ECParameters  = org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName("secp256r1")
            // The curve seed is passed along with the domain parameters.
            return ECParameterSpec(h.curve, h.g, h.n, h.h, h.seed)
        }
    }
}
