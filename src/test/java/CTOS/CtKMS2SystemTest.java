/*
 * Checks CtKMS2System: the library version, how a service error reaches the app, key management,
 * the older service generation, a missing service, the PIN settings kept in config.txt, and
 * chunked logging. assertError, which the other test classes use too, runs a call and passes only
 * when it throws CtKMS2Exception with the given code.
 */
package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.FileInputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.KMS2Service;

public class CtKMS2SystemTest extends KMS2TestBase {

    @Test
    public void libVersionIsTheServiceText() throws Exception {
        assertEquals(KMS2Service.VERSION, new CtKMS2System().getKMS2LibVersion());
    }

    @Test
    public void serviceErrorCarriesCodeAndDescription() throws Exception {
        try {
            new CtKMS2System().checkKey(3, 4);
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
            // The message names the key set and index of the failing call.
            assertEquals("key 3/4 does not exist", e.getMessage());
        }
    }

    @Test
    public void managesKeys() throws Exception {
        CtKMS2System system = new CtKMS2System();
        system.init();
        loadKey(1, 1, "D0", 'T', TDES_KEY);
        loadKey(1, 2, "D0", 'A', AES_KEY);
        system.checkAllKey();
        // getAllKeyResult gives 10 entries after checkAllKey, with only two keys loaded here.
        assertEquals(10, system.getAllKeyResult().length);
        system.checkKey(1, 1);

        system.swapKey(1, 1, 1, 2);
        // the AES key, whose check value is the longer one, now stands at 1/1
        assertEquals(5, new CtKMS2Key(1, 1).getCV(8).length);

        // deleteKey removes 1/2 alone, so 1/1 stays until deleteAllKey removes it as well.
        system.deleteKey(1, 2);
        assertError(CtKMS2Exception.KEY_NOT_EXIST, () -> system.checkKey(1, 2));
        system.deleteAllKey();
        assertError(CtKMS2Exception.KEY_NOT_EXIST, () -> system.checkKey(1, 1));
    }

    @Test
    public void olderServiceGenerationUsesTheNamedCalls() {
        // Below 2, init goes through the older named calls, and this is expected to fail with
        // NOT_SUPPORTED; KMS2TestBase sets the value back to 2 after each test.
        DeviceInfo.serviceVersion = 1;
        assertError(CtKMS2Exception.NOT_SUPPORTED, () -> new CtKMS2System().init());
    }

    @Test
    public void noServiceIsGetApiFail() {
        // With no binder registered, getKmsApi returns null and init fails with GETIKMS2API_FAIL
        // before any command is sent.
        ShadowServiceManager.setServiceAvailability("android.binder.kms2", false);
        assertError(CtKMS2Exception.GETIKMS2API_FAIL, () -> new CtKMS2System().init());
    }

    @Test
    public void pinSettingsAreKeptInConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtKMS2System system = new CtKMS2System();
        system.setPINSound(false);
        system.setPINPADMoving(true);
        system.setPINScrambling(false);

        StringBuilder text = new StringBuilder();
        // The setters write config.txt where the activity's openFileInput reads it back.
        try (FileInputStream in = activity.openFileInput("config.txt")) {
            text.append(new String(in.readAllBytes()));
        }
        // Values are kept as quoted strings, and the static getters return them as the strings
        // "false" and "true".
        assertTrue(text.toString(), text.toString().contains("\"PINSound\":\"false\""));
        assertTrue(text.toString().contains("\"PINPADMoving\":\"true\""));
        assertEquals("false", CtKMS2System.getPINSound());
        assertEquals("true", CtKMS2System.getPINPADMoving());
        assertEquals("false", CtKMS2System.getPINScrambling());
    }

    @Test
    public void longLogTextGoesOutInChunks() {
        ShadowLog.clear();
        StringBuilder text = new StringBuilder();
        // 9000 characters in 4000-character chunks make 3 entries of 4000, 4000 and 1000, each
        // prefixed [index/last], from [0/2] to [2/2].
        for (int i = 0; i < 9000; i++) {
            text.append((char) ('a' + i % 26));
        }
        CtKMS2Log.logDebug("chunks", text.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("chunks");
        assertEquals(3, logs.size());
        assertEquals("[0/2] " + text.substring(0, 4000), logs.get(0).msg);
        assertEquals("[2/2] " + text.substring(8000), logs.get(2).msg);
    }

    /**
     * This lets a lambda throw the checked CtKMS2Exception, which a Runnable cannot.
     */
    interface Call {
        void run() throws CtKMS2Exception;
    }

    /**
     * Fails both when the call returns normally and when the code differs; any exception other
     * than CtKMS2Exception passes straight out of the test.
     */
    static void assertError(int code, Call call) {
        try {
            call.run();
            fail("no CtKMS2Exception");
        } catch (CtKMS2Exception e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
