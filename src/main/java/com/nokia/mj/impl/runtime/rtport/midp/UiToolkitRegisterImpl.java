package com.nokia.mj.impl.runtime.rtport.midp;

import com.nokia.mj.impl.runtime.rtport.RuntimeInfo;
import com.nokia.mj.impl.runtime.rtport.UiToolkitRegister;

/**
 * Runtime external UI toolkit register.
 *
 */
public class UiToolkitRegisterImpl implements UiToolkitRegister
{
    private static final String TOOLKIT_DENIED_MESSAGE =
        "Only one UI toolkit can be used at a time.";
    private static final String NO_TOOLKIT_REGISTERED =
        "No UI toolkit registered.";

    private String allowedId = null;

    private boolean toolkitForeground = false;

    /**
     * Register external UI toolkit.
     *
     */
    public void registerUiToolkit(String id)
    {
        // Only one toolkit allowed, deny others.
        if (allowedId == null)
        {
            allowedId = id;
        }
        else if (!allowedId.equals(id))
        {
            throw new RuntimeException(TOOLKIT_DENIED_MESSAGE);
        }
    }

    /**
     * Unregister external UI toolkit.
     *
     */
    public void unregisterUiToolkit(String id)
    {
        // Intentionally does nothing; the first registered toolkit stays allowed.
    }

    /**
     * Return registered UI toolkits.
     *
     */
    public String[] getRegisteredUiToolkits()
    {
        if (allowedId == null)
        {
            // Empty array, not null, when nothing has registered yet; otherwise the array holds
            // exactly one entry.
            return new String[0];
        }
        else
        {
            String[] toolkits = new String[1];
            toolkits[0] = allowedId;
            return toolkits;
        }
    }

    /**
     * Check if UI toolkit is in foreground.
     *
     */
    public boolean isToolkitForeground()
    {
        return toolkitForeground;
    }

    /**
     * Set UI toolkit in foreground.
     *
     */
    public void setToolkitForeground(boolean isForeground)
    {
        // Plain flag with no check of which toolkit sets it.
        toolkitForeground = isForeground;
    }

    /*
     * The runtime info reference is not used.
     */
    UiToolkitRegisterImpl(RuntimeInfo info)
    {
    }

}
