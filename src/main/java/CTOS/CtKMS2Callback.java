/*
 * Bridges the binder callback interfaces to overridable methods. getCallback or getCallback2
 * builds a stub whose methods forward through private dispatchers to testCancel, onGetDigit,
 * onGetFunctionKey and, in the second stub only, onGetBlindModeStatus. The base methods do
 * nothing, and testCancel returns 0. When the PIN sound setting equals the exact string "true",
 * each digit also plays a 500 ms DTMF tone, and the generator is released on the main looper
 * afterwards. Both stub fields are static, so every instance shares the stub that was created
 * last.
 */
package CTOS;

import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.IKMS2Callback2;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class CtKMS2Callback {
    private static ToneGenerator toneGenerator;
    private static IKMS2Callback.Stub callbackStub;
    private static IKMS2Callback2.Stub callbackStub2;

    public int testCancel() {
        return 0;
    }

    public void onGetDigit(final byte digit) {
    }

    public void onGetFunctionKey(final byte functionKey) {
    }

    public void onGetBlindModeStatus(final byte status){
    }

    private final int invokeTestCancel() {
        return testCancel();
    }

    private void dispatchDigit(final byte digit) {
        onGetDigit(digit);
    }

    private final void dispatchFunctionKey(final byte functionKey) {
        onGetFunctionKey(functionKey);
    }

    private final void dispatchBlindModeStatus(final byte status){
        onGetBlindModeStatus(status);
    }

    public IKMS2Callback.Stub getCallback() {
        // Each call builds a new stub and overwrites the static field.
        callbackStub = new IKMS2Callback.Stub(){
            @Override
            public int testCancel() {
                return invokeTestCancel();
            }

            @Override
            public void onGetDigit(byte digit) {
                dispatchDigit(digit);

                if (CtKMS2System.getPINSound().equals("true")) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 500);
                    // released once the 500 ms tone has played
                    new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 500);
                }
            }

            @Override
            public void onGetFunctionKey(byte functionKey) {
                dispatchFunctionKey(functionKey);
            }

        };
        return callbackStub;
    }

    public IKMS2Callback2.Stub getCallback2() {
        callbackStub2 = new IKMS2Callback2.Stub(){
            @Override
            public int testCancel() {
                return invokeTestCancel();
            }

            @Override
            public void onGetDigit(byte digit) {
                dispatchDigit(digit);

                if (CtKMS2System.getPINSound().equals("true")) {
                    // A local generator, unlike the first stub, so each digit keeps its own.
                    ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    generator.startTone(ToneGenerator.TONE_DTMF_D, 500);
                    new Handler(Looper.getMainLooper()).postDelayed(generator::release, 500);
                }
            }

            @Override
            public void onGetFunctionKey(byte functionKey) {
                dispatchFunctionKey(functionKey);
            }

            @Override
            public void onGetBlindModeStatus(byte status){
                dispatchBlindModeStatus(status);
            }

        };
        return callbackStub2;
    }
}
