/*
 * Relays Wi-Fi EAP-SIM and EAP-AKA authentication requests to the SIM card through a bound
 * telephony AT command service. onCreate binds that service; once it connects, the SIM card
 * service is fetched, the callback listener is registered, and the USIM application IDs may be
 * retrieved so a SIM session can be opened. onStartCommand turns hex RAND/AUTN extras into bytes
 * and starts authentication. The result arrives later in the listener, is formatted as hex text
 * and is written to a file for the waiting reader. A missing SIM service or a remote failure
 * writes FAIL instead.
 */
package com.motorola.android.eapauthservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.android.telephony.AkaAuthResult;
import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.android.telephony.GsmAuthResult;
import com.motorola.android.telephony.IAtCmdService;
import com.motorola.android.telephony.ISimCardService;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class EapSimAkaService extends Service {

    /**
     * Set only in onServiceConnected; null before binding completes and after disconnect or
     * destroy.
     */
    private IAtCmdService mAtcmdService = null;
    private ISimCardService mSimService = null;
    /**
     * Taken from the last USIM entry of the app ID list, or set to the default literal when none
     * was found.
     */
    public String usimAppId;
    public String usimSessionId;

    /**
     * Every asynchronous SIM result lands here, after onServiceConnected has registered the
     * listener.
     */
    private AtCmdCallbackListener mAtCallback = new AtCmdCallbackListener() {
        public void onComplete(int what, int operation, int result) {
            // Only the two authentication failure codes write FAIL, so the reader waiting on the
            // response file still gets an answer. A failed app ID retrieval still opens a session
            // with the default ID.
            switch(what) {
                case 31000:
                    Log.e("EapSimAkaService", "Open SIM session failed");
                    break;
                case 32000:
                    Log.e("EapSimAkaService", "Close SIM session failed");
                    break;
                case 30000:
                    Log.e("EapSimAkaService", "Retrieve SIM APP IDs failed");
                    try {
                        if (mSimService != null) {
                            if (usimAppId == null) {
                                usimAppId = "A0000000871002";
                            }
                            mSimService.openSimSession(usimAppId);
                        }
                    } catch (RemoteException e) { }
                    break;
                case 33000:
                    sendEapSimResponse("FAIL");
                    Log.e("EapSimAkaService", "Wi-Fi EAP SIM authentication failed");
                    break;
                case 34000:
                    sendEapSimResponse("FAIL");
                    Log.e("EapSimAkaService", "Wi-Fi EAP AKA authentication failed");
                    break;
                default:
                    break;
            }
        }

        public void onRetrieveSimAppIdsComplete(List<String> result) {

            // The part after the last '=' is kept, so an entry such as "APPTYPE_USIM,AID=ABCD"
            // yields "ABCD"; with several USIM entries, the last one wins.
            for (int i=0; i<result.size(); i++) {
                if (result.get(i).contains("APPTYPE_USIM")) {
                    int index = result.get(i).lastIndexOf('=');
                    usimAppId = result.get(i).substring(index + 1);
                }
            }
            try {
                if (mSimService != null) {
                    if (usimAppId == null) {
                        usimAppId = "A0000000871002";
                    }
                    mSimService.openSimSession(usimAppId);
                }
            } catch (RemoteException e) { }
        }

        public void onOpenSimSessionComplete(String result) {
            usimSessionId = result;
        }

        public void onGsmAuthenticationComplete(GsmAuthResult result) {
            String simRsp = "FAIL";

            // Example: an SRES of {0x01, 0xAB} produces "SRES 01AB KC " followed by the hex of Kc.
            if (result.getStatus() == GsmAuthResult.Status.SUCCESS) {
                String sres = Bytes2HexString(result.getSres());
                String kc = Bytes2HexString(result.getKc());
                simRsp = "SRES " + sres + " KC " + kc;
            }
            sendEapSimResponse(simRsp);
        }

        public void onAkaAuthenticationComplete(AkaAuthResult result) {
            String simRsp = "FAIL";

            // Cause 0 reports the full key set, and cause 4 reports only AUTS for
            // resynchronisation. Any other cause leaves FAIL.
            switch (result.getFailureCause()) {
            case 0:
                String res = Bytes2HexString(result.getRes());
                String ck = Bytes2HexString(result.getCk());
                String ik = Bytes2HexString(result.getIk());
                String kc = Bytes2HexString(result.getKc());

                simRsp = "RES " + res + " CK " + ck + " IK " + ik + " KC "+ kc;
                break;
            case 4:
                simRsp = "AUTS " + Bytes2HexString(result.getAuts());
                break;
            default:
                break;
            }
            sendEapSimResponse(simRsp);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mAtcmdService = IAtCmdService.Stub.asInterface(service);
            if (mAtcmdService != null) {
                try {
                    // The SIM service is obtained through the AT service binder. Without it no
                    // callback is registered, so no results can arrive.
                    mSimService = ISimCardService.Stub.asInterface(mAtcmdService.getSimCardService());
                    if (mSimService != null) {
                        mAtcmdService.registerCallback(0, mAtCallback.callback);

                        // When this resource flag is false, no session is opened and usimAppId
                        // stays null.
                        boolean is_ccho_needed = getResources().getBoolean(17891439);
                        if (is_ccho_needed) {
                          mSimService.retrieveSimAppIds();
                        }
                    }
                } catch (RemoteException e) {
                    Log.e("EapSimAkaService", "Could not get SimCardService");
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e("EapSimAkaService", "Disconnected from AtCmd service\n");
            mAtcmdService = null;
            mSimService = null;
        }
    };

    public void onCreate() {
        // Binding is asynchronous, so a request that arrives before onServiceConnected finds
        // mSimService null and gets FAIL.
        if (!bindService(new Intent("com.motorola.android.telephony.IAtCmdService").setPackage("com.motorola.android.telephony"), mConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("EapSimAkaService", "Could not find AtCmdService to bind to\n");
        }
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {

        if (mAtcmdService != null) {
            try {
                // The callback is unregistered first, while the binder is still held, and only
                // then is the service unbound.
                mAtcmdService.unRegisterCallback(mAtCallback.callback);
            } catch (RemoteException e) { }
        }

        if (mConnection != null) {
            unbindService(mConnection);
        }

        mAtcmdService = null;
        mSimService = null;
    }

    public static String Bytes2HexString(byte[] b) {
        String ret = "";

        // Masking with 0xFF stops sign extension: a byte of -1 would otherwise print as
        // "ffffffff". Example: {0x0A, 0xFF} gives "0AFF".
        for (int i = 0; i < b.length; i++) {
          String hex = Integer.toHexString(b[i] & 0xFF);
          if (hex.length() == 1)
              hex = '0' + hex;
          ret += hex.toUpperCase();
        }
        return ret;
    }

    public static byte uniteBytes(byte src0, byte src1)
    {
      // Each argument is an ASCII hex character parsed by Byte.decode, so a non-hex character
      // throws NumberFormatException. Example: '3' and 'F' give 0x30 ^ 0x0F = 0x3F.
      byte b0 = Byte.decode("0x" + new String(new byte[]{src0}));
      b0 = (byte)(b0 << 4);
      byte b1 = Byte.decode("0x" + new String(new byte[]{src1}));
      return (byte)(b0 ^ b1);
    }

    public static byte[] HexString2Bytes(String src)
    {
      // Integer division drops a trailing odd character, so "3F0" gives {0x3F}.
      int len = src.length() / 2;
      byte[] ret = new byte[len];
      byte[] tmp = src.getBytes();

      for(int i=0; i<len; i++)
      {
        ret[i] = uniteBytes(tmp[i*2], tmp[i*2+1]);
      }
      return ret;
    }

    public void sendEapSimResponse(String simRsp) {
        FileOutputStream fos = null;

        try {
            // The file is truncated on open and holds the decimal payload length, a newline and
            // then the payload. Example: "FAIL" is written as "4\nFAIL".
            fos = new FileOutputStream("/tmp/wifi_sim_res");
            fos.write(Integer.toString(simRsp.length()).getBytes());
            fos.write("\n".getBytes());
            fos.write(simRsp.getBytes());
        } catch (FileNotFoundException e) {
            Log.v("EapSimAkaService", "FileNotFoundException " + e);
        } catch (IOException e) {
            Log.v("EapSimAkaService", "IOException " + e);
        }

        // Closing sits outside the write block so the stream is released after either exception.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.v("EapSimAkaService", "IOException " + e);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String eapAction = intent.getStringExtra("com.motorola.android.net.wifi.EAP_SIM_ACTION");
            if (eapAction != null) {
                // Actions other than the two recognised ones are ignored, and no response is
                // written for them.
                if (eapAction.equals("EAP_SIM_AUTH_REQUEST")) {
                    String rand = intent.getStringExtra("eapAuthRand");
                    try {
                        if (mSimService != null) {
                            // On success nothing is written here; the response comes later through
                            // onGsmAuthenticationComplete.
                            mSimService.gsmAuthentication(HexString2Bytes(rand));
                        }
                        else {
                            sendEapSimResponse("FAIL");
                        }
                    } catch (RemoteException e) { sendEapSimResponse("FAIL"); }
                }
                else if (eapAction.equals("EAP_AKA_AUTH_REQUEST")) {
                    String rand = intent.getStringExtra("eapAuthRand");
                    String autn = intent.getStringExtra("eapAuthAutn");

                    try {
                        if (mSimService != null) {
                            // Both RAND and AUTN are decoded from hex, and the answer arrives
                            // through onAkaAuthenticationComplete.
                            mSimService.akaAuthentication(HexString2Bytes(rand), HexString2Bytes(autn));
                        }
                        else {
                            sendEapSimResponse("FAIL");
                        }
                    } catch (RemoteException e) { sendEapSimResponse("FAIL"); }
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check at the top skips.
        return START_STICKY;
    }
}
