/*
 * A TimerTask that calls timedOut() on the Application it was built with each time its timer
 * fires.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.util.TimerTask;

public class ApplicationTimerTask
        extends TimerTask
{
    // Construction
    ApplicationTimerTask(Application aApplication)
    {
        iApplication = aApplication;
    }

    
    // from TimerTask
    public void run()
    {
        iApplication.timedOut();
    }
    
    private Application iApplication;
}
