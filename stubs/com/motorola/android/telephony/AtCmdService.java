// Stand-in for the phone's AT command service and its SIM card (a device): a USIM with key K that answers
// by the test algorithm of 3GPP TS 34.108 8.1.2, each answer going to the registered listeners at once.
package com.motorola.android.telephony;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtCmdService extends IAtCmdService.Stub {
    private final byte[] k;
    private final List<String> appIds;
    private final List<AtCmdCallbackListener> listeners = new ArrayList<>();
    private byte[] highestSqn;
    private int sessions;

    public AtCmdService(byte[] k, String... appIds) {
        this.k = k;
        this.appIds = Arrays.asList(appIds);
    }

    public IBinder getSimCardService() {
        return sim;
    }

    public void registerCallback(int type, AtCmdCallbackListener callback) {
        listeners.add(callback);
    }

    public void unRegisterCallback(AtCmdCallbackListener callback) {
        listeners.remove(callback);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    private final ISimCardService.Stub sim = new ISimCardService.Stub() {
        public void retrieveSimAppIds() {
            for (AtCmdCallbackListener l : listeners) {
                if (appIds.isEmpty()) l.onComplete(30000, 0, 1);
                else l.onRetrieveSimAppIdsComplete(appIds);
            }
        }

        public void openSimSession(String appId) {
            boolean held = appIds.stream().anyMatch(line -> line.endsWith("=" + appId));
            String session = held ? Integer.toString(++sessions) : null;
            for (AtCmdCallbackListener l : listeners) {
                if (session != null) l.onOpenSimSessionComplete(session);
                else l.onComplete(31000, 0, 1);
            }
        }

        public void gsmAuthentication(byte[] rand) {
            GsmAuthResult result = null;
            if (rand.length == 16) {
                byte[] x = xor(k, rand), sres = new byte[4];
                for (int i = 0; i < 16; i++) sres[i % 4] ^= x[i];
                result = new GsmAuthResult(GsmAuthResult.Status.SUCCESS, sres, kc(rotate(x, 1), rotate(x, 2)));
            }
            for (AtCmdCallbackListener l : listeners) {
                if (result == null) l.onComplete(33000, 0, 1);
                else l.onGsmAuthenticationComplete(result);
            }
        }

        public void akaAuthentication(byte[] rand, byte[] autn) {
            AkaAuthResult result = null;
            if (rand.length == 16 && autn.length == 16) {
                byte[] x = xor(k, rand), ak = Arrays.copyOfRange(x, 3, 9), sqn = xor(autn, ak);
                byte[] mac = xor(x, xor(autn, Arrays.copyOf(ak, 8)));
                if (!Arrays.equals(mac, Arrays.copyOfRange(autn, 8, 16))) {
                    result = new AkaAuthResult(1, null, null, null, null, null);
                } else if (highestSqn != null && Arrays.compareUnsigned(sqn, highestSqn) <= 0) {
                    byte[] auts = Arrays.copyOf(xor(highestSqn, ak), 14);
                    System.arraycopy(xor(x, Arrays.copyOf(highestSqn, 8)), 0, auts, 6, 8);
                    result = new AkaAuthResult(4, null, null, null, null, auts);
                } else {
                    highestSqn = sqn;
                    byte[] ck = rotate(x, 1), ik = rotate(x, 2);
                    result = new AkaAuthResult(0, x, ck, ik, kc(ck, ik), null);
                }
            }
            for (AtCmdCallbackListener l : listeners) {
                if (result == null) l.onComplete(34000, 0, 1);
                else l.onAkaAuthenticationComplete(result);
            }
        }
    };

    private static byte[] rotate(byte[] x, int n) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) r[i] = x[(i + n) % 16];
        return r;
    }

    private static byte[] kc(byte[] ck, byte[] ik) {
        byte[] kc = new byte[8];
        for (int i = 0; i < 8; i++) kc[i] = (byte) (ck[i] ^ ck[i + 8] ^ ik[i] ^ ik[i + 8]);
        return kc;
    }
}
