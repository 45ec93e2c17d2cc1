package CTOS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Builds key rectangles for an image-based PIN pad. It can scramble the digits and shift the whole
 * pad to a random position.
 */
public class CtKMS2CustomPINPadbyImage {
	
	/**
	 * Definition of data structure of virtual keypad
	 */
	public class VKBD {
		public int x; // left x of the key area. (unit: pixels)
	    public int y; // top y of the key area. (unit: pixels)
	    public int width; // width of the key area. (unit: pixels)
	    public int height; // height of the key area. (unit: pixels)
	    public File filepath; // the file path of key
	}
	
	/**
	 * Definition of data structure of virtual function key
	 */
	public class VKBD_EX {
		public int x;
		public int y;
		public int width;
		public int height;
		public byte value; // the function key value.
		public File filepath;
	}

	/**
	 * Definition of data structure of moving range
	 */
	public class MovingRange {
		public int topX;
		public int topY;
		public int bottomX;
		public int bottomY;
		public int offsetX;
		public int offsetY;
	}
	
	/**
	 * Layout of VKBD
	 */
	public VKBD VKBD_0 = new VKBD();
	public VKBD VKBD_1 = new VKBD();
	public VKBD VKBD_2 = new VKBD();
	public VKBD VKBD_3 = new VKBD();
	public VKBD VKBD_4 = new VKBD();
	public VKBD VKBD_5 = new VKBD();
	public VKBD VKBD_6 = new VKBD();
	public VKBD VKBD_7 = new VKBD();
	public VKBD VKBD_8 = new VKBD();
	public VKBD VKBD_9 = new VKBD();
	public VKBD VKBD_ENTER = new VKBD();
	public VKBD VKBD_CLEAR = new VKBD();
	public VKBD VKBD_CANCEL = new VKBD();

	/**
	 * function key definition
	 */
	public VKBD_EX VKBD_EX_FUNCTIONKEY1 = new VKBD_EX();
	public VKBD_EX VKBD_EX_FUNCTIONKEY2 = new VKBD_EX();
	public VKBD_EX VKBD_EX_FUNCTIONKEY3 = new VKBD_EX();
	
	/**
	 * Definition of custom PIN Pad Bounds
	 */
	private MovingRange movingRange = new MovingRange();
	/**
	 * Until setMovingRange is called, prepareLayout uses a default range instead of validating
	 * one.
	 */
	private boolean movingRangeSet = false;
	
	/**
	 * The labels of key.
	 */
	protected byte[] keyLabels;

	/**
	 * file path of key.
	 */
	protected File[] keyFiles;

	/**
	 * layout of -key in KMS2.
	 */
	protected static int[][] keyRects = new int[16][4];

	/**
	 * width and height of moving range
	 */
    private static int movingWidth, movingHeight;
	/**
	 * The X-coordinate of moving range
	 */
	private static int originX;
	/**
	 * The Y-coordinate of moving range
	 */
	private static int originY;
	
    /**
     * Last known FrameTopHeight and resolution, used when they cannot be acquired.
     */
	private static int lastFrameTopHeight = -1;
	
	/**
	 * The last known values are static, so every instance shares them.
	 */
	protected static int lastResolutionHeight = -1;
	
	protected static int lastResolutionWidth = -1;
	
    /**
     * FrameTopHeight and ResolutionHeight
     */
	public int frameTopHeight = 0;	
	
	public int resolutionHeight = -1;	
	
	public int resolutionWidth = -1;		

	/**
	 * Set up the moving range
	 * @param topX : top start X of the screen. (unit: pixels)
	 *		topY : top start Y of the screen. (unit: pixels)
	 *		bottomX : bottom end X of the screen. (unit: pixels)
	 *		bottomY : bottom end Y of the screen. (unit: pixels)
	 *		offsetX : moving step of X-coordinate. (unit: the number of pixels : steps)
	 *		offsetY : moving step of Y-coordinate. (unit: the number of pixels : steps)
	 */
	public void setMovingRange(int topX, int topY, int bottomX, int bottomY, int offsetX, int offsetY) {
		movingRange.topX = topX;
		movingRange.topY = topY;
		movingRange.bottomX = bottomX;
		movingRange.bottomY = bottomY;
		movingRange.offsetX = offsetX;
		movingRange.offsetY = offsetY;
		movingRangeSet = true;
		
	}
	
	/**
	 * Prepare the layout
	 *
	 * @throws CtKMS2Exception
	 *             <table broder="1">
	 *             <tr>
	 *             <td><b>Exception Code</b></td>
	 *             <td><b>Description</b></td>
	 *             </tr>
	 *             <tr>
	 *             <td>0x2901</td>
	 *             <td>The custom PIN Pad Bounds Set is wrong. topX should be less than resolutionWidth; topY should be less than (resolutionHeight - frameTopHeight); bottomX should less than resolutionWidth and more than (topX+movingWidth); bottomY should less than (resolutionHeight - frameTopHeight) and more than (topY+movingHeight); width of moving range must be more than width of PIN pad; height of moving range must be more than height of PIN pad; offset X and offsetY of moving rang cannot be both zero.</td>
	 *             </tr>
	 *             </table>
	 */
	protected void prepareLayout(Activity context) throws CtKMS2Exception {
		// The frame top is measured only while it is 0, so a value set by the caller is kept. If
		// measuring fails, the last measured value is reused; otherwise it stays 0.
		if (frameTopHeight == 0) {
			try {
				frameTopHeight = getStatusBarHeight(context) + getActionBarHeight(context);
			} catch (Exception e) {
				CtKMS2Log.logError("CtKMS2CustomPINPadbyImage", e.toString());
				if (lastFrameTopHeight != -1) {
					CtKMS2Log.logError("CtKMS2CustomPINPadbyImage", "use pre-parameter");	
					frameTopHeight = lastFrameTopHeight;
				}
			}

		}
		// Only nonzero heights are remembered, so a failed first measurement never stores 0.
		if (frameTopHeight != 0)
		{
			lastFrameTopHeight = frameTopHeight;
		}
		
		// Rebuilding keyRects clears the previous call's shift. It must happen before
		// computeMovingBounds reads them and before the offsets below are added.
		computeKeyRects();
		// keyLabels and keyFiles are parallel arrays and must stay index-aligned. The last three
		// slots take the function keys' values and images.
		keyLabels = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
				'A', 'R', 'C', VKBD_EX_FUNCTIONKEY1.value, VKBD_EX_FUNCTIONKEY2.value, VKBD_EX_FUNCTIONKEY3.value };
		keyFiles = new File[] { VKBD_1.filepath,
				VKBD_2.filepath, VKBD_3.filepath, VKBD_4.filepath, VKBD_5.filepath, VKBD_6.filepath, VKBD_7.filepath,
				VKBD_8.filepath, VKBD_9.filepath, VKBD_0.filepath, VKBD_ENTER.filepath, VKBD_CLEAR.filepath,
				VKBD_CANCEL.filepath, VKBD_EX_FUNCTIONKEY1.filepath, VKBD_EX_FUNCTIONKEY2.filepath, VKBD_EX_FUNCTIONKEY3.filepath };
		
		if (CtKMS2System.getPINScrambling().equals("true")) {
	        shuffleKeys();
		}
	        
		if (CtKMS2System.getPINPADMoving().equals("true")) {
			DisplayMetrics displayMetrics;
			boolean fakeResolution = false;

			// Takes the pad's origin and size from the unshifted rectangles.
			computeMovingBounds(); //generate cumputed width and height

			/**
			 *  determine the screen resolution, falling back to 1280 * 720
			 */
			
			if (resolutionHeight == -1 || resolutionWidth == -1) {
				
				// Resolution is queried only when the caller left either dimension at -1.
				// getRealMetrics reports the full display, system bars included.
				try {
					WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display mDisplay = mWindowManager.getDefaultDisplay();
					displayMetrics = new DisplayMetrics();
					mDisplay.getRealMetrics(displayMetrics);
					resolutionHeight = displayMetrics.heightPixels;
					resolutionWidth = displayMetrics.widthPixels;
				} catch (Exception e) {
					CtKMS2Log.logError("CtKMS2CustomPINPadbyImage", e.toString());
					if (lastResolutionHeight != -1) {
						CtKMS2Log.logError("CtKMS2CustomPINPadbyImage", "use pre-parameter");
						resolutionHeight = lastResolutionHeight;
						resolutionWidth = lastResolutionWidth;
					} else {
						fakeResolution = true;
					}
				}
			}
			// The fallback is 1280 high by 720 wide. It is not stored as last known, so a later
			// successful query replaces it.
			if (fakeResolution) {
				CtKMS2Log.logError("CtKMS2CustomPINPadbyImage", "use default value");
				resolutionHeight = 1280;
				resolutionWidth = 720;
			}
			else
			{
				lastResolutionHeight = resolutionHeight;
				lastResolutionWidth = resolutionWidth;
			}
			if (movingRangeSet) {
				validateMovingRange();
			} else {
				// Without a caller range, the pad may move anywhere below the frame top in 1-pixel
				// steps. An axis with no room to move gets offset 0, which keeps it fixed.
				movingRange.topX = 0;
				movingRange.topY = 0;
				movingRange.bottomX = resolutionWidth;
				movingRange.bottomY = resolutionHeight - frameTopHeight;
				movingRange.offsetX = (resolutionWidth > movingWidth) ? 1 : 0;
				movingRange.offsetY = (resolutionHeight - frameTopHeight > movingHeight) ? 1 : 0;
			}
			
			// This is the number of positions along each axis. Example: a range 720 wide, a pad
			// 600 wide and offsetX 10 give 12, so the left edge lands at topX plus 0 to 110. An
			// offset of 0 gives 1, which keeps that axis fixed.
			int moveStepX = (movingRange.offsetX == 0) ? 1 : ((movingRange.bottomX - movingRange.topX - movingWidth) / movingRange.offsetX);
			int moveStepY = (movingRange.offsetY == 0) ? 1 : ((movingRange.bottomY - movingRange.topY - movingHeight) / movingRange.offsetY);
			// One value in 0..65534 picks both axes: X uses rand % moveStepX and Y uses rand %
			// moveStepY.
			int rand = new SecureRandom().nextInt(0xFFFF);
			// Every key and both its edges get the same shift, so sizes and spacing are kept.
			// Subtracting the origin moves the pad's top-left corner to the chosen point.
			for (int i = 0; i < 16; i ++) {
				keyRects[i][0] += -originX + ((rand % moveStepX) * movingRange.offsetX + movingRange.topX);
				keyRects[i][1] += -originY + ((rand % moveStepY) * movingRange.offsetY + movingRange.topY);
				keyRects[i][2] += -originX + ((rand % moveStepX) * movingRange.offsetX + movingRange.topX);
				keyRects[i][3] += -originY + ((rand % moveStepY) * movingRange.offsetY + movingRange.topY);
			}

		}
		
	}
	
	/**
	 * Turns each key's x, y, width and height into left, top, right and bottom. The order is
	 * that of keyLabels and keyFiles: digits 1 to 9, then 0, enter, clear, cancel, then the three
	 * function keys. computeMovingBounds relies on indices 13 to 15.
	 */
	private void computeKeyRects() {
		// layout
		int[] keyRect_0 = new int[] { VKBD_0.x, VKBD_0.y,
				VKBD_0.x + VKBD_0.width,
				VKBD_0.y + VKBD_0.height };
		int[] keyRect_1 = new int[] { VKBD_1.x, VKBD_1.y,
				VKBD_1.x + VKBD_1.width,
				VKBD_1.y + VKBD_1.height };
		int[] keyRect_2 = new int[] { VKBD_2.x, VKBD_2.y,
				VKBD_2.x + VKBD_2.width,
				VKBD_2.y + VKBD_2.height };
		int[] keyRect_3 = new int[] { VKBD_3.x, VKBD_3.y,
				VKBD_3.x + VKBD_3.width,
				VKBD_3.y + VKBD_3.height };
		int[] keyRect_4 = new int[] { VKBD_4.x, VKBD_4.y,
				VKBD_4.x + VKBD_4.width,
				VKBD_4.y + VKBD_4.height };
		int[] keyRect_5 = new int[] { VKBD_5.x, VKBD_5.y,
				VKBD_5.x + VKBD_5.width,
				VKBD_5.y + VKBD_5.height };
		int[] keyRect_6 = new int[] { VKBD_6.x, VKBD_6.y,
				VKBD_6.x + VKBD_6.width,
				VKBD_6.y + VKBD_6.height };
		int[] keyRect_7 = new int[] { VKBD_7.x, VKBD_7.y,
				VKBD_7.x + VKBD_7.width,
				VKBD_7.y + VKBD_7.height };
		int[] keyRect_8 = new int[] { VKBD_8.x, VKBD_8.y,
				VKBD_8.x + VKBD_8.width,
				VKBD_8.y + VKBD_8.height };
		int[] keyRect_9 = new int[] { VKBD_9.x, VKBD_9.y,
				VKBD_9.x + VKBD_9.width,
				VKBD_9.y + VKBD_9.height };
		int[] keyRect_ENTER = new int[] { VKBD_ENTER.x,
				VKBD_ENTER.y,
				VKBD_ENTER.x + VKBD_ENTER.width,
				VKBD_ENTER.y + VKBD_ENTER.height };
		int[] keyRect_CLEAR = new int[] { VKBD_CLEAR.x,
				VKBD_CLEAR.y,
				VKBD_CLEAR.x + VKBD_CLEAR.width,
				VKBD_CLEAR.y + VKBD_CLEAR.height };
		int[] keyRect_CANCEL = new int[] { VKBD_CANCEL.x,
				VKBD_CANCEL.y,
				VKBD_CANCEL.x + VKBD_CANCEL.width,
				VKBD_CANCEL.y + VKBD_CANCEL.height };

		// function key layout
		int[] keyRect_FUNC1 = new int[] { VKBD_EX_FUNCTIONKEY1.x, VKBD_EX_FUNCTIONKEY1.y,
				VKBD_EX_FUNCTIONKEY1.x + VKBD_EX_FUNCTIONKEY1.width,
				VKBD_EX_FUNCTIONKEY1.y + VKBD_EX_FUNCTIONKEY1.height };
		int[] keyRect_FUNC2 = new int[] { VKBD_EX_FUNCTIONKEY2.x, VKBD_EX_FUNCTIONKEY2.y,
				VKBD_EX_FUNCTIONKEY2.x + VKBD_EX_FUNCTIONKEY2.width,
				VKBD_EX_FUNCTIONKEY2.y + VKBD_EX_FUNCTIONKEY2.height };
		int[] keyRect_FUNC3 = new int[] { VKBD_EX_FUNCTIONKEY3.x, VKBD_EX_FUNCTIONKEY3.y,
				VKBD_EX_FUNCTIONKEY3.x + VKBD_EX_FUNCTIONKEY3.width,
				VKBD_EX_FUNCTIONKEY3.y + VKBD_EX_FUNCTIONKEY3.height };

		keyRects = new int[][] { keyRect_1, keyRect_2,
				keyRect_3, keyRect_4, keyRect_5, keyRect_6, keyRect_7,
				keyRect_8, keyRect_9, keyRect_0, keyRect_ENTER, keyRect_CLEAR,
				keyRect_CANCEL, keyRect_FUNC1, keyRect_FUNC2, keyRect_FUNC3 };
	}
	
	/**
	 * Each broken rule throws 10497 (0x2901). Both offsets zero means the pad cannot move. A range
	 * exactly the pad's size leaves no room. An offset larger than the slack allows no second
	 * position. Resolution and pad size must be set before this runs.
	 */
	private void validateMovingRange() throws CtKMS2Exception {
		if (movingRange.offsetX == 0 && movingRange.offsetY == 0)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.bottomX < movingRange.topX)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.bottomY < movingRange.topY)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.topX > resolutionWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.topY > (resolutionHeight - frameTopHeight))
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.bottomX > resolutionWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.bottomY > (resolutionHeight - frameTopHeight))
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if ((movingRange.bottomX - movingRange.topX) < movingWidth
				|| (movingRange.bottomY - movingRange.topY) < movingHeight)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if ((movingRange.bottomX - movingRange.topX) - movingWidth == 0
				&& (movingRange.bottomY - movingRange.topY) - movingHeight == 0)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.offsetX > movingRange.bottomX - movingRange.topX - movingWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if (movingRange.offsetY > movingRange.bottomY - movingRange.topY - movingHeight)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
	}

	/**
	 * Shuffles only the ten digit slots, indices 0 to 9, in a Fisher-Yates pass. Control and
	 * function keys keep their places. Labels and files are swapped at the same index, so each
	 * image keeps its label.
	 */
	private void shuffleKeys() {
		Random rnd = new SecureRandom();
		for (int i = 9; i > 0; i--) {
			int index = rnd.nextInt(i + 1);
			// Simple swap
			byte label = keyLabels[index];
	            keyLabels[index] = keyLabels[i];
	            keyLabels[i] = label;
	            
	        File file = keyFiles[index];
	            keyFiles[index] = keyFiles[i];
	            keyFiles[i] = file;
		}
	}
	
	private void computeMovingBounds() {
		int maxX = 0;
		// With this starting value, any coordinate below 65535 replaces it. Digit and control keys
		// are always counted, so both the minimum and maximum are always set.
		int minX = 0xFFFF;
		int maxY = 0;
		int minY = 0xFFFF;
		int tmp = 0;

        // function keys without a value, or with value 'S', are left out of the bounds
        for (int i = 0; i < 16; i++) {
        	if (((i != 13) || ((VKBD_EX_FUNCTIONKEY1.value != -1) && (VKBD_EX_FUNCTIONKEY1.value != 'S'))) &&
        		((i != 14) || ((VKBD_EX_FUNCTIONKEY2.value != -1) && (VKBD_EX_FUNCTIONKEY2.value != 'S'))) &&
        		((i != 15) || ((VKBD_EX_FUNCTIONKEY3.value != -1) && (VKBD_EX_FUNCTIONKEY3.value != 'S')))
        	) {
	            if ((tmp = keyRects[i][2]) > maxX) maxX = tmp;
	            if ((tmp = keyRects[i][0]) < minX) minX = tmp;
	            if ((tmp = keyRects[i][3]) > maxY) maxY = tmp;
	            if ((tmp = keyRects[i][1]) < minY) minY = tmp;
        	}
        }
        // These are the size and top-left corner of the pad's bounding box. They are static, so
        // every instance shares them.
        movingWidth = (maxX - minX);
        movingHeight = (maxY - minY);
        originX = minX;
        originY = minY;
	}
	
	/**
	 * The top edge of the window's visible frame is taken as the status bar height.
	 */
	private int getStatusBarHeight(Activity context) {
	    Rect rect= new Rect();
	    Window window= context.getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(rect);
	    int statusBarHeight= rect.top;
	    CtKMS2Log.logDebug("CtKMS2CustomPINPadbyImage", "statusBarHeight: " + statusBarHeight);
	    return statusBarHeight;
	}
	
	/**
	 * The content view's top within the window is taken as the action bar height.
	 */
	private int getActionBarHeight(Activity context) {
	  int contentViewTop= context.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
	  CtKMS2Log.logDebug("CtKMS2CustomPINPadbyImage", "actionBarHeight: " + contentViewTop);
	  return contentViewTop;
	}
}
