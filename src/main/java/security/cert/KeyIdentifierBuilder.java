/*
 * Produces authority and subject key identifiers for X509 certificates. Where an identifier must
 * be derived, it is the output of the caller-supplied digest calculator over the public key's raw
 * bits. createAuthorityKeyIdentifier otherwise reuses the issuer certificate's own identifier and
 * adds that certificate's issuer name and serial number. One calculator instance serves every
 * call, each writing one key, closing the stream and then reading the digest.
 */
package security.cert;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import org.bouncycastle.operator.DigestCalculator;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cert.CertRuntimeException;
import org.bouncycastle.cert.X509CertificateHolder;

public class KeyIdentifierBuilder
{
    private DigestCalculator digestCalculator;

    public KeyIdentifierBuilder(DigestCalculator digestCalculator)
    {
        this.digestCalculator = digestCalculator;
    }

    private byte[] keyIdentifierFromPublicKey(SubjectPublicKeyInfo subjectPublicKey)
    {
        // Only the key bit string's bytes are digested, not the surrounding algorithm identifier.
        byte[] data = subjectPublicKey.getPublicKeyData().getOctets();

        OutputStream digOut = digestCalculator.getOutputStream();

        try
        {
            digOut.write(data);

            digOut.close();
        }
        catch (IOException e)
        {
            // I/O failure surfaces as the unchecked CertRuntimeException, keeping the original
            // exception as cause.
            throw new CertRuntimeException("unable to calculate identifier: " + e.getMessage(), e);
        }

        return digestCalculator.getDigest();
    }

    private byte[] getSubjectKeyIdentifier(X509CertificateHolder cert)
    {
        // Version 3 certificates use their SubjectKeyIdentifier extension when present,
        // otherwise the identifier is computed from the public key.
        if (cert.getVersionNumber() != 3)
        {
            return keyIdentifierFromPublicKey(cert.getSubjectPublicKeyInfo());
        }
        else
        {
            Extension ext = cert.getExtension(Extension.subjectKeyIdentifier);

            if (ext != null)
            {
                return ASN1OctetString.getInstance(ext.getParsedValue()).getOctets();
            }
            else
            {
                return keyIdentifierFromPublicKey(cert.getSubjectPublicKeyInfo());
            }
        }
    }

    public AuthorityKeyIdentifier createAuthorityKeyIdentifier(X509CertificateHolder issuerCert)
    {
        // Takes the issuer certificate's issuer field, not its subject, as a directory name.
        GeneralName genName = new GeneralName(issuerCert.getIssuer());

        // The serial number likewise belongs to the issuer certificate itself.
        return new AuthorityKeyIdentifier(getSubjectKeyIdentifier(issuerCert), new GeneralNames(genName), issuerCert.getSerialNumber());
    }

    public SubjectKeyIdentifier createSubjectKeyIdentifier(SubjectPublicKeyInfo publicKey)
    {
        return new SubjectKeyIdentifier(keyIdentifierFromPublicKey(publicKey));
    }

}
