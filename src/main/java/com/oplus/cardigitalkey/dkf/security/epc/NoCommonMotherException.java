/*
 * Checked exception whose error string is the fixed text NoCommonMother.
 */
package com.oplus.cardigitalkey.dkf.security.epc;

public class NoCommonMotherException extends Exception {
    public String getErrorString() {
        return "NoCommonMother";
    }
}
