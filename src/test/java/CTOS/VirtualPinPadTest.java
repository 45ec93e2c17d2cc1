/*
 * Tests PIN entry on each terminal model's pad, with the model chosen by setting
 * DeviceInfo.deviceName. The pads covered are the one startVirtualPin lays out in the app's
 * layout, the one it builds by itself, the app's own VKBD pad, and the terminal's own pad or
 * keyboard. Most entries run through enterPin, which taps the key views as they appear on screen.
 * The PIN block is checked with assertPinBlock. The tapped list then leads back to the pad's
 * table, which is checked for scrambling, key order and placement.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import javax.crypto.Cipher;

import org.junit.Test;

public class VirtualPinPadTest extends PinTestBase {

    /** The labels of the pad's table, row by row. */
    private String tableLabels() {
        // Each tapped key view sits in a table row inside the TableLayout, hence the two getParent
        // calls. At least one key must have been tapped.
        TableLayout table = (TableLayout) tapped.get(0).getParent().getParent();
        StringBuilder labels = new StringBuilder();
        for (int row = 0; row < table.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) table.getChildAt(row);
            for (int i = 0; i < keys.getChildCount(); i++) {
                labels.append(((TextView) keys.getChildAt(i)).getText()).append(' ');
            }
        }
        // The labels are joined with single spaces, for example "1 2 3 4 5 6 7 8 9 Cancel 0 Enter"
        // for an unscrambled pad.
        return labels.toString().trim();
    }

    @Test
    public void saturnPadScramblesTheDigits() throws Exception {
        DeviceInfo.deviceName = "Saturn";
        RelativeLayout layout = measuredLayout();
        byte[] block = enterPin(() -> key.startVirtualPin(activity, layout), "1234A");
        assertPinBlock("1234", TDES_KEY, block);
        // Scrambling is on from PinTestBase, so the digits must not be in their plain order.
        assertNotEquals("1 2 3 4 5 6 7 8 9 Cancel 0 Enter", tableLabels());
        RelativeLayout.LayoutParams table = (RelativeLayout.LayoutParams) ((View) tapped.get(0).getParent().getParent()).getLayoutParams();
        // Moving is off from PinTestBase, so the pad's table starts at the left edge.
        assertEquals(0, table.leftMargin);
    }

    @Test
    public void ki1PadByLayoutIdMovesWithoutScrambling() throws Exception {
        DeviceInfo.deviceName = "KI1";
        // Scrambling is turned off and moving on, the reverse of the base setup. The labels must
        // therefore keep their plain order while the table is offset.
        new CtKMS2System().setPINScrambling(false);
        new CtKMS2System().setPINPADMoving(true);
        loadKey(2, 1, "B0", 'T', TDES_KEY);
        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(2, 1);
        setUpPin(dukpt);
        // This overload takes the layout's id rather than the layout itself, so measuredLayout
        // must have given the layout an id.
        int id = measuredLayout().getId();
        byte[] block = enterPin(() -> dukpt.startVirtualPin(activity, id), "9051A");
        assertPinBlock("9051", TDES_KEY, block);
        // DUKPT PIN entry also gives a ten-byte KSN.
        assertEquals(10, dukpt.getKSN().length);
        assertEquals("1 2 3 4 5 6 7 8 9 Cancel 0 Enter", tableLabels());
        RelativeLayout.LayoutParams table = (RelativeLayout.LayoutParams) ((View) tapped.get(0).getParent().getParent()).getLayoutParams();
        // Moving puts the table away from the top-left corner, so both of its margins must be
        // positive.
        assertTrue(table.leftMargin > 0 && table.topMargin > 0);
    }

    @Test
    public void saturnPadInTheAppsLayoutWithMkSk() throws Exception {
        DeviceInfo.deviceName = "Saturn";
        loadKey(3, 1, "K0", 'T', TDES_KEY);
        CtKMS2MKSK mksk = new CtKMS2MKSK(3, 1);
        setUpPin(mksk);
        // The clear session key, used to check the PIN block; setSK gets it wrapped under the
        // master key at 3/1.
        String sessionKey = "1111111111111111FFFFFFFFFFFFFFFF";
        mksk.setSK(crypt(false, TDES_KEY, Cipher.ENCRYPT_MODE, null, hex(sessionKey)));
        RelativeLayout layout = measuredLayout();
        // This overload gets only the layout, without the activity.
        byte[] block = enterPin(() -> mksk.startVirtualPin(layout), "55555A");
        assertPinBlock("55555", sessionKey, block);
    }

    @Test
    public void tr400PadMadeByTheLibrary() throws Exception {
        DeviceInfo.deviceName = "400TR";
        // R clears the 12 typed first, so the PIN block must hold only 4321.
        byte[] block = enterPin(() -> key.startVirtualPin(), "12R4321A");
        assertPinBlock("4321", TDES_KEY, block);
        String labels = tableLabels();
        // The pad built by the library ends its last row with Cancel, Clear and Enter; the labels
        // are given as the failure message.
        assertTrue(labels, labels.endsWith("Cancel Clear Enter"));
    }

    @Test
    public void saturnNeedsMovingOrScrambling() throws Exception {
        DeviceInfo.deviceName = "Saturn";
        // Moving is already off from PinTestBase, so turning scrambling off leaves neither. This
        // model refuses that with error 10519.
        new CtKMS2System().setPINScrambling(false);
        RelativeLayout layout = measuredLayout();
        assertError(10519, () -> key.startVirtualPin(activity, layout));
    }

    @Test
    public void appsOwnPad() throws Exception {
        CtKMS2VirtualPINPad pad = appsPad();
        // The taps are queued before the entry starts and are taken in order once startVirtualPin
        // runs. For example, "2" is tapped at (250, 550), inside key 2's square from x 200 to 300
        // and y 500 to 600.
        tapAppsPad("2468A");
        assertPinBlock("2468", TDES_KEY, key.startVirtualPin(pad));
    }

    @Test
    public void keyRectsTurnWithTheDisplayAt270Degrees() {
        CtKMS2VirtualPINPad pad = appsPad();
        // Key 0 becomes the rectangle starting at (100, 200), 150 wide and still 100 high.
        pad.VKBD_0.x = 100;
        pad.VKBD_0.y = 200;
        pad.VKBD_0.width = 150;
        pad.displayRotation = Surface.ROTATION_270;
        pad.resolutionHeight = 1280;
        pad.resolutionWidth = 720;
        // The expected values fit new x = old y and new y = 720 minus old x. So x 100..250 and y
        // 200..300 become x 200..300 and y 470..620 (720-250=470, 720-100=620).
        assertArrayEquals(new int[] { 200, 470, 300, 620 }, pad.getKeyRects()[0]);
    }

    @Test
    public void terminalsOwnPadAndKeyboard() throws Exception {
        DeviceInfo.deviceName = "1000TR";
        // 1000TR uses the terminal's own pad, so keys are pressed by value instead of tapped, and
        // 'A' ends the entry.
        for (byte value : "7777A".getBytes()) {
            service.press(value);
        }
        assertPinBlock("7777", TDES_KEY, key.startVirtualPin(activity, measuredLayout()));
        // The same model refuses keyboard entry with error 10672.
        assertError(10672, () -> key.getPinFromKbd());

        // Saturn1000KC takes the PIN from the keyboard instead, and refuses the virtual pad with
        // the same error.
        DeviceInfo.deviceName = "Saturn1000KC";
        for (byte value : "0000A".getBytes()) {
            service.press(value);
        }
        assertPinBlock("0000", TDES_KEY, key.getPinFromKbd());
        assertError(10672, () -> key.startVirtualPin(activity, measuredLayout()));
    }

    @Test
    public void timeoutClearsThePadAndRestoresOrientation() throws Exception {
        DeviceInfo.deviceName = "Saturn";
        int orientation = activity.getRequestedOrientation();
        // Lowers the second setPinControl argument from setUpPin's 10 to 1, so the entry times out
        // before any key is entered.
        key.setPinControl((byte) 0, 1, 0);
        RelativeLayout layout = measuredLayout();
        int[] locked = new int[1];
        try {
            // The locator never returns a view, so nothing is tapped. It only samples the
            // requested orientation while the pad is up and keeps the largest value seen.
            enterPin(() -> key.startVirtualPin(activity, layout), "1", digit -> {
                locked[0] = Math.max(locked[0], activity.getRequestedOrientation());
                return null;
            });
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.GET_PIN_TIMEOUT, e.getErrorCode());
        }
        // Runs any pending main-looper work before the layout and orientation are checked.
        idle();
        // The pad's views must have been removed from the layout.
        assertEquals(0, layout.getChildCount());
        // 14 is ActivityInfo.SCREEN_ORIENTATION_LOCKED, so the orientation was locked while the
        // pad was shown.
        assertEquals(14, locked[0]);
        // After the timeout, the orientation requested before the entry is back.
        assertEquals(orientation, activity.getRequestedOrientation());
    }
}
