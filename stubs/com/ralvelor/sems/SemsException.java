/* Stand-in for the vendor SEMS SDK (com.ralvelor.sems): failure to start a script. */
package com.ralvelor.sems;

public class SemsException extends Exception {
    public SemsException(String message) {
        super(message);
    }
}
