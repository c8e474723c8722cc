/*
 * Tests whether an object is an X509 certificate holder named by an attribute certificate's
 * issuer, for use as a Bouncy Castle Selector. The constructor keeps only the issuer's inner
 * value. With a V2Form carrying a base certificate ID, a certificate matches when its serial
 * number equals that ID's serial and its issuer is listed among the ID's issuer names; in every
 * other case its subject must be listed. equals and hashCode use that kept value alone.
 */
package security.cert;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x500.X500Name;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

public class CertificateSelector implements Selector
{
    /**
     * This is either a V2Form or GeneralNames. match casts anything else to
     * GeneralNames, so other types throw ClassCastException.
     */
    final ASN1Encodable target;

    public CertificateSelector(AttCertIssuer target)
    {
        this.target = target.getIssuer();
    }

    /**
     * Scans the names in order and returns true at the first directory-name entry equal to the
     * given name; other kinds of entry are skipped, and no match, including an empty list, gives
     * false.
     */
    private boolean containsIssuerName(X500Name subject, GeneralNames name)
    {
        GeneralName[] names = name.getNames();

        for (int i = 0; i != names.length; i++)
        {
            GeneralName nm = names[i];

            // tag 4: directory name
            if (nm.getTagNo() == 4 && X500Name.getInstance(nm.getName()).equals(subject))
            {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean match(Object obj)
    {
        // Null and any non-holder object fail here without touching the kept issuer.
        if (!(obj instanceof X509CertificateHolder))
        {
            return false;
        }

        X509CertificateHolder x509 = (X509CertificateHolder)obj;

        if (target instanceof V2Form)
        {
        	V2Form iss = (V2Form)target;
            if (iss.getBaseCertificateID() != null)
            {
                return (iss.getBaseCertificateID().getSerial().hasValue(x509.getSerialNumber())
                    && containsIssuerName(x509.getIssuer(), iss.getBaseCertificateID().getIssuer()));
            }
            else
            {
                GeneralNames name = iss.getIssuerName();
                if (containsIssuerName(x509.getSubject(), name))
                {
                    return true;
                }
            }
        }
        else
        {
            GeneralNames name = (GeneralNames)target;
            if (containsIssuerName(x509.getSubject(), name))
            {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public Object clone()
    {
    	// Builds a new selector by wrapping the kept value again with AttCertIssuer.getInstance.
    	return new CertificateSelector(AttCertIssuer.getInstance(target));
    }

    @Override
    public boolean equals(Object o) 
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof CertificateSelector)) 
        {
            return false;
        }

        CertificateSelector other = (CertificateSelector) o;

        return target.equals(other.target);
    }

    @Override
    public int hashCode()
    {
        return target.hashCode();
    }
}
