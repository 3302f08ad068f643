package com.nokia.impl.uitestutils;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.midp.runtime.ToolkitInvoker;

/** Base class for UI test utilities.
 */
public class UITestUtils
{
    int iHandle;
    /**
     * Field initializers run before the constructor body, so the toolkit handle is already set
     * when _create is called.
     */
    int iToolkitHandle = getToolkitHandle();

    /**
     * Delay in milliseconds after each resolution change, used when the caller gives no delay.
     */
    private static final int RES_CHANGE_DEFAULT_DELAY = 5000;
    
    /**
     * Looks up the current toolkit and returns its native handle; called once per instance, from
     * the field initializer.
     */
    private int getToolkitHandle()
    {
        ToolkitInvoker invoker = ToolkitInvoker.getToolkitInvoker();
        Object tk = invoker.getToolkit();
        return invoker.toolkitGetHandle(tk);
    }
    
    /**
     * Runs once when the class is initialized, before any instance exists, so the native methods
     * are bound before the first _create call.
     */
    static
    {
        // Make sure the library is loaded by VM
        VmPort.getInstance()
            .System_loadLibrary("j9_23_uitestutils");
    }
    
    /** Constructor. */
    public UITestUtils()
    {
        // The returned handle is passed as aId to every later native call; this object is passed
        // as the native peer.
        iHandle = _create(iToolkitHandle, this);
    }
    
    /** Starts a test. To be called before test is started.
     * @param screenShotDir directory where screenshots are stored
     */
    public void startTest(String screenShotDir)
    {
        _startTest(iToolkitHandle, iHandle, screenShotDir);
    }
    
    /** Ends a test. To be called after test case is allready ran.
     * @param passed test passed/failed -flag
     * @param aTestCaseName testcase name.
     */
    public void endTest(boolean passed, String aTestCaseName)
    {
        _endTest(iToolkitHandle, iHandle, passed, aTestCaseName);
    }
    
    /** Logs a test message.
     * @param message message to be logged.
     */
    public void log(String message)
    {
        _log(iToolkitHandle, iHandle, message);
    }
    
    /** Logs test case result.
     * @param passed test passed/failed -flag
     * @param messagePassed message log, if test passes
     * @param messageFailed message log, if test fails
     */
    public void log(boolean passed, String messagePassed, String messageFailed)
    {
        _logResult(iToolkitHandle, iHandle, passed, messagePassed, messageFailed);
    }
    
    /** Triggers key press event.
     * @param aKey Key to be pressed.
     */
    public void triggerKeyPressEvent(Key aKey)
    {
        // Both the key code and the scan code of the Key are forwarded; neither is derived from
        // the other here.
        _triggerKeyPressEvent(iToolkitHandle, iHandle, aKey.keyCode, aKey.scanCode);
    }
    
    /**
     * Returns the native result unchanged.
     */
    public int triggerKeyRepeatEvents(Key aKey, int aRepeatEvents)
    {
        return _triggerKeyRepeatEvents(iToolkitHandle, iHandle, aKey.keyCode, aKey.scanCode, aRepeatEvents);
    }

    /**
     * Unlike triggerKeyRepeatEvents, the last argument is a duration in milliseconds, not a count
     * of events.
     */
    public int triggerMediaKeyRepeatEvents(Key aKey, int aRepeatTimeInMillis)
    {
        return _triggerMediaKeyRepeatEvents(iToolkitHandle, iHandle, aKey.keyCode, aKey.scanCode, aRepeatTimeInMillis);
    }
    
    /** Triggers pointer down event.
     * @param x x-coordinate of event
     * @param y y-coordinate of event
     */
    public void triggerPointerDownEvent(int x, int y)
    {
        _triggerPointerDownEvent(iToolkitHandle, iHandle, x, y);
    }
    
    /** Triggers pointer up event.
     * @param x x-coordinate of event
     * @param y y-coordinate of event
     */
    public void triggerPointerUpEvent(int x, int y)
    {
        _triggerPointerUpEvent(iToolkitHandle, iHandle, x, y);
    }
    
    /** Triggers pointer drag event.
     * @param x x-coordinate of event
     * @param y y-coordinate of event
     */
    public void triggerPointerDragEvent(int x, int y)
    {
        _triggerPointerDragEvent(iToolkitHandle, iHandle, x, y);
    }
    
    /** Saves a screenshot.
     * @param screenShotName name under which screen shot is saved.
     * @return true if screen shot succeeded.
     */
    public boolean getScreenShot(String screenShotName)
    {
        return _getScreenShot(iToolkitHandle, iHandle, screenShotName);
    }
    
    /** Save a screenshot of a comparison area.
     * @param screenShotName name under which screen shot is saved.
     * @param areaToCompare area to compare.
     * @param displayableType displayable type for comparison area.
     * @return true if screen shot succeeded.
     */
    public boolean getScreenShot(String screenShotName, int areaToCompare, int displayableType)
    {
        return _getScreenShot(iToolkitHandle, iHandle, screenShotName, areaToCompare, displayableType);
    }
    
    /** Save a screenshot of a comparison area.
     * @param screenShotName name under which screen shot is saved.
     * @param aTopLeftX top left x coordinate of comparison area.
     * @param aTopLeftY top left y coordinate of comparison area.
     * @param aBottomRightX bottom right x coordinate of comparison area.
     * @param aBottomRightY bottom right y coordinate of comparison area.
     * @return true if screen shot succeeded.
     */
    public boolean getScreenShot(String screenShotName, int aTopLeftX, int aTopLeftY, int aBottomRightX, int aBottomRightY)
    {
        return _getScreenShot(iToolkitHandle, iHandle, screenShotName, aTopLeftX, aTopLeftY, aBottomRightX, aBottomRightY);
    }
    
    /** Call this as last.
     */
    public void dispose()
    {
        // Passes the peer object as well as the handle, matching the arguments given to _create.
        _dispose(iToolkitHandle, this, iHandle);
    }
    
    /** Changes Qwerty input method
     * @param aQwerty boolean value 
     */
    public void changeQwertyInput(boolean aQwerty)
    {
        _changeQwertyInput(iToolkitHandle, iHandle, aQwerty);
    }
    
    /** Switch between full and half resolution.
     * Same as calling switchResolution(1);
     * @return result of the native switch, or -5 on invalid argument
     */
    public int switchResolution()
    {
        return switchResolution(1);
    }
    
    /**
     * Switches between full and half resolutions.
     * @param numTimes number of times resolution is switched. If even number, resolution is unaltered.
     * @return result of the native switch, or -5 if numTimes is not positive
     */
    public int switchResolution(int numTimes)
    {
        // Zero or negative counts return -5 without calling native code; for example, 2 switches
        // back to the starting resolution after two 5000 ms delays.
        return (numTimes > 0) ? _switchResolution(iToolkitHandle, iHandle, numTimes, RES_CHANGE_DEFAULT_DELAY) : -5;
    }
    
    /**
     * Switches between full and half resolutions. Uses the specified delay
     * between switches.
     * 
     * @param delay
     *            delay after resolution change in milliseconds.
     * 
     * @return result of the native switch, or -5 if delay is negative
     */
    public int switchResolutionWithDelay(int delay)
    {
        // A delay of 0 is accepted; always exactly one switch is made.
        return (delay >= 0) ? _switchResolution(iToolkitHandle, iHandle, 1, delay) : -5;
    }
    
    /**
     * Returns the bounds of the element specified as an argument.
     * @param type Type of UI element.
     * @param coordinates Preallocated array for storing the bounds.
     */
    public void getBoundsOf(int type, int[] coordinates)
    {
        // The native side writes the bounds into the caller's array, so it must be allocated and
        // large enough before the call.
        _getBoundsOf(iToolkitHandle, iHandle, type, coordinates);
    }

    /**
     * Disables screen saver.
     */
    public void disableScreenSaver()
    {
        // State 0 disallows the screen saver.
        _allowScreenSaver(iToolkitHandle, iHandle, 0);
    }

    /**
     * Enables screen saver.
     */
    public void enableScreenSaver()
    {
        // State 1 allows the screen saver again.
        _allowScreenSaver(iToolkitHandle, iHandle, 1);
    }
    
    //---------------------------------- native functions ----------------------------------
    
    private native int _create(int aToolkitHandle, UITestUtils aPeer);
        
    private native void _dispose(int aToolkitHandle, UITestUtils aPeer, int aId);
    
    private native void _startTest(int aToolkitHandle, int aId, String aScreenLogDir);

    private native void _endTest(int aToolkitHandle, int aId, 
            boolean aOK,
            String aTestCaseName);

    private native void _log(int aToolkitHandle, int aId, 
            String aMessage);

    private native void _logResult(int aToolkitHandle, int aId, 
            boolean aOK, 
            String aSuccess, String aFailure);
    
    private native void _triggerKeyPressEvent(int aToolkitHandle, int aId, int aKeyCode, int aScanCode);

    private native int  _triggerKeyRepeatEvents(int aToolkitHandle, int aId, 
            int aKeyCode, int aScanCode, int aRepeatEvents);

    private native int  _triggerMediaKeyRepeatEvents(int aToolkitHandle, int aId, 
            int aKeyCode, int aScanCode, int aRepeatTimeInMillis);
    
    private native boolean _getScreenShot(int aToolkitHandle, int aId, String aScreenShot);
    
    private native boolean _getScreenShot(int aToolkitHandle, int aId, String aScreenShot, int aTypeToCompare, int aDisplayable);
    
    private native boolean _getScreenShot(int aToolkitHandle, int aId, String aScreenShot, int aTopLeftX, int aTopLeftY, int aBottomRightX, int aBottomRightY);
    
    private native void _triggerPointerDownEvent(int aToolkitHandle, int aId, int aX, int aY);
    
    private native void _triggerPointerUpEvent(int aToolkitHandle, int aId, int aX, int aY);
    
    private native void _triggerPointerDragEvent(int aToolkitHandle, int aId, int aX, int aY);
    
    private native void _changeQwertyInput(int aToolkitHandle, int aId, boolean aQwerty);
    
    private native int _switchResolution(int aToolkitHandle, int aId, int aNumTimes, int aDelay);
    
    private native void _getBoundsOf(int aToolkitHandle, int aId, int aType, int[] aCoordinates);
    
    private native void _allowScreenSaver(int aToolkitHandle, int aId, int aState);
}
