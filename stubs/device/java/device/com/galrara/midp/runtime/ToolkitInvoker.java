/*
 * Stand-in phone: the natives of com.galrara.midp.runtime.ToolkitInvoker. The phone's UI
 * toolkit is not part of this runtime; a plain object stands for it, made when the first
 * application is constructed.
 */
package device.com.galrara.midp.runtime;

public final class ToolkitInvoker {
    private static Object sToolkit;

    public static synchronized void _createToolkit(String aApplicationName) {
        if (sToolkit == null) {
            sToolkit = new Object();
        }
    }

    public static synchronized Object _getToolkit() {
        return sToolkit;
    }

    public static int _getHandle(Object aToolkit) {
        return 1;
    }
}
