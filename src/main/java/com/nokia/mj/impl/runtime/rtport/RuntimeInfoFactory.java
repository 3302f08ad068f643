package com.nokia.mj.impl.runtime.rtport;

/**
 * RuntimeInfoFactory class
 * Returns a reference to RuntimeInfo.
 */
public class RuntimeInfoFactory
{
    private static final String PORT_PROPERTY_NAME = "nokia.rt.port";

    private static RuntimeInfo sInstance;

    static
    {
        // The runtime port is chosen by this system property and defaults to "midp" when it is
        // unset.
        String implClass = System.getProperty(PORT_PROPERTY_NAME);

        if (implClass == null)
        {
            implClass = "midp";
        }

        try
        {
            Class cls = null;
            try
            {
                // Try to load plug-in implementation by name RuntimeInfoImpl in
                // package  com.nokia.mj.impl.runtime.rtport.<value of implClass variable>
                cls = Class.forName("com.nokia.mj.impl.runtime.rtport." +
                                    implClass + ".RuntimeInfoImpl");
            }
            catch (ClassNotFoundException ex)
            {
                // Try to load class with full name of implClass variable
                cls = Class.forName(implClass);
            }

            sInstance = (RuntimeInfo)cls.newInstance();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Failure here fails class initialisation, so every later use of this factory also
            // fails.
            throw new RuntimeException("Not able to instantiate RuntimeInfo class: " +
                                       ex);
        }
    }

    public static RuntimeInfo getRuntimeInfo()
    {
        // Single shared instance created during class initialisation; it is never null once the
        // class has loaded.
        return sInstance;
    }
}
