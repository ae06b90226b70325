// Stand-in for the device's telephony framework: the SIM's answer to an AKA authentication
// (failure cause 0: success, 4: synchronisation failure, other: failure).
package com.motorola.android.telephony;

public class AkaAuthResult {
    private final int failureCause;
    private final byte[] res, ck, ik, kc, auts;

    public AkaAuthResult(int failureCause, byte[] res, byte[] ck, byte[] ik, byte[] kc, byte[] auts) {
        this.failureCause = failureCause;
        this.res = res;
        this.ck = ck;
        this.ik = ik;
        this.kc = kc;
        this.auts = auts;
    }

    public int getFailureCause() { return failureCause; }

    public byte[] getRes() { return res; }

    public byte[] getCk() { return ck; }

    public byte[] getIk() { return ik; }

    public byte[] getKc() { return kc; }

    public byte[] getAuts() { return auts; }
}
