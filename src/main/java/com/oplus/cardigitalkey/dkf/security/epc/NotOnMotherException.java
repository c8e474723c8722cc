package com.oplus.cardigitalkey.dkf.security.epc;

import mother.MotherSender;

/**
 * Checked exception that keeps the MotherSender given at construction. It is not checked for null.
 */
public class NotOnMotherException extends Exception {
    private MotherSender sender;

    public NotOnMotherException(MotherSender sender) {
        this.sender = sender;
    }

    public String getErrorString() {
        return "NotOnMother";
    }

    public MotherSender getSource() {
        return this.sender;
    }
}
