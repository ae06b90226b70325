// Stand-in for the device's telephony framework: the SIM's answer to a GSM authentication.
package com.motorola.android.telephony;

public class GsmAuthResult {
    public enum Status { SUCCESS, FAILURE }

    private final Status status;
    private final byte[] sres;
    private final byte[] kc;

    public GsmAuthResult(Status status, byte[] sres, byte[] kc) {
        this.status = status;
        this.sres = sres;
        this.kc = kc;
    }

    public Status getStatus() { return status; }

    public byte[] getSres() { return sres; }

    public byte[] getKc() { return kc; }
}
