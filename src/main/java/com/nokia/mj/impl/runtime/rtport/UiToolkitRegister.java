package com.nokia.mj.impl.runtime.rtport;

/**
 * Runtime external UI toolkit register.
 *
 */
public interface UiToolkitRegister
{
    /**
     * Register external UI toolkit
     *
     */
    void registerUiToolkit(String aId);

    /**
     * Unregister external UI toolkit
     *
     */
    void unregisterUiToolkit(String aId);

    /**
     * Return registered UI toolkits
     *
     */
    String[] getRegisteredUiToolkits();

    /**
     * Check if UI toolkit is in foreground
     *
     */
    boolean isToolkitForeground();

    /**
     * Set UI toolkit in foreground
     *
     */
    void setToolkitForeground(boolean aIsForeground);
}
