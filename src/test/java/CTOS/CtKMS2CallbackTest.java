/*
 * Checks how a callback set on the PIN key hears PIN entry on the app's pad: digits, function
 * keys, blind-mode status and cancellation, along with the key tones tied to the PIN sound
 * setting. Each test sets a callback, then queues taps with tapAppsPad before the startVirtualPin
 * call that reads them, and checks both the PIN block and what the callback was told.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertEquals;

import android.binder.aidl.IKMS2Callback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class CtKMS2CallbackTest extends PinTestBase {

    /** An app's callback, keeping what it is told. */
    static class Recorder extends CtKMS2Callback {
        /**
         * Digits arrive as their values, 1 to 4 here, not as characters, while a function key
         * arrives as its key character, 'F', as the first test checks.
         */
        final List<Byte> digits = new ArrayList<>();
        final List<Byte> functionKeys = new ArrayList<>();
        byte blindMode;
        /**
         * Returned by testCancel; the default 0 lets entry go on, while 1 makes startVirtualPin
         * throw GET_PIN_ABORT in testCancelEndsTheEntry.
         */
        int cancel;

        @Override
        public int testCancel() {
            return cancel;
        }

        @Override
        public void onGetDigit(byte digit) {
            digits.add(digit);
        }

        @Override
        public void onGetFunctionKey(byte functionKey) {
            functionKeys.add(functionKey);
        }

        @Override
        public void onGetBlindModeStatus(byte status) {
            blindMode = status;
        }
    }

    @Test
    public void callbackHearsDigitCountsAndFunctionKeysWithATonePerDigit() throws Exception {
        new CtKMS2System().setPINSound(true);
        Recorder recorder = new Recorder();
        key.setCallback(recorder);
        tapAppsPad("12F34A");
        assertPinBlock("1234", TDES_KEY, key.startVirtualPin(appsPad()));
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3, (byte) 4), recorder.digits);
        assertEquals(List.of((byte) 'F'), recorder.functionKeys);
        assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void noToneWithPinSoundOff() throws Exception {
        key.setCallback(new Recorder());
        tapAppsPad("1234A");
        key.startVirtualPin(appsPad());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void testCancelEndsTheEntry() {
        Recorder recorder = new Recorder();
        // A nonzero testCancel ends the entry with no tap queued at all.
        recorder.cancel = 1;
        key.setCallback(recorder);
        assertError(CtKMS2Exception.GET_PIN_ABORT, () -> key.startVirtualPin(appsPad()));
    }

    @Test
    public void blindModeStatusReachesTheApp() throws Exception {
        Recorder recorder = new Recorder();
        // The status goes in through the binder stub from getCallback2 rather than the Recorder
        // method, so this checks that the stub passes it on to the app's override.
        recorder.getCallback2().onGetBlindModeStatus((byte) 1);
        assertEquals(1, recorder.blindMode);
    }

    @Test
    public void binderStubRegistersToo() throws Exception {
        List<Byte> digits = new ArrayList<>();
        // setCallback also takes a bare IKMS2Callback.Stub; its digits are checked only by their
        // count, four for 9999.
        key.setCallback(new IKMS2Callback.Stub() {
            @Override
            public int testCancel() {
                return 0;
            }

            @Override
            public void onGetDigit(byte digit) {
                digits.add(digit);
            }

            @Override
            public void onGetFunctionKey(byte functionKey) {
            }
        });
        tapAppsPad("9999A");
        key.startVirtualPin(appsPad());
        assertEquals(4, digits.size());
    }
}
