/*
 * Stand-in phone: a table of the objects that the phone's natives hand to Java as int handles,
 * 1 and up; 0 is never a handle.
 */
package device;

import java.util.HashMap;
import java.util.Map;

public final class Handles<T> {
    private final Map<Integer, T> iObjects = new HashMap<Integer, T>();
    private int iNext = 1;

    public synchronized int put(T aObject) {
        int handle = iNext++;
        iObjects.put(handle, aObject);
        return handle;
    }

    public synchronized T get(int aHandle) {
        return iObjects.get(aHandle);
    }

    public synchronized T remove(int aHandle) {
        return iObjects.remove(aHandle);
    }
}
