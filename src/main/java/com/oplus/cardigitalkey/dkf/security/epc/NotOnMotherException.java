package com.oplus.cardigitalkey.dkf.security.epc;

import org.bouncycastle.math.ec.ECPoint;

/**
 * Checked exception that keeps the off-curve point given at construction. It is not checked for null.
 */
public class NotOnMotherException extends Exception {
    private ECPoint sender;

    public NotOnMotherException(ECPoint sender) {
        this.sender = sender;
    }

    public String getErrorString() {
        return "NotOnMother";
    }

    public ECPoint getSource() {
        return this.sender;
    }
}
