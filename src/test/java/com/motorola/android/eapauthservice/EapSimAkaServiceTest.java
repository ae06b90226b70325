/*
 * Runs EapSimAkaService under Robolectric against the AtCmdService from the telephony stubs, which
 * plays the SIM. start() builds that AtCmdService with key K and the given app id lines, makes it
 * the binder handed back for the AT command bind intent, and creates the service. ask() then sends
 * one auth request through onStartCommand and reads the reply file the service writes. start()
 * must run before ask(), since both use the shared atCmd and controller fields.
 */
package com.motorola.android.eapauthservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import com.motorola.android.telephony.AtCmdService;
import com.motorola.android.telephony.ISimCardService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EapSimAkaServiceTest.UsimSessionResources.class)
public class EapSimAkaServiceTest {
    /**
     * The simulated SIM's 16-byte key. RAND and AUTN are 16 bytes each (32 hex digits), the only
     * length the AtCmdService used here will authenticate.
     */
    static final byte[] K = EapSimAkaService.HexString2Bytes("465B5CE8B199B49FAA5F0A2EE238A6BC");
    static final String RAND = "23553CBE9637A89D218AE64DAE47BF35";
    static final String AUTN = "5627AE1C02AA8000650E6056278F9C02";
    /**
     * Fixed host file that holds each reply: a decimal length line, then the reply text.
     */
    static final Path RESPONSE = Path.of("/tmp/wifi_sim_res");

    @Implements(Resources.class)
    public static class UsimSessionResources extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == 17891439 || reflector(GetBoolean.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface GetBoolean {
            @Direct
            boolean getBoolean(int id);
        }
    }

    AtCmdService atCmd;
    ServiceController<EapSimAkaService> controller;

    ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    EapSimAkaService start(String... appIds) {
        atCmd = new AtCmdService(K, appIds);
        Intent bind = new Intent("com.motorola.android.telephony.IAtCmdService").setPackage("com.motorola.android.telephony");
        // Robolectric answers any bindService for an intent equal to bind with this component and
        // binder, so the service connects to atCmd.
        host().setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(bind.getPackage(), "AtCmdService"), atCmd);
        // create() runs only onCreate, yet the tests assert on usimAppId and usimSessionId right
        // after it. They therefore expect the lookup and the session opening to finish inside
        // onCreate.
        controller = Robolectric.buildService(EapSimAkaService.class).create();
        return controller.get();
    }

    String ask(String action, String rand, String autn) throws Exception {
        // Deleted first, so a reply left by an earlier call cannot pass for this one's.
        Files.deleteIfExists(RESPONSE);
        controller.withIntent(new Intent().putExtra("com.motorola.android.net.wifi.EAP_SIM_ACTION", action)
                .putExtra("eapAuthRand", rand).putExtra("eapAuthAutn", autn)).startCommand(0, 1);
        // Read as soon as startCommand returns, so the reply must already be written by then.
        return Files.readString(RESPONSE);
    }

    @Test
    public void hexHelpersRoundTrip() {
        byte[] bytes = {0x0A, (byte) 0xF0, 0x00};
        assertEquals("0AF000", EapSimAkaService.Bytes2HexString(bytes));
        assertArrayEquals(bytes, EapSimAkaService.HexString2Bytes("0aF000"));
    }

    @Test
    public void startOpensSessionOnUsimOrFallsBackToDefaultAid() {
        // Expects the AID after "AID=" on the APPTYPE_USIM line rather than the SIM one. The
        // session id is "1" because the AtCmdService counts opened sessions from 1.
        EapSimAkaService service = start("APPTYPE_SIM AID=A0000000090001", "APPTYPE_USIM AID=A0000000871002FF");
        assertEquals("A0000000871002FF", service.usimAppId);
        assertEquals("1", service.usimSessionId);

        // With no app ids, the AtCmdService answers with onComplete instead of a list. The test
        // expects the default AID and, since no line ends in it, no session.
        service = start();
        assertEquals("A0000000871002", service.usimAppId);
        assertNull(service.usimSessionId);
    }

    @Test
    public void eapSimAnswersSresAndKcOrFail() throws Exception {
        start();
        // 33 = "SRES " (5) + 8 hex digits + " KC " (4) + 16 hex digits.
        assertEquals("33\nSRES 850A89BE KC 57B95EBAD48E6535", ask("EAP_SIM_AUTH_REQUEST", RAND, null));
        // A 2-byte RAND gets onComplete rather than a result, so the reply is "FAIL", whose length
        // is 4.
        assertEquals("4\nFAIL", ask("EAP_SIM_AUTH_REQUEST", "2355", null));
    }

    @Test
    public void eapAkaAnswersKeysThenAutsOnReplayAndFailOnBadMac() throws Exception {
        start();
        // 128 = RES (4 + 32) + CK (4 + 32) + IK (4 + 32) + KC (4 + 16).
        assertEquals("128\nRES 650E605627AE1C028BD5EC634C7F1989 CK 0E605627AE1C028BD5EC634C7F198965"
                + " IK 605627AE1C028BD5EC634C7F1989650E KC 57B95EBAD48E6535", ask("EAP_AKA_AUTH_REQUEST", RAND, AUTN));
        // The same AUTN again carries a sequence number no higher than the one already accepted,
        // so the SIM sends AUTS instead: 5 + 28 = 33.
        assertEquals("33\nAUTS 5627AE1C02AA650E6056278F1C02", ask("EAP_AKA_AUTH_REQUEST", RAND, AUTN));
        // Changing AUTN's last byte alters the MAC it carries but not the one the SIM computes, so
        // the SIM rejects the request.
        assertEquals("4\nFAIL", ask("EAP_AKA_AUTH_REQUEST", RAND, AUTN.replace("9C02", "9C03")));
    }

    @Test
    public void disconnectDropsServicesSoRequestsFail() throws Exception {
        start("APPTYPE_USIM AID=A0000000871002");
        // Drops the first bound connection, as if the AT command service had died.
        host().getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals("4\nFAIL", ask("EAP_SIM_AUTH_REQUEST", RAND, null));
    }

    @Test
    public void stopUnregistersAndUnbinds() throws Exception {
        start();
        controller.destroy();
        // Expects onDestroy to unbind the one connection made in start().
        assertEquals(1, host().getUnboundServiceConnections().size());
        Files.deleteIfExists(RESPONSE);
        ((ISimCardService) atCmd.getSimCardService()).gsmAuthentication(EapSimAkaService.HexString2Bytes(RAND));
        assertFalse(Files.exists(RESPONSE));
    }
}
