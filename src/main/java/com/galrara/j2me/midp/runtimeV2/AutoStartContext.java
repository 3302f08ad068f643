package com.galrara.j2me.midp.runtimeV2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Structure for state retained while an autostart task is
 * scheduled on the event queue.
 *
 */
final class AutoStartContext
{
    /**
     * True if autostart is about to run for the first time at startup.
     */
    boolean iFirst;

    /**
     * A permission that the autostart action entails, or null.
     */
    String iPermission;

    /**
     * True if the permission the iPermission field references
     * was refused.
     */
    boolean iPermissionRefused;

    /**
     * Whether a permission decision is known.
     */
    boolean iPermissionChecked;

    String iOperation;

    String[] iOperationArgs;

    /**
     * Appends the table entries as flat key/value pairs. For example, two existing args plus a
     * 2-entry table gives an array of length 6.
     */
    void addArgs(Hashtable aArgs)
    {
        if (aArgs != null)
        {
            int nArgs = iOperationArgs == null ? 0 : iOperationArgs.length;
            int newArgsSize = aArgs.size();
            // Each entry takes two slots, one for the key and one for the value.
            String[] newArgs = new String[nArgs + newArgsSize + newArgsSize];

            if (nArgs > 0)
            {
                System.arraycopy(iOperationArgs, 0, newArgs, 0, nArgs);
            }

            Enumeration keys = aArgs.keys();

            for (int i = nArgs; keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                String value = (String)aArgs.get(key);

                newArgs[i++] = key;
                newArgs[i++] = value;
            }

            iOperationArgs = newArgs;
        }
    }
}
