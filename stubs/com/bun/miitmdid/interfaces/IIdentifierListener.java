package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the identifier callback of the MSA OAID SDK (com.bun.miitmdid), which no Maven
 * registry serves.
 */
public interface IIdentifierListener {

    /**
     * Delivers the identifiers the device supplies.
     */
    void onSupport(IdSupplier idSupplier);
}
