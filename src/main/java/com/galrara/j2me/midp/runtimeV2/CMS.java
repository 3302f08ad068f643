/*
 * Chooses and runs the AMS for the parsed arguments. It uses a TestAMS when -test was given, a
 * full AMS with a new AMSPolicy when both the suite id and the incarnation are nonzero, and
 * otherwise a StandaloneAMS. run then passes the same Args to the chosen AMS.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;

final class CMS
{

    // Constructor
    CMS(Runtime aRuntime, Framework aFramework)
    {
        iRuntime = aRuntime;
        iFramework = aFramework;
    }

    void run(Args aArgs)
    {
        AMS ams = getAMS(iFramework, aArgs);
        ams.run(aArgs);
    }

    private AMS getAMS(Framework aFramework, Args aArgs)
    {
        AMS ams = null;

        if (aArgs.iTest)
        {
            ams = new TestAMS();
        }
        else if ((aArgs.iMIDletSuiteId != 0) &&
                (aArgs.iMIDletSuiteIncarnation != 0))
        {
            ams = new AMS(iRuntime,
                    aFramework,
                    new AMSPolicy());
        }
        else
        {
            ams = new StandaloneAMS();
        }
        return ams;
    }

    private Runtime iRuntime;
    private Framework iFramework;
}
