// Stand-in for the device's telephony framework: the listener that the AT command service answers through.
package com.motorola.android.telephony;

import java.util.List;

public abstract class AtCmdCallbackListener {
    public final AtCmdCallbackListener callback = this;

    public abstract void onComplete(int what, int operation, int result);

    public abstract void onRetrieveSimAppIdsComplete(List<String> result);

    public abstract void onOpenSimSessionComplete(String result);

    public abstract void onGsmAuthenticationComplete(GsmAuthResult result);

    public abstract void onAkaAuthenticationComplete(AkaAuthResult result);
}
