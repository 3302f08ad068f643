package com.nokia.impl.uitestutils;

/** A key that UITestUtils presses: its key code and its scan code.
 */
public class Key
{
    public int keyCode;
    public int scanCode;

    /**
     * Both codes are kept as given; nothing here checks their range.
     */
    public Key(int aKeyCode, int aScanCode)
    {
        keyCode = aKeyCode;
        scanCode = aScanCode;
    }
}
