package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Cipher;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * PIN entry as a terminal runs it: the app's activity on a terminal-sized screen, a PIN key at
 * 1/1, and startVirtualPin on a worker thread while this thread idles the main looper and taps
 * the keys as they appear.
 */
@Config(qualifiers = "w600dp-h1000dp-mdpi")
public abstract class PinTestBase extends KMS2TestBase {
    protected static final byte[] PAN = "4111111111111111".getBytes();

    protected Activity activity;
    protected CtKMS2FixedKey key;
    /** The views tapped in the last entry, in order. */
    protected List<View> tapped = new ArrayList<>();

    @Before
    public void startActivity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtKMS2System system = new CtKMS2System();
        system.setPINSound(false);
        system.setPINPADMoving(false);
        system.setPINScrambling(true);
        loadKey(1, 1, "P0", 'T', TDES_KEY);
        key = new CtKMS2FixedKey(1, 1);
        setUpPin(key);
    }

    protected static void setUpPin(CtKMS2SymmetryKey.Session session) {
        session.setPAN(PAN);
        session.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4);
        session.setPinControl((byte) 0, 10, 0);
    }

    /** An app's own pad: keys "0123456789AF" side by side in 100-pixel squares at y 500. */
    protected CtKMS2VirtualPINPad appsPad() {
        CtKMS2VirtualPINPad pad = new CtKMS2VirtualPINPad(activity);
        CtKMS2VirtualPINPad.VKBD[] keys = { pad.VKBD_0, pad.VKBD_1, pad.VKBD_2, pad.VKBD_3, pad.VKBD_4, pad.VKBD_5,
                pad.VKBD_6, pad.VKBD_7, pad.VKBD_8, pad.VKBD_9, pad.VKBD_10, pad.VKBD_11 };
        for (int i = 0; i < keys.length; i++) {
            keys[i].value = (byte) APPS_KEYS.charAt(i);
            keys[i].x = 100 * i;
            keys[i].y = 500;
            keys[i].width = 100;
            keys[i].height = 100;
        }
        return pad;
    }

    protected static final String APPS_KEYS = "0123456789AF";

    /** Taps keys on the pad of appsPad, ahead of the entry. */
    protected void tapAppsPad(String keys) {
        for (char key : keys.toCharArray()) {
            service.tap(100 * APPS_KEYS.indexOf(key) + 50, 550);
        }
    }

    /** An empty layout as the activity's content, laid out. */
    protected RelativeLayout measuredLayout() {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setId(View.generateViewId());
        activity.setContentView(layout);
        idle();
        return layout;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Enters keys (digits, 'A' Enter, 'R' Clear, 'C' Cancel) on the key views shown as text. */
    protected byte[] enterPin(Callable<byte[]> start, String keys) throws Exception {
        return enterPin(start, keys, label -> find(activity.getWindow().getDecorView(), label));
    }

    /** Enters keys, tapping the middle of the view that locate finds for each, once it is laid out. */
    protected byte[] enterPin(Callable<byte[]> start, String keys, Function<Character, View> locate) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Robolectric's View.setAnimation wants a looper on the thread that builds the pad
        Future<byte[]> result = worker.submit(() -> {
            Looper.prepare();
            try {
                return start.call();
            } finally {
                Looper.myLooper().quit();
            }
        });
        tapped.clear();
        long end = System.currentTimeMillis() + 30000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
            View view = tapped.size() < keys.length() ? locate.apply(keys.charAt(tapped.size())) : null;
            if (view != null && view.getWidth() > 0) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                service.tap(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
                tapped.add(view);
            }
        }
        worker.shutdownNow();
        try {
            return result.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The key view labelled for key. */
    protected static View find(View view, char key) {
        String text = key == 'A' ? "Enter" : key == 'R' ? "Clear" : key == 'C' ? "Cancel" : String.valueOf(key);
        return find(view, found -> found instanceof TextView && text.contentEquals(((TextView) found).getText()));
    }

    /** The first view in the tree under view that matches. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The block deciphers under keyHex to the ISO-0 block of pin and PAN. */
    protected static void assertPinBlock(String pin, String keyHex, byte[] block) throws Exception {
        byte[] clear = crypt(false, keyHex, Cipher.DECRYPT_MODE, null, block);
        byte[] pinField = hex(String.format("%02X%s", pin.length(), pin) + "FFFFFFFFFFFFFF");
        byte[] panField = hex("0000111111111111");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        assertArrayEquals(java.util.Arrays.copyOf(pinField, 8), clear);
    }
}
