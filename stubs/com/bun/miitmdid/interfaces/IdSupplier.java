package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the identifier supplier of the MSA OAID SDK (com.bun.miitmdid), which no Maven
 * registry serves.
 */
public interface IdSupplier {

    /**
     * Whether the device offers an OAID at all.
     */
    boolean isSupported();

    /**
     * The OAID, or "" when there is none.
     */
    String getOAID();
}
