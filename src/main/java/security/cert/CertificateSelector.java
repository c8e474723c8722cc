package security.cert;

import x509.GeneralName;
import x509.GeneralNames;
import x509.IssuerSerialForm;
import x509.TargetHolder;
import x500.X500Name;

import org.bouncycastle.asn1.f_2;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

public class CertificateSelector implements Selector
{
    /**
     * This is either an IssuerSerialForm or GeneralNames. match casts anything else to
     * GeneralNames, so other types throw ClassCastException.
     */
    final f_2 target;

    public CertificateSelector(TargetHolder target)
    {
        this.target = target.getTarget();
    }

    /**
     * Only directory names are compared. Other name forms never match, and an empty list returns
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
        if (!(obj instanceof X509CertificateHolder))
        {
            return false;
        }

        X509CertificateHolder x509 = (X509CertificateHolder)obj;

        if (target instanceof IssuerSerialForm)
        {
        	IssuerSerialForm iss = (IssuerSerialForm)target;
            if (iss.getIssuerSerial() != null)
            {
                // With an issuer serial, both the serial number and the certificate's issuer must
                // match. The subject is not checked.
                return (iss.getIssuerSerial().getSerial().matchesSerial(x509.getSerialNumber())
                    && containsIssuerName(x509.getIssuer(), iss.getIssuerSerial().getIssuer()));
            }
            else
            {
                // Without an issuer serial, the certificate's subject is checked against the names
                // instead of its issuer.
                GeneralNames name = iss.getNames();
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
    	return new CertificateSelector(TargetHolder.copyOf(target));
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

        // Equality and hashCode both depend only on the target, which keeps them consistent.
        return target.equals(other.target);
    }

    @Override
    public int hashCode()
    {
        return target.hashCode();
    }
}
