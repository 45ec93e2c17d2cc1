/*
 * Checks a PIN pad drawn from one image file per key: key placement, scrambling, moving the pad,
 * an extra function key, and the error codes for a key with no size and for a bad moving range.
 * makePad writes each key a solid PNG whose width, 20 plus the key's place in KEYS, lets image()
 * find that key's ImageView by its bitmap width wherever scrambling or moving has put it. Tests
 * pass image() to enterPin as the way to find each key, then check the PIN block and, where
 * scrambling is off, the tapped views' margins.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class CtKMS2CustomPINPadbyImageTest extends PinTestBase {
    /** The pad's keys in the order of its VKBD fields: digits 0 to 9, Enter, Clear, Cancel. */
    private static final String KEYS = "0123456789ARC";

    private CtKMS2CustomPINPadbyImage pad;

    /** Each key's image: a solid square of its own colour and width (20 plus its place in KEYS). */
    @Before
    public void makePad() throws Exception {
        pad = new CtKMS2CustomPINPadbyImage();
        CtKMS2CustomPINPadbyImage.VKBD[] keys = { pad.VKBD_0, pad.VKBD_1, pad.VKBD_2, pad.VKBD_3, pad.VKBD_4,
                pad.VKBD_5, pad.VKBD_6, pad.VKBD_7, pad.VKBD_8, pad.VKBD_9, pad.VKBD_ENTER, pad.VKBD_CLEAR,
                pad.VKBD_CANCEL };
        for (int i = 0; i < keys.length; i++) {
            BufferedImage image = new BufferedImage(20 + i, 20, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < 20; y++) {
                    // The colour is 0x101010 times (i + 2), so key 0 gets 0x202020 and Cancel, at
                    // i = 12, gets 0xE0E0E0.
                    image.setRGB(x, y, 0x101010 * (i + 2));
                }
            }
            keys[i].filepath = new File(activity.getFilesDir(), "key" + i + ".png");
            ImageIO.write(image, "png", keys[i].filepath);
            // Four keys to a row, 120 apart, each 100 square: key i = 5 stands at x 60 + 120 = 180
            // and y 300 + 120 = 420.
            keys[i].x = 60 + 120 * (i % 4);
            keys[i].y = 300 + 120 * (i / 4);
            keys[i].width = 100;
            keys[i].height = 100;
        }
        // A value of -1 keeps the three extra function keys off the pad;
        // functionKeyIsDrawnWhenThePadIsBuiltOnTheUiThread gives one a value and expects one more
        // view.
        pad.VKBD_EX_FUNCTIONKEY1.value = -1;
        pad.VKBD_EX_FUNCTIONKEY2.value = -1;
        pad.VKBD_EX_FUNCTIONKEY3.value = -1;
    }

    /** The image view showing key's image. */
    private View image(char key) {
        return find(activity.getWindow().getDecorView(), view -> view instanceof ImageView
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 20 + KEYS.indexOf(key));
    }

    @Test
    public void eachImageStandsAtItsOwnPlace() throws Exception {
        new CtKMS2System().setPINScrambling(false);
        byte[] block = enterPin(() -> key.startVirtualPin(activity, pad), "1290A", this::image);
        assertPinBlock("1290", TDES_KEY, block);
        // tapped holds the views in tap order, so index 0 is the view for 1, expected at key 1's
        // own x and y as its left and top margins since scrambling is off.
        ViewGroup.MarginLayoutParams one = (ViewGroup.MarginLayoutParams) tapped.get(0).getLayoutParams();
        assertEquals(pad.VKBD_1.x, one.leftMargin);
        assertEquals(pad.VKBD_1.y, one.topMargin);
    }

    @Test
    public void movingScrambledPadEntersThePin() throws Exception {
        new CtKMS2System().setPINPADMoving(true);
        // Only the PIN block is checked here, not positions; the same range with its last two
        // arguments at zero is refused with 10497 in movingRangeThatBreaksARuleIs10497.
        pad.setMovingRange(0, 0, 600, 900, 7, 11);
        byte[] block = enterPin(() -> key.startVirtualPin(pad), "5678A", this::image);
        assertPinBlock("5678", TDES_KEY, block);
    }

    @Test
    public void padAsWideAsTheScreenMovesOnlyUpAndDown() throws Exception {
        new CtKMS2System().setPINPADMoving(true);
        new CtKMS2System().setPINScrambling(false);
        pad.resolutionWidth = 460; // the pad's own width: keys from x 60 to 520
        pad.resolutionHeight = 1000;
        byte[] block = enterPin(() -> key.startVirtualPin(activity, pad), "1290A", this::image);
        assertPinBlock("1290", TDES_KEY, block);
        // Key 1's x of 180 less the keys' leftmost x of 60 gives an expected left margin of 120,
        // the same on every run, as a pad this wide may only move up and down.
        assertEquals(pad.VKBD_1.x - 60, ((ViewGroup.MarginLayoutParams) tapped.get(0).getLayoutParams()).leftMargin);
    }

    @Test
    public void functionKeyIsDrawnWhenThePadIsBuiltOnTheUiThread() throws Exception {
        pad.VKBD_EX_FUNCTIONKEY1.value = 'F';
        // This reuses key 0's file, 20 pixels wide, so image('0') could match two views; the
        // lookup below uses '1' instead.
        pad.VKBD_EX_FUNCTIONKEY1.filepath = pad.VKBD_0.filepath;
        pad.VKBD_EX_FUNCTIONKEY1.x = 540;
        pad.VKBD_EX_FUNCTIONKEY1.y = 300;
        pad.VKBD_EX_FUNCTIONKEY1.width = 50;
        pad.VKBD_EX_FUNCTIONKEY1.height = 50;
        new CtKMS2VirtualPINPad(activity, pad);
        ViewGroup images = (ViewGroup) image('1').getParent();
        // Thirteen key images plus the one function key make 14 children in the parent of key 1's
        // view.
        assertEquals(14, images.getChildCount());
    }

    @Test
    public void keyWithoutSizeIs10519() {
        // A zero height on one key, here Clear, is enough for 10519.
        pad.VKBD_CLEAR.height = 0;
        assertError(10519, () -> key.startVirtualPin(activity, pad));
    }

    @Test
    public void movingRangeThatBreaksARuleIs10497() throws Exception {
        new CtKMS2System().setPINPADMoving(true);
        pad.setMovingRange(0, 0, 600, 900, 0, 0);
        assertError(10497, () -> key.startVirtualPin(activity, pad));
    }
}
