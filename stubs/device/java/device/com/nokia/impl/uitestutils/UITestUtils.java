/*
 * Stand-in phone: the natives of com.nokia.impl.uitestutils.UITestUtils. The phone's UI toolkit
 * is not part of this runtime: each call is written to the console ("UITestUtils <call>
 * <arguments>"), and a screenshot is a blank PNG image, "<name>.png" in the test's screenshot
 * folder, of the screen (settings screen.width, screen.height) or of the area asked for.
 */
package device.com.nokia.impl.uitestutils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import device.Handles;
import device.Settings;

public final class UITestUtils {
    private static final Handles<UITestUtils> sTests = new Handles<UITestUtils>();

    private File iScreenShotDir = Settings.root();

    private static void record(String aCall, Object... aArguments) {
        System.out.println("UITestUtils " + aCall + " " + Arrays.deepToString(aArguments));
    }

    private static boolean screenShot(int aId, String aName, int aWidth, int aHeight) {
        record("_getScreenShot", aName, aWidth, aHeight);
        File file = new File(sTests.get(aId).iScreenShotDir, aName + ".png");
        try {
            return ImageIO.write(new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            return false;
        }
    }

    private static int screen(String aSide, int aDefault) {
        return Settings.getInt("screen." + aSide, aDefault);
    }

    public static int _create(Object aThis, int aToolkitHandle, Object aPeer) {
        int id = sTests.put(new UITestUtils());
        record("_create", aToolkitHandle, id);
        return id;
    }

    public static void _dispose(Object aThis, int aToolkitHandle, Object aPeer, int aId) {
        record("_dispose", aId);
        sTests.remove(aId);
    }

    public static void _startTest(Object aThis, int aToolkitHandle, int aId, String aScreenLogDir) {
        record("_startTest", aId, aScreenLogDir);
        sTests.get(aId).iScreenShotDir = new File(aScreenLogDir);
        sTests.get(aId).iScreenShotDir.mkdirs();
    }

    public static void _endTest(Object aThis, int aToolkitHandle, int aId, boolean aOK, String aTestCaseName) {
        record("_endTest", aId, aOK, aTestCaseName);
    }

    public static void _log(Object aThis, int aToolkitHandle, int aId, String aMessage) {
        record("_log", aId, aMessage);
    }

    public static void _logResult(Object aThis, int aToolkitHandle, int aId, boolean aOK,
            String aSuccess, String aFailure) {
        record("_logResult", aId, aOK ? aSuccess : aFailure);
    }

    public static void _triggerKeyPressEvent(Object aThis, int aToolkitHandle, int aId, int aKeyCode,
            int aScanCode) {
        record("_triggerKeyPressEvent", aId, aKeyCode, aScanCode);
    }

    public static int _triggerKeyRepeatEvents(Object aThis, int aToolkitHandle, int aId, int aKeyCode,
            int aScanCode, int aRepeatEvents) {
        record("_triggerKeyRepeatEvents", aId, aKeyCode, aScanCode, aRepeatEvents);
        return 0;
    }

    public static int _triggerMediaKeyRepeatEvents(Object aThis, int aToolkitHandle, int aId,
            int aKeyCode, int aScanCode, int aRepeatTimeInMillis) {
        record("_triggerMediaKeyRepeatEvents", aId, aKeyCode, aScanCode, aRepeatTimeInMillis);
        return 0;
    }

    public static boolean _getScreenShot(Object aThis, int aToolkitHandle, int aId, String aScreenShot) {
        return screenShot(aId, aScreenShot, screen("width", 240), screen("height", 320));
    }

    public static boolean _getScreenShot(Object aThis, int aToolkitHandle, int aId, String aScreenShot,
            int aTypeToCompare, int aDisplayable) {
        return _getScreenShot(aThis, aToolkitHandle, aId, aScreenShot);
    }

    public static boolean _getScreenShot(Object aThis, int aToolkitHandle, int aId, String aScreenShot,
            int aTopLeftX, int aTopLeftY, int aBottomRightX, int aBottomRightY) {
        return screenShot(aId, aScreenShot, Math.max(1, aBottomRightX - aTopLeftX),
            Math.max(1, aBottomRightY - aTopLeftY));
    }

    public static void _triggerPointerDownEvent(Object aThis, int aToolkitHandle, int aId, int aX, int aY) {
        record("_triggerPointerDownEvent", aId, aX, aY);
    }

    public static void _triggerPointerUpEvent(Object aThis, int aToolkitHandle, int aId, int aX, int aY) {
        record("_triggerPointerUpEvent", aId, aX, aY);
    }

    public static void _triggerPointerDragEvent(Object aThis, int aToolkitHandle, int aId, int aX, int aY) {
        record("_triggerPointerDragEvent", aId, aX, aY);
    }

    public static void _changeQwertyInput(Object aThis, int aToolkitHandle, int aId, boolean aQwerty) {
        record("_changeQwertyInput", aId, aQwerty);
    }

    public static int _switchResolution(Object aThis, int aToolkitHandle, int aId, int aNumTimes, int aDelay) {
        record("_switchResolution", aId, aNumTimes, aDelay);
        return 0;
    }

    public static void _getBoundsOf(Object aThis, int aToolkitHandle, int aId, int aType, int[] aCoordinates) {
        record("_getBoundsOf", aId, aType);
    }

    public static void _allowScreenSaver(Object aThis, int aToolkitHandle, int aId, int aState) {
        record("_allowScreenSaver", aId, aState);
    }
}
