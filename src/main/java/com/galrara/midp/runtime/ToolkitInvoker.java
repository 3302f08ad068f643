package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.Application;

/**
 * The runtime's way to the phone's UI toolkit, which serves every application of the VM.
 */
public final class ToolkitInvoker {
    /**
     * One invoker serves the whole VM, as the toolkit does.
     */
    private static final ToolkitInvoker sInvoker = new ToolkitInvoker();

    private ToolkitInvoker() {
    }

    public static ToolkitInvoker getToolkitInvoker() {
        return sInvoker;
    }

    /**
     * Prepares the toolkit for an application about to be constructed.
     */
    public void createToolkit(Application aApplication) {
        // The toolkit is prepared from the application name alone.
        _createToolkit(aApplication.getAppName());
    }

    /**
     * @return the toolkit, null if no application has created it
     */
    public Object getToolkit() {
        return _getToolkit();
    }

    /**
     * @return the native handle of the toolkit, 0 for none
     */
    public int toolkitGetHandle(Object aToolkit) {
        // A null toolkit gives 0 without a native call.
        return aToolkit != null ? _getHandle(aToolkit) : 0;
    }

    private static native void _createToolkit(String aApplicationName);

    private static native Object _getToolkit();

    private static native int _getHandle(Object aToolkit);
}
