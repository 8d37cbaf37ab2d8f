package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Stand-in for the plain identifier supplier of the MSA OAID SDK (com.bun.miitmdid), which no
 * Maven registry serves. A new one holds no identifier: it says the OAID is not supported.
 */
public class IdSupplierImpl implements IdSupplier {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getOAID() {
        return "";
    }
}
