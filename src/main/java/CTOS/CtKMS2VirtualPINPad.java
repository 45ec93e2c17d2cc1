/*
 * Builds an on-screen PIN pad for an Android activity and records where each of its sixteen key
 * slots lies, then hands out those slot values and bounds. One constructor draws text keys into a
 * caller's RelativeLayout, choosing a layout by the inherited deviceName, ordering or shuffling
 * the digits, and sometimes placing the pad at a random spot. It posts the drawing to the UI
 * thread, then polls until a global layout listener sees the thirteen drawn keys placed, copies
 * their bounds into the VKBD fields and publishes the layout. Another constructor draws keys from
 * image files held by a CtKMS2CustomPINPadbyImage and takes bounds from it directly. getKeyRects
 * maps the bounds to the display rotation, and removeAllViews takes the pad down and restores an
 * orientation saved by lockScreenOrientation. Views, the activity and the saved display values are
 * static, so every instance shares them.
 */
package CTOS;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

public class CtKMS2VirtualPINPad extends DeviceInfo {
    // Constants for Virtual PIN PAD
    public static final byte VKBD_KEY1 = (byte) '1';
    public static final byte VKBD_KEY2 = (byte) '2';
    public static final byte VKBD_KEY3 = (byte) '3';
    public static final byte VKBD_KEY4 = (byte) '4';
    public static final byte VKBD_KEY5 = (byte) '5';
    public static final byte VKBD_KEY6 = (byte) '6';
    public static final byte VKBD_KEY7 = (byte) '7';
    public static final byte VKBD_KEY8 = (byte) '8';
    public static final byte VKBD_KEY9 = (byte) '9';
    public static final byte VKBD_KEY0 = (byte) '0';

    /**
     * The three command keys use letters outside the digit range. The value switches in the layout
     * constructor tell digits from commands by these bytes, so each must stay distinct from '0' to
     * '9' and from VKBD_SPACE.
     */
    public static final byte VKBD_ENTER = (byte) 'A';
    public static final byte VKBD_CLEAR = (byte) 'R';
    public static final byte VKBD_CANCEL = (byte) 'C';


    // Constant for CustomPINPadbyImage
    public static final byte VKBD_SPACE = (byte) 'S';

    // class
    public class VKBD {
        /**
         * A slot starts empty, with value VKBD_SPACE and a zero box. x and y are its top-left
         * corner and width and height its size in pixels, filled by updateKeyBounds or by the
         * image constructor.
         */
        public byte value = VKBD_SPACE;
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;

        public VKBD() {
        }

        public VKBD(byte value) {
            this.value = value;
        }
    }

    // VKBD Object
    public VKBD VKBD_0 = new VKBD();
    /**
     * Slots are indexed by the number in their name. getKeyValue, getKeyValues, getKeyRects and
     * updateKeyBounds all use that index, which is also the position in keyViews and in the image
     * pad's arrays.
     */
    public VKBD VKBD_1 = new VKBD();
    public VKBD VKBD_2 = new VKBD();
    public VKBD VKBD_3 = new VKBD();
    public VKBD VKBD_4 = new VKBD();
    public VKBD VKBD_5 = new VKBD();
    public VKBD VKBD_6 = new VKBD();
    public VKBD VKBD_7 = new VKBD();
    public VKBD VKBD_8 = new VKBD();
    public VKBD VKBD_9 = new VKBD();
    public VKBD VKBD_10 = new VKBD();
    public VKBD VKBD_11 = new VKBD();
    public VKBD VKBD_12 = new VKBD();
    public VKBD VKBD_13 = new VKBD();
    public VKBD VKBD_14 = new VKBD();
    public VKBD VKBD_15 = new VKBD();

    // parameter
    private static TextView[] keyViews = new TextView[16];
    /**
     * These view holders are static, so every instance shares them and a new pad built by the
     * layout constructor replaces the views of any earlier one. Index i of keyViews always shows
     * slot i.
     */
    private static Animation[] keyAnimations = new Animation[16];
    private static TableLayout keyTable;
    private static TableRow[] keyRows = new TableRow[4];
    /**
     * Volatile because the UI thread writes it, in the layout listener and in removeAllViews,
     * while the constructing or removing thread polls it. Non-null means the text pad is drawn and
     * its bounds are recorded.
     */
    private volatile RelativeLayout pinPadLayout = null;
    /**
     * Set on the UI thread by the image constructor's runnable and cleared there by
     * removeAllViews, whose wait loop polls it.
     */
    private RelativeLayout pinPadImageLayout = null;
    /**
     * Top-left margin of the last randomly placed pad. It is static, so the next pad from any
     * instance is kept away from it.
     */
    private static int lastPinPadX = 0;
    private static int lastPinPadY = 0;
    /**
     * Static, so every constructor and removeAllViews write one shared reference. After
     * removeAllViews it is null for all instances until a constructor sets it again.
     */
    private static Activity activity = null;
    private static int screenOrientation = Integer.MIN_VALUE;  // none saved; -1 is SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Last display values that getKeyRects found complete, kept static so a later instance can
     * fall back on them when the display cannot be read. The image constructor sets height and
     * width but not the rotation, and the fallback only applies once a rotation is set.
     */
    private static int savedRotation = -1;
    private static int savedDisplayHeight = -1;
    private static int savedDisplayWidth = -1;

    /**
     * Each of the three is unknown while -1. getKeyRects fills all three from the display on its
     * first call and then keeps them, so a caller that sets all three beforehand skips the query,
     * and later rotation changes are not seen by this instance.
     */
    public int displayRotation = -1;
    public int resolutionHeight = -1;
    public int resolutionWidth = -1;

    /**
     * Leaves every field at its default and does not touch the shared activity.
     */
    public CtKMS2VirtualPINPad() {
    }

    /**
     * Only stores the activity in the shared static field; no views are made.
     */
    public CtKMS2VirtualPINPad(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds the text pad inside inlayout and blocks until it is on screen with its bounds
     * recorded. It must not run on the UI thread: the wait loop needs a layout pass, and layout
     * runs on that thread. inlayout must already be measured, because its width and height are
     * checked here.
     */
    protected CtKMS2VirtualPINPad(Activity activity, RelativeLayout inlayout) throws CtKMS2Exception {
        Runnable runnable = null;

        try {
            this.activity = activity;

            // For these two device names only the activity is stored. No views are made, no
            // listener is added and pinPadLayout stays null.
            if (deviceName.equals("1000TR")
                    || deviceName.equals("Saturn1000KC")) {
                return;
            }

            // Cleared so that the wait loop ends only when the layout listener publishes inlayout.
            this.pinPadLayout = null;

            // keyParams and gdDefault are shared by every key of the branch that uses them. All
            // digit keys get this same drawable instance, while each command key gets its own.
            TableRow.LayoutParams keyParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            GradientDrawable gdDefault = new GradientDrawable();
            gdDefault.setColor(0xFFFFFFFF);
            gdDefault.setStroke(3, 0xFF444444);

            keyTable = new TableLayout(this.activity);

            // Each pass makes a fresh view and a fade-in from transparent to opaque lasting i *
            // 150 ms. Key 0 therefore shows at once and key 12 takes 1800 ms, so the keys appear
            // one after another.
            for (int i = 0; i < this.keyViews.length; i++) {
                this.keyViews[i] = new TextView(this.activity);
                this.keyAnimations[i] = new AlphaAnimation(0f, 1f);
                this.keyAnimations[i].setDuration(i * 150);
            }

            // Each branch assigns the command slots, fills the digits, styles all 16 views and
            // prepares a runnable that lays out the first 13. Slots 13 to 15 keep VKBD_SPACE and
            // match no case of the value switch, so their views stay unstyled and are never
            // placed.
            switch (deviceName) {
                case "Saturn":
                case "KI1":
                    VKBD_10.value = VKBD_CANCEL;
                    VKBD_11.value = VKBD_ENTER;
                    VKBD_12.value = VKBD_CLEAR;
                    // The code treats the pad as a box of 480 by 640 pixels and needs at least 2
                    // more in each direction. A layout that is not yet measured reports 0 by 0 and
                    // fails here.
                    if (inlayout.getWidth() - 480 - 2 < 0 || inlayout.getHeight() - 640 - 2 < 0) {
                        throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
                    }
                    // The pad is built only when at least one of the two settings is something
                    // other than "false". When both read "false", the else branch throws the same
                    // exception as a layout that is too small. Digits are scrambled only when
                    // scrambling reads exactly "true".
                    if(!CtKMS2System.getPINPADMoving().equals("false") || !CtKMS2System.getPINScrambling().equals("false")) {
                        shuffleKeys(CtKMS2System.getPINScrambling().equals("true"));
                        // Swaps slots 9 and 10, because arguments run left to right: select
                        // receives the old slot 9 value before slot 9 is assigned. Unscrambled,
                        // slots 0 to 8 hold 1 to 9, slot 9 Cancel, slot 10 '0' and slot 11 Enter.
                        // The rows of three then read 1 2 3, 4 5 6, 7 8 9 and Cancel 0 Enter.
                        VKBD_10.value = select(VKBD_9.value, VKBD_9.value = VKBD_10.value);

                        // Round keys of 140 by 140 with no margins make each row 420 pixels wide
                        // and the four rows 560 high.
                        gdDefault.setShape(GradientDrawable.OVAL);

                        keyParams.setMargins(0, 0, 0, 0);

                        // All 16 views are styled, but only slots 0 to 12 are added later. The
                        // value switch picks text, size and background for each slot, so a
                        // shuffled digit gets the digit style wherever it lands.
                        for (int i = 0; i < 16; i++) {
                            keyViews[i].setLayoutParams(keyParams);
                            keyViews[i].setGravity(Gravity.CENTER);
                            keyViews[i].setTextColor(0xFF444444);
                            keyViews[i].setHeight(140);
                            keyViews[i].setWidth(140);
                            keyViews[i].setAnimation(keyAnimations[i]);
                            switch (getKeyValue(i)) {
                                case VKBD_KEY1:
                                case VKBD_KEY2:
                                case VKBD_KEY3:
                                case VKBD_KEY4:
                                case VKBD_KEY5:
                                case VKBD_KEY6:
                                case VKBD_KEY7:
                                case VKBD_KEY8:
                                case VKBD_KEY9:
                                case VKBD_KEY0:
                                    keyViews[i].setTextSize(35);
                                    keyViews[i].setBackground(gdDefault);
                                    // A digit's label is its value byte decoded as a one-character
                                    // string, so the text matches what getKeyValues reports for
                                    // that slot.
                                    keyViews[i].setText(new String(new byte[]{getKeyValue(i)}));
                                    break;
                                case VKBD_ENTER: {
                                    GradientDrawable g = new GradientDrawable();
                                    g.setColor(0xFF94CE9C);
                                    g.setStroke(3, 0xFF444444);
                                    g.setShape(GradientDrawable.OVAL);
                                    keyViews[i].setTextSize(25);
                                    keyViews[i].setBackground(g);
                                    keyViews[i].setText("Enter");
                                }
                                break;
                                case VKBD_CLEAR: {
                                    // Clear does not go into the table. It swaps the shared row
                                    // parameters for its own RelativeLayout parameters and is
                                    // added straight to inlayout, pinned to the bottom-right
                                    // corner. It is half as tall as a digit key and sets no
                                    // background of its own.
                                    RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                    clearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                    clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                    clearParams.setMargins(0, 0, 0, 0);
                                    keyViews[i].setLayoutParams(clearParams);
                                    keyViews[i].setText("Clear");
                                    keyViews[i].setTextSize(20);
                                    keyViews[i].setHeight(70);
                                    keyViews[i].setWidth(140);
                                }
                                break;
                                case VKBD_CANCEL: {
                                    GradientDrawable g = new GradientDrawable();
                                    g.setColor(0xFFDF6668);
                                    g.setStroke(3, 0xFF444444);
                                    g.setShape(GradientDrawable.OVAL);
                                    keyViews[i].setTextSize(20);
                                    keyViews[i].setBackground(g);
                                    keyViews[i].setText("Cancel");
                                }
                                break;
                            }
                        }
                        // Runs on the UI thread. It empties inlayout first, so any views the
                        // caller had there are dropped, then adds the table and the separate Clear
                        // key.
                        runnable = new Runnable() {
                            public void run() {
                                RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                int alignGravity;

                                inlayout.removeAllViews();
                                // The pad moves only when the setting reads exactly "true". Any
                                // other value keeps it fixed, bottom-aligned and centred.
                                if (!CtKMS2System.getPINPADMoving().equals("true")) {
                                    tableParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                                    keyTable.setGravity(Gravity.CENTER);

                                    alignGravity = Gravity.CENTER;
                                } else {

                                    // Placement draws from a plain Random, while shuffleKeys
                                    // orders the digits with SecureRandom.
                                    Random rnd = new Random();
                                    int randX;
                                    int randY;
                                    int viewWidth = inlayout.getWidth();
                                    int viewHeight = inlayout.getHeight();
                                    int attempt = 0;

                                    randX = randY = 0;

                                    // pick a random position away from the previous one
                                    if (viewWidth - 480 > 0 && viewHeight - 640 > 0) {
                                        // Redraws while both offsets lie within 140 pixels of the
                                        // last pad, counting those redraws and accepting a close
                                        // spot after ten. A zero offset is always redrawn and is
                                        // not counted. With a layout of 800 by 1280, randX falls
                                        // in 0 to 319 and randY in 0 to 639. After a last pad at
                                        // 100, 200, a draw of 150, 250 is 50 off on each axis, so
                                        // it is redrawn.
                                        do {
                                            randX = rnd.nextInt(viewWidth - 480);
                                            randY = rnd.nextInt(viewHeight - 640);
                                        } while ((Math.abs(lastPinPadX - randX) < 140 && Math.abs(lastPinPadY - randY) < 140 && attempt++ < 10) || randX == 0 || randY == 0);
                                    }
                                    // Stored even when the layout was too small and the pad sits
                                    // at 0, 0.
                                    lastPinPadX = randX;
                                    lastPinPadY = randY;

                                    tableParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                    tableParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    tableParams.setMargins(randX, randY, 0, 0);

                                    // Rows are left-aligned, so the keys start at the random
                                    // margin instead of being centred in the remaining width.
                                    alignGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                                }

                                keyTable.setLayoutParams(tableParams);

                                // Slots 0 to 11 fill four rows of three in index order, so slot i
                                // sits in row i / 3 and column i % 3. Slot 12, Clear, is added on
                                // its own after the table.
                                for (int i = 0; i < 4; i++) {
                                    keyRows[i] = new TableRow(CtKMS2VirtualPINPad.activity);
                                    keyRows[i].setGravity(alignGravity);
                                    for (int j = 0; j < 3; j++) {
                                        keyRows[i].addView(keyViews[i * 3 + j]);
                                    }
                                    keyTable.addView(keyRows[i]);
                                }

                                inlayout.addView(keyTable);

                                inlayout.addView(keyViews[12]);
                            }
                        };
                    }
                    else
                        throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
                    break;
                case "400TR":
                    // This layout puts Cancel, Clear and Enter in slots 10 to 12 and always
                    // scrambles the digits, whatever the settings say.
                    VKBD_10.value = VKBD_CANCEL;
                    VKBD_11.value = VKBD_CLEAR;
                    VKBD_12.value = VKBD_ENTER;

                    shuffleKeys(true);

                    // Rectangles of 94 by 70 with a 1-pixel margin on every side make a five-key
                    // row 5 × 96 = 480 pixels wide.
                    gdDefault.setShape(GradientDrawable.RECTANGLE);

                    keyParams.setMargins(1, 1, 1, 1);

                    for (int i = 0; i < 16; i++) {
                        keyViews[i].setLayoutParams(keyParams);
                        keyViews[i].setGravity(Gravity.CENTER);
                        keyViews[i].setTextColor(0xFF444444);
                        keyViews[i].setHeight(70);
                        keyViews[i].setWidth(94);
                        keyViews[i].setAnimation(keyAnimations[i]);
                        switch (getKeyValue(i)) {
                            case VKBD_KEY1:
                            case VKBD_KEY2:
                            case VKBD_KEY3:
                            case VKBD_KEY4:
                            case VKBD_KEY5:
                            case VKBD_KEY6:
                            case VKBD_KEY7:
                            case VKBD_KEY8:
                            case VKBD_KEY9:
                            case VKBD_KEY0:
                                keyViews[i].setBackground(gdDefault);
                                keyViews[i].setTextSize(35);
                                keyViews[i].setText(new String(new byte[]{getKeyValue(i)}));
                                break;
                            case VKBD_ENTER: {
                                GradientDrawable g = new GradientDrawable();
                                g.setColor(0xFF94CE9C);
                                g.setStroke(3, 0xFF444444);
                                g.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(g);
                                keyViews[i].setTextSize(15);
                                keyViews[i].setText("Enter");
                            }
                            break;

                            case VKBD_CLEAR: {
                                GradientDrawable g = new GradientDrawable();
                                g.setColor(0xFFFEC271);
                                g.setStroke(3, 0xFF444444);
                                g.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(g);
                                keyViews[i].setTextSize(15);
                                keyViews[i].setText("Clear");
                            }
                            break;
                            case VKBD_CANCEL: {
                                GradientDrawable g = new GradientDrawable();
                                g.setColor(0xFFDF6668);
                                g.setStroke(3, 0xFF444444);
                                g.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(g);
                                keyViews[i].setTextSize(15);
                                keyViews[i].setText("Cancel");
                            }
                            break;
                        }
                    }
                    runnable = new Runnable() {
                        public void run() {
                            RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                            inlayout.removeAllViews();

                            tableParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            keyTable.setGravity(Gravity.CENTER);
                            keyTable.setLayoutParams(tableParams);

                            // Three rows hold slots 0 to 4, then 5 to 9, then 10 to 12, so slot i
                            // sits in row i / 5. The last row shows Cancel, Clear and Enter in
                            // that order, and this pad is always bottom-aligned and centred, never
                            // moved.
                            for (int i = 0; i < 3; i++) {
                                keyRows[i] = new TableRow(CtKMS2VirtualPINPad.activity);
                                keyRows[i].setGravity(Gravity.CENTER);
                                if (i < 2) {
                                    for (int j = 0; j < 5; j++) {
                                        keyRows[i].addView(keyViews[i * 5 + j]);
                                    }
                                } else {
                                    for (int j = 0; j < 3; j++) {
                                        keyRows[i].addView(keyViews[i * 5 + j]);
                                    }
                                }
                                keyTable.addView(keyRows[i]);
                            }

                            inlayout.addView(keyTable);
                        }
                    };
                    break;
            }

            // The listener is added before the runnable is posted, so the layout pass that follows
            // adding the views cannot be missed. It runs on every pass until all 13 drawn keys
            // have a position and a size, then removes itself and copies the bounds. It publishes
            // inlayout last, because a thread that sees the volatile write also sees the bounds
            // written before it.
            final ViewTreeObserver treeObserver = inlayout.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "onGlobalLayout");

                    if (isKeysOnScreen()) {
                        treeObserver.removeOnGlobalLayoutListener(this);
                        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "draw end");
                        updateKeyBounds();
                        pinPadLayout = inlayout;
                    }
                }
            });

            this.activity.runOnUiThread(runnable);

            CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "draw start");

            // Polls every 10 ms with no timeout. An interrupt is swallowed and polling continues,
            // so this returns only once the listener has fired.
            while (pinPadLayout == null) {
                CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "waiting onGlobalLayout...");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "draw end");

        } catch (CtKMS2Exception e) {
            // Exceptions of the pad's own type, such as from the size check, pass through
            // unchanged.
            throw e;
        } catch (Exception e) {
            // Any other failure here becomes JAVAKMS_INVALID. Errors inside the runnable or the
            // listener happen later on the UI thread and are not caught here.
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "CtKMS2VirtualPINPad create failed");
        }
    }

    /**
     * Draws a pad of key images over the activity's content and takes each slot's value and bounds
     * straight from pinPadImage, without reading positions from the screen. The UI work is posted
     * and not awaited, so this can return before the images are shown.
     */
    protected CtKMS2VirtualPINPad(Activity activity, CtKMS2CustomPINPadbyImage pinPadImage) throws CtKMS2Exception {
        this.activity = activity;

        // Called first, on the calling thread, before the runnable is posted and before
        // pinPadImage's labels, rects and frameTopHeight are read below.
        pinPadImage.prepareLayout(this.activity);

        // The images go into the activity's content frame, added after its current children,
        // rather than into a layout given by the caller.
        final ViewGroup contentFrame = this.activity.findViewById(android.R.id.content);

        this.activity.runOnUiThread(new Runnable() {
            public void run() {

                ImageView[] keyImages = new ImageView[16];

                for (int i = 0; i < keyImages.length; i++) {
                    keyImages[i] = new ImageView(CtKMS2VirtualPINPad.activity);
                }

                // One full-size layout holds all the images, so removeAllViews can take the whole
                // pad out by removing this single view from its parent.
                pinPadImageLayout = new RelativeLayout(CtKMS2VirtualPINPad.activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                pinPadImageLayout.setLayoutParams(params);

                for (int i = 0; i < 16; i++) {
                    // keys 13 to 15 are only drawn when they carry a value; the labels are read
                    // from the pad, as this may run before the fields below are set
                    if (i >= 13 && (pinPadImage.keyLabels[i] == VKBD_SPACE || pinPadImage.keyLabels[i] == -1)) {
                        continue;
                    }

                    // Decoded on the UI thread from that slot's file, once for each key that is
                    // drawn.
                    final Bitmap bMap = BitmapFactory.decodeFile(pinPadImage.keyFiles[i].getAbsolutePath());
                    // Each rect is {left, top, right, bottom}. The view is right minus left wide
                    // and bottom minus top high, placed by left and top margins; for {100, 200,
                    // 250, 300} the image is 150 by 100 at margin 100, 200.
                    final RelativeLayout.LayoutParams imageParams =
                            new RelativeLayout.LayoutParams(pinPadImage.keyRects[i][2] - pinPadImage.keyRects[i][0],
                                    pinPadImage.keyRects[i][3] - pinPadImage.keyRects[i][1]);
                    imageParams.leftMargin = pinPadImage.keyRects[i][0];
                    imageParams.topMargin = pinPadImage.keyRects[i][1];

                    keyImages[i].setLayoutParams(imageParams);
                    keyImages[i].setImageBitmap(bMap);
                    pinPadImageLayout.addView(keyImages[i]);
                }

                contentFrame.addView(pinPadImageLayout);
            }
        });

        // Set key objects when construction
        this.VKBD_0.value = pinPadImage.keyLabels[0];
        // Copied on the calling thread, possibly while the images are still being drawn. x and
        // width come straight from the rect, but y adds frameTopHeight, because the images are
        // placed relative to the content frame. For rect {100, 200, 250, 300} and frameTopHeight
        // 60, slot 0 gets x 100, y 260, width 150 and height 100.
        this.VKBD_0.x = pinPadImage.keyRects[0][0];
        this.VKBD_0.y = pinPadImage.keyRects[0][1] + pinPadImage.frameTopHeight;
        this.VKBD_0.width = pinPadImage.keyRects[0][2] - pinPadImage.keyRects[0][0];
        this.VKBD_0.height = pinPadImage.keyRects[0][3] - pinPadImage.keyRects[0][1];

        this.VKBD_1.value = pinPadImage.keyLabels[1];
        this.VKBD_1.x = pinPadImage.keyRects[1][0];
        this.VKBD_1.y = pinPadImage.keyRects[1][1] + pinPadImage.frameTopHeight;
        this.VKBD_1.width = pinPadImage.keyRects[1][2] - pinPadImage.keyRects[1][0];
        this.VKBD_1.height = pinPadImage.keyRects[1][3] - pinPadImage.keyRects[1][1];

        this.VKBD_2.value = pinPadImage.keyLabels[2];
        this.VKBD_2.x = pinPadImage.keyRects[2][0];
        this.VKBD_2.y = pinPadImage.keyRects[2][1] + pinPadImage.frameTopHeight;
        this.VKBD_2.width = pinPadImage.keyRects[2][2] - pinPadImage.keyRects[2][0];
        this.VKBD_2.height = pinPadImage.keyRects[2][3] - pinPadImage.keyRects[2][1];

        this.VKBD_3.value = pinPadImage.keyLabels[3];
        this.VKBD_3.x = pinPadImage.keyRects[3][0];
        this.VKBD_3.y = pinPadImage.keyRects[3][1] + pinPadImage.frameTopHeight;
        this.VKBD_3.width = pinPadImage.keyRects[3][2] - pinPadImage.keyRects[3][0];
        this.VKBD_3.height = pinPadImage.keyRects[3][3] - pinPadImage.keyRects[3][1];

        this.VKBD_4.value = pinPadImage.keyLabels[4];
        this.VKBD_4.x = pinPadImage.keyRects[4][0];
        this.VKBD_4.y = pinPadImage.keyRects[4][1] + pinPadImage.frameTopHeight;
        this.VKBD_4.width = pinPadImage.keyRects[4][2] - pinPadImage.keyRects[4][0];
        this.VKBD_4.height = pinPadImage.keyRects[4][3] - pinPadImage.keyRects[4][1];

        this.VKBD_5.value = pinPadImage.keyLabels[5];
        this.VKBD_5.x = pinPadImage.keyRects[5][0];
        this.VKBD_5.y = pinPadImage.keyRects[5][1] + pinPadImage.frameTopHeight;
        this.VKBD_5.width = pinPadImage.keyRects[5][2] - pinPadImage.keyRects[5][0];
        this.VKBD_5.height = pinPadImage.keyRects[5][3] - pinPadImage.keyRects[5][1];

        this.VKBD_6.value = pinPadImage.keyLabels[6];
        this.VKBD_6.x = pinPadImage.keyRects[6][0];
        this.VKBD_6.y = pinPadImage.keyRects[6][1] + pinPadImage.frameTopHeight;
        this.VKBD_6.width = pinPadImage.keyRects[6][2] - pinPadImage.keyRects[6][0];
        this.VKBD_6.height = pinPadImage.keyRects[6][3] - pinPadImage.keyRects[6][1];

        this.VKBD_7.value = pinPadImage.keyLabels[7];
        this.VKBD_7.x = pinPadImage.keyRects[7][0];
        this.VKBD_7.y = pinPadImage.keyRects[7][1] + pinPadImage.frameTopHeight;
        this.VKBD_7.width = pinPadImage.keyRects[7][2] - pinPadImage.keyRects[7][0];
        this.VKBD_7.height = pinPadImage.keyRects[7][3] - pinPadImage.keyRects[7][1];

        this.VKBD_8.value = pinPadImage.keyLabels[8];
        this.VKBD_8.x = pinPadImage.keyRects[8][0];
        this.VKBD_8.y = pinPadImage.keyRects[8][1] + pinPadImage.frameTopHeight;
        this.VKBD_8.width = pinPadImage.keyRects[8][2] - pinPadImage.keyRects[8][0];
        this.VKBD_8.height = pinPadImage.keyRects[8][3] - pinPadImage.keyRects[8][1];

        this.VKBD_9.value = pinPadImage.keyLabels[9];
        this.VKBD_9.x = pinPadImage.keyRects[9][0];
        this.VKBD_9.y = pinPadImage.keyRects[9][1] + pinPadImage.frameTopHeight;
        this.VKBD_9.width = pinPadImage.keyRects[9][2] - pinPadImage.keyRects[9][0];
        this.VKBD_9.height = pinPadImage.keyRects[9][3] - pinPadImage.keyRects[9][1];

        this.VKBD_10.value = pinPadImage.keyLabels[10];
        this.VKBD_10.x = pinPadImage.keyRects[10][0];
        this.VKBD_10.y = pinPadImage.keyRects[10][1] + pinPadImage.frameTopHeight;
        this.VKBD_10.width = pinPadImage.keyRects[10][2] - pinPadImage.keyRects[10][0];
        this.VKBD_10.height = pinPadImage.keyRects[10][3] - pinPadImage.keyRects[10][1];

        this.VKBD_11.value = pinPadImage.keyLabels[11];
        this.VKBD_11.x = pinPadImage.keyRects[11][0];
        this.VKBD_11.y = pinPadImage.keyRects[11][1] + pinPadImage.frameTopHeight;
        this.VKBD_11.width = pinPadImage.keyRects[11][2] - pinPadImage.keyRects[11][0];
        this.VKBD_11.height = pinPadImage.keyRects[11][3] - pinPadImage.keyRects[11][1];

        this.VKBD_12.value = pinPadImage.keyLabels[12];
        this.VKBD_12.x = pinPadImage.keyRects[12][0];
        this.VKBD_12.y = pinPadImage.keyRects[12][1] + pinPadImage.frameTopHeight;
        this.VKBD_12.width = pinPadImage.keyRects[12][2] - pinPadImage.keyRects[12][0];
        this.VKBD_12.height = pinPadImage.keyRects[12][3] - pinPadImage.keyRects[12][1];

        // Slots 13 to 15 are copied even when their images were skipped, so getKeyValues can
        // report VKBD_SPACE or -1 for them.
        this.VKBD_13.value = pinPadImage.keyLabels[13];
        this.VKBD_13.x = pinPadImage.keyRects[13][0];
        this.VKBD_13.y = pinPadImage.keyRects[13][1] + pinPadImage.frameTopHeight;
        this.VKBD_13.width = pinPadImage.keyRects[13][2] - pinPadImage.keyRects[13][0];
        this.VKBD_13.height = pinPadImage.keyRects[13][3] - pinPadImage.keyRects[13][1];

        this.VKBD_14.value = pinPadImage.keyLabels[14];
        this.VKBD_14.x = pinPadImage.keyRects[14][0];
        this.VKBD_14.y = pinPadImage.keyRects[14][1] + pinPadImage.frameTopHeight;
        this.VKBD_14.width = pinPadImage.keyRects[14][2] - pinPadImage.keyRects[14][0];
        this.VKBD_14.height = pinPadImage.keyRects[14][3] - pinPadImage.keyRects[14][1];

        this.VKBD_15.value = pinPadImage.keyLabels[15];
        this.VKBD_15.x = pinPadImage.keyRects[15][0];
        this.VKBD_15.y = pinPadImage.keyRects[15][1] + pinPadImage.frameTopHeight;
        this.VKBD_15.width = pinPadImage.keyRects[15][2] - pinPadImage.keyRects[15][0];
        this.VKBD_15.height = pinPadImage.keyRects[15][3] - pinPadImage.keyRects[15][1];

        // Only height and width are saved here. savedRotation keeps its value, and getKeyRects
        // uses these as a fallback only when savedRotation is not -1.
        savedDisplayHeight = pinPadImage.lastResolutionHeight;
        savedDisplayWidth = pinPadImage.lastResolutionWidth;
    }

    // Returns the first argument; used with an assignment in the second argument to swap two values
    private byte select(byte first, byte second) {

        // Java evaluates arguments left to right, so first holds the old value before the
        // assignment in the second argument runs. With a = 5 and b = 7, a = select(b, b = a)
        // passes 7, sets b to 5 and returns 7, so a becomes 7.
        return first;
    }

    /**
     * Sets slots 0 to 9 only; slots 10 to 15 keep their values. With scramble false the order is
     * always 1 to 9, then 0.
     */
    private void shuffleKeys(boolean scramble) {

        // Both branches write slots 0 to 9 from scratch, so calling this again replaces any
        // earlier order.
        if (scramble) {
            byte[] keyArray = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
            Random rnd = new SecureRandom();
            int j;
            // A Fisher-Yates shuffle: for i from 9 down to 1, it swaps position i with a position
            // j drawn uniformly from 0 to i. With SecureRandom, each of the 10! orders is equally
            // likely.
            for (int i = keyArray.length - 1; i > 0; i--) {
                j = rnd.nextInt(i + 1);
                // The target keyArray[j] is fixed before the right side runs. Afterwards
                // keyArray[j] holds the old keyArray[i] and keyArray[i] the old keyArray[j]; when
                // j equals i, the value stays put.
                keyArray[j] = select(keyArray[i], keyArray[i] = keyArray[j]);
            }

            VKBD_0.value = keyArray[0];
            VKBD_1.value = keyArray[1];
            VKBD_2.value = keyArray[2];
            VKBD_3.value = keyArray[3];
            VKBD_4.value = keyArray[4];
            VKBD_5.value = keyArray[5];
            VKBD_6.value = keyArray[6];
            VKBD_7.value = keyArray[7];
            VKBD_8.value = keyArray[8];
            VKBD_9.value = keyArray[9];
        } else {
            VKBD_0.value = '1';
            VKBD_1.value = '2';
            VKBD_2.value = '3';
            VKBD_3.value = '4';
            VKBD_4.value = '5';
            VKBD_5.value = '6';
            VKBD_6.value = '7';
            VKBD_7.value = '8';
            VKBD_8.value = '9';
            VKBD_9.value = '0';
        }
    }

    /**
     * Checks only slots 0 to 12, the ones both layouts add. A zero screen coordinate or a zero
     * size counts as not yet laid out. Any exception also returns false and is logged, so the
     * listener just waits for the next pass.
     */
    private boolean isKeysOnScreen() {
        int[] outLoc = new int[2];

        try {
            for (int i = 0; i < 13; i++) {
                keyViews[i].getLocationOnScreen(outLoc);

                if (outLoc[0] == 0
                        || outLoc[1] == 0
                        || keyViews[i].getWidth() == 0
                        || keyViews[i].getHeight() == 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Maps a slot index to its value. An index outside 0 to 15 returns VKBD_SPACE instead of
     * failing. The layout code uses this to decide what view i shows, so the label always follows
     * slot i's value.
     */
    private byte getKeyValue(int index) {
        byte vkbdvalue = VKBD_SPACE;

        switch (index) {
            case 0:
                vkbdvalue = VKBD_0.value;
                break;
            case 1:
                vkbdvalue = VKBD_1.value;
                break;
            case 2:
                vkbdvalue = VKBD_2.value;
                break;
            case 3:
                vkbdvalue = VKBD_3.value;
                break;
            case 4:
                vkbdvalue = VKBD_4.value;
                break;
            case 5:
                vkbdvalue = VKBD_5.value;
                break;
            case 6:
                vkbdvalue = VKBD_6.value;
                break;
            case 7:
                vkbdvalue = VKBD_7.value;
                break;
            case 8:
                vkbdvalue = VKBD_8.value;
                break;
            case 9:
                vkbdvalue = VKBD_9.value;
                break;
            case 10:
                vkbdvalue = VKBD_10.value;
                break;
            case 11:
                vkbdvalue = VKBD_11.value;
                break;
            case 12:
                vkbdvalue = VKBD_12.value;
                break;
            case 13:
                vkbdvalue = VKBD_13.value;
                break;
            case 14:
                vkbdvalue = VKBD_14.value;
                break;
            case 15:
                vkbdvalue = VKBD_15.value;
                break;
        }

        return vkbdvalue;
    }

    /**
     * Builds a new array on every call, in slot order, so changing it leaves the slots as they
     * are.
     */
    protected byte[] getKeyValues() {
        byte[] keyValues = new byte[16];
        keyValues[0] = VKBD_0.value;
        keyValues[1] = VKBD_1.value;
        keyValues[2] = VKBD_2.value;
        keyValues[3] = VKBD_3.value;
        keyValues[4] = VKBD_4.value;
        keyValues[5] = VKBD_5.value;
        keyValues[6] = VKBD_6.value;
        keyValues[7] = VKBD_7.value;
        keyValues[8] = VKBD_8.value;
        keyValues[9] = VKBD_9.value;
        keyValues[10] = VKBD_10.value;
        keyValues[11] = VKBD_11.value;
        keyValues[12] = VKBD_12.value;
        keyValues[13] = VKBD_13.value;
        keyValues[14] = VKBD_14.value;
        keyValues[15] = VKBD_15.value;

        return keyValues;
    }

    /**
     * Returns a new {left, top, right, bottom} array for each slot, turned to match the current
     * rotation. The stored bounds become rects first, then the rotation and real screen size are
     * found, and each rect is mapped by the matching case.
     */
    protected int[][] getKeyRects() {
        int[][] originalRects =
                {
                        {VKBD_0.x, VKBD_0.y, VKBD_0.x + VKBD_0.width, VKBD_0.y + VKBD_0.height},
                        {VKBD_1.x, VKBD_1.y, VKBD_1.x + VKBD_1.width, VKBD_1.y + VKBD_1.height},
                        {VKBD_2.x, VKBD_2.y, VKBD_2.x + VKBD_2.width, VKBD_2.y + VKBD_2.height},
                        {VKBD_3.x, VKBD_3.y, VKBD_3.x + VKBD_3.width, VKBD_3.y + VKBD_3.height},
                        {VKBD_4.x, VKBD_4.y, VKBD_4.x + VKBD_4.width, VKBD_4.y + VKBD_4.height},
                        {VKBD_5.x, VKBD_5.y, VKBD_5.x + VKBD_5.width, VKBD_5.y + VKBD_5.height},
                        {VKBD_6.x, VKBD_6.y, VKBD_6.x + VKBD_6.width, VKBD_6.y + VKBD_6.height},
                        {VKBD_7.x, VKBD_7.y, VKBD_7.x + VKBD_7.width, VKBD_7.y + VKBD_7.height},
                        {VKBD_8.x, VKBD_8.y, VKBD_8.x + VKBD_8.width, VKBD_8.y + VKBD_8.height},
                        {VKBD_9.x, VKBD_9.y, VKBD_9.x + VKBD_9.width, VKBD_9.y + VKBD_9.height},
                        {VKBD_10.x, VKBD_10.y, VKBD_10.x + VKBD_10.width, VKBD_10.y + VKBD_10.height},
                        {VKBD_11.x, VKBD_11.y, VKBD_11.x + VKBD_11.width, VKBD_11.y + VKBD_11.height},
                        {VKBD_12.x, VKBD_12.y, VKBD_12.x + VKBD_12.width, VKBD_12.y + VKBD_12.height},
                        {VKBD_13.x, VKBD_13.y, VKBD_13.x + VKBD_13.width, VKBD_13.y + VKBD_13.height},
                        {VKBD_14.x, VKBD_14.y, VKBD_14.x + VKBD_14.width, VKBD_14.y + VKBD_14.height},
                        {VKBD_15.x, VKBD_15.y, VKBD_15.x + VKBD_15.width, VKBD_15.y + VKBD_15.height},
                };

        int[][] returnKeyRects = new int[16][4];

        // The display is queried only while any of the three fields is still -1. Once filled, they
        // are kept for this instance.
        if (this.displayRotation == -1 || this.resolutionHeight == -1 || this.resolutionWidth == -1) {
            try {
                Display display = null;

                // activity is the shared static field, which removeAllViews sets to null, so a
                // failure here falls back to the activity held by DeviceInfo.
                try {
                    display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                } catch (Exception e) {
                    CtKMS2Log.logError("CtKMS2VirtualPINPad", "CtKMS2VirtualPINPad.activity: " + e.toString());
                    display = ((WindowManager) DeviceInfo.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                }

                // getRealMetrics reports the full screen size in pixels, including any system
                // bars, for the display's current orientation.
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                this.resolutionHeight = metrics.heightPixels;
                this.resolutionWidth = metrics.widthPixels;

                this.displayRotation = display.getRotation();
            } catch (Exception e) {
                CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
                // When both queries fail, the values last saved by any instance are used, but only
                // if a rotation was saved. Otherwise the fields stay -1 and the rotation switch
                // takes its default case, returning the rects unchanged.
                if (this.savedRotation != -1) {
                    CtKMS2Log.logError("CtKMS2VirtualPINPad", "use pre-parameter");
                    this.displayRotation = this.savedRotation;
                    this.resolutionHeight = this.savedDisplayHeight;
                    this.resolutionWidth = this.savedDisplayWidth;
                }
            }
        }

        // Complete values, whether just read or taken from the fallback, are saved in the static
        // fields for later instances.
        if (this.displayRotation != -1 && this.resolutionHeight != -1 && this.resolutionWidth != -1) {
            this.savedRotation = this.displayRotation;
            this.savedDisplayHeight = this.resolutionHeight;
            this.savedDisplayWidth = this.resolutionWidth;
        }

        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "displayRotation : " + this.displayRotation);
        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "resolutionHeight : " + this.resolutionHeight);
        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "resolutionWidth : " + this.resolutionWidth);

        // Rotations 90 and 270 swap a rect's width and height, and 180 keeps them. Any other
        // value, including -1, copies the rect unchanged.
        switch (this.displayRotation) {
            // Left is resolutionHeight minus y minus the rect's height, and top is x. With
            // resolutionHeight 1280 and a rect at x 100, y 200, width 150, height 100, the result
            // is {980, 100, 1080, 250}, which is 100 wide and 150 high.
            case Surface.ROTATION_90: {
                CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "ROTATION_90");
                for (int i = 0; i < returnKeyRects.length; i++) {
                    int x = originalRects[i][0];
                    int y = originalRects[i][1];

                    returnKeyRects[i][0] = this.resolutionHeight - y - (originalRects[i][3] - originalRects[i][1]); //original height
                    returnKeyRects[i][1] = x;
                    returnKeyRects[i][2] = this.resolutionHeight - y;
                    returnKeyRects[i][3] = x + (originalRects[i][2] - originalRects[i][0]); //original width
                }
            }
            break;
            // Both axes are mirrored. With resolutionWidth 720, resolutionHeight 1280 and the same
            // rect, the result is {470, 980, 620, 1080}.
            case Surface.ROTATION_180: {
                CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "ROTATION_180");
                for (int i = 0; i < returnKeyRects.length; i++) {
                    int x = originalRects[i][0];
                    int y = originalRects[i][1];

                    returnKeyRects[i][0] = this.resolutionWidth - x - (originalRects[i][2] - originalRects[i][0]); //original width
                    returnKeyRects[i][1] = this.resolutionHeight - y - (originalRects[i][3] - originalRects[i][1]); //original height
                    returnKeyRects[i][2] = this.resolutionWidth - x;
                    returnKeyRects[i][3] = this.resolutionHeight - y;
                }
            }
            break;
            // With resolutionWidth 720 and the same rect at x 100, y 200, width 150, height 100,
            // the result is {200, 470, 300, 620}.
            case Surface.ROTATION_270: {
                CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "ROTATION_270");
                for (int i = 0; i < returnKeyRects.length; i++) {
                    int x = originalRects[i][0];
                    int y = originalRects[i][1];

                    // Left comes from y, and bottom from resolutionWidth minus x. Width and
                    // height swap, as at 90 degrees.
                    returnKeyRects[i][0] = y;
                    returnKeyRects[i][1] = this.resolutionWidth - x - (originalRects[i][2] - originalRects[i][0]); //original width
                    returnKeyRects[i][2] = y + (originalRects[i][3] - originalRects[i][1]); //original height
                    returnKeyRects[i][3] = this.resolutionWidth - x;
                }
            }
            break;
            // Copies the rect unchanged, which also covers a rotation still at -1.
            default: {
                CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "ROTATION_0");
                for (int i = 0; i < returnKeyRects.length; i++) {
                    int x = originalRects[i][0];
                    int y = originalRects[i][1];

                    returnKeyRects[i][0] = x;
                    returnKeyRects[i][1] = y;
                    returnKeyRects[i][2] = x + (originalRects[i][2] - originalRects[i][0]);
                    returnKeyRects[i][3] = y + (originalRects[i][3] - originalRects[i][1]);
                }
            }
        }

        return returnKeyRects;
    }

    /**
     * Saves the currently requested orientation in the shared static field before locking, so
     * removeAllViews can restore it. A failure is only logged.
     */
    protected void lockScreenOrientation() {
        // Lock Screen Orientation
        try {
            this.screenOrientation = this.activity.getRequestedOrientation();
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } catch (Exception e) {
            CtKMS2Log.logError("CtKMS2VirtualPINPad", "lockScreenOrientation: " + e.toString());
        }
    }

    /**
     * Takes down whichever pad is shown, waits for the UI thread to finish, restores the
     * orientation saved by lockScreenOrientation and clears the shared activity. On the UI thread,
     * runOnUiThread runs the removal at once, so the wait ends straight away. From another thread,
     * it polls until the posted work has run.
     */
    protected void removeAllViews() {
        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "removeAllView Start");

        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "relativeLayout Start");

                        if (pinPadLayout != null) {
                            // This empties the caller's layout of all its views, not only the
                            // keys.
                            pinPadLayout.removeAllViews();
                            pinPadLayout = null;
                        }
                    } catch (Exception e) {
                        CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
                        // Each block clears its field even when removal fails, so the wait loop
                        // below can end.
                        pinPadLayout = null;
                    }

                    try {
                        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "relativeLayout_image Start");

                        // The image layout is removed from its parent, the content frame, rather
                        // than emptied.
                        if (pinPadImageLayout != null) {
                            ((ViewGroup) pinPadImageLayout.getParent()).removeView(pinPadImageLayout);
                            pinPadImageLayout = null;
                        }
                    } catch (Exception e) {
                        CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
                        pinPadImageLayout = null;
                    }
                }
            });

        } catch (Exception e) {
            CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
            // If posting itself fails, for example with no activity set, both fields are cleared
            // here so the wait cannot stall.
            pinPadLayout = null;
            pinPadImageLayout = null;
        }

        // No timeout. An interrupt is swallowed and polling continues.
        while (pinPadLayout != null || pinPadImageLayout != null) {
            CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "waiting removeAllView...");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        // Restore the previous screen orientation
        try {
            // Resetting to Integer.MIN_VALUE after restoring makes a second call leave the
            // orientation alone.
            if (this.screenOrientation != Integer.MIN_VALUE) {
                this.activity.setRequestedOrientation(this.screenOrientation);
                this.screenOrientation = Integer.MIN_VALUE;
            }
        } catch (Exception e) {
            CtKMS2Log.logError("CtKMS2VirtualPINPad", "setRequestedOrientation: " + e.toString());
        }

        // The activity is static, so this clears it for every instance, and getKeyRects then falls
        // back on DeviceInfo's activity.
        this.activity = null;

        CtKMS2Log.logDebug("CtKMS2VirtualPINPad", "removeAllView end");
    }

    /**
     * Runs on the UI thread from the layout listener, once the keys are placed. It copies each
     * view's screen position and size into the matching slot, overwriting earlier bounds, and
     * reuses one array for every location. Slots 13 to 15 are read too, though no layout adds
     * their views. A failure is logged and stops the copying at that slot, so later slots keep
     * their old bounds.
     */
    private void updateKeyBounds() {
        int[] outLoc = new int[2];

        try {
            keyViews[0].getLocationOnScreen(outLoc);
            this.VKBD_0.x = outLoc[0];
            this.VKBD_0.y = outLoc[1];
            this.VKBD_0.width = keyViews[0].getWidth();
            this.VKBD_0.height = keyViews[0].getHeight();

            keyViews[1].getLocationOnScreen(outLoc);
            this.VKBD_1.x = outLoc[0];
            this.VKBD_1.y = outLoc[1];
            this.VKBD_1.width = keyViews[1].getWidth();
            this.VKBD_1.height = keyViews[1].getHeight();

            keyViews[2].getLocationOnScreen(outLoc);
            this.VKBD_2.x = outLoc[0];
            this.VKBD_2.y = outLoc[1];
            this.VKBD_2.width = keyViews[2].getWidth();
            this.VKBD_2.height = keyViews[2].getHeight();

            keyViews[3].getLocationOnScreen(outLoc);
            this.VKBD_3.x = outLoc[0];
            this.VKBD_3.y = outLoc[1];
            this.VKBD_3.width = keyViews[3].getWidth();
            this.VKBD_3.height = keyViews[3].getHeight();

            keyViews[4].getLocationOnScreen(outLoc);
            this.VKBD_4.x = outLoc[0];
            this.VKBD_4.y = outLoc[1];
            this.VKBD_4.width = keyViews[4].getWidth();
            this.VKBD_4.height = keyViews[4].getHeight();

            keyViews[5].getLocationOnScreen(outLoc);
            this.VKBD_5.x = outLoc[0];
            this.VKBD_5.y = outLoc[1];
            this.VKBD_5.width = keyViews[5].getWidth();
            this.VKBD_5.height = keyViews[5].getHeight();

            keyViews[6].getLocationOnScreen(outLoc);
            this.VKBD_6.x = outLoc[0];
            this.VKBD_6.y = outLoc[1];
            this.VKBD_6.width = keyViews[6].getWidth();
            this.VKBD_6.height = keyViews[6].getHeight();

            keyViews[7].getLocationOnScreen(outLoc);
            this.VKBD_7.x = outLoc[0];
            this.VKBD_7.y = outLoc[1];
            this.VKBD_7.width = keyViews[7].getWidth();
            this.VKBD_7.height = keyViews[7].getHeight();

            keyViews[8].getLocationOnScreen(outLoc);
            this.VKBD_8.x = outLoc[0];
            this.VKBD_8.y = outLoc[1];
            this.VKBD_8.width = keyViews[8].getWidth();
            this.VKBD_8.height = keyViews[8].getHeight();

            keyViews[9].getLocationOnScreen(outLoc);
            this.VKBD_9.x = outLoc[0];
            this.VKBD_9.y = outLoc[1];
            this.VKBD_9.width = keyViews[9].getWidth();
            this.VKBD_9.height = keyViews[9].getHeight();

            keyViews[10].getLocationOnScreen(outLoc);
            this.VKBD_10.x = outLoc[0];
            this.VKBD_10.y = outLoc[1];
            this.VKBD_10.width = keyViews[10].getWidth();
            this.VKBD_10.height = keyViews[10].getHeight();

            keyViews[11].getLocationOnScreen(outLoc);
            this.VKBD_11.x = outLoc[0];
            this.VKBD_11.y = outLoc[1];
            this.VKBD_11.width = keyViews[11].getWidth();
            this.VKBD_11.height = keyViews[11].getHeight();

            keyViews[12].getLocationOnScreen(outLoc);
            this.VKBD_12.x = outLoc[0];
            this.VKBD_12.y = outLoc[1];
            this.VKBD_12.width = keyViews[12].getWidth();
            this.VKBD_12.height = keyViews[12].getHeight();

            keyViews[13].getLocationOnScreen(outLoc);
            this.VKBD_13.x = outLoc[0];
            this.VKBD_13.y = outLoc[1];
            this.VKBD_13.width = keyViews[13].getWidth();
            this.VKBD_13.height = keyViews[13].getHeight();

            keyViews[14].getLocationOnScreen(outLoc);
            this.VKBD_14.x = outLoc[0];
            this.VKBD_14.y = outLoc[1];
            this.VKBD_14.width = keyViews[14].getWidth();
            this.VKBD_14.height = keyViews[14].getHeight();

            keyViews[15].getLocationOnScreen(outLoc);
            this.VKBD_15.x = outLoc[0];
            this.VKBD_15.y = outLoc[1];
            this.VKBD_15.width = keyViews[15].getWidth();
            this.VKBD_15.height = keyViews[15].getHeight();

        } catch (Exception e) {
            CtKMS2Log.logError("CtKMS2VirtualPINPad", e.toString());
        }
    }
}
