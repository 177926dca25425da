package com.evraren.internal.util;

/**
 * A SIM operator code split into its mobile country code and mobile network code.
 */
public class OperatorData {
    public final String mcc;
    public final String mnc;

    public OperatorData(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
