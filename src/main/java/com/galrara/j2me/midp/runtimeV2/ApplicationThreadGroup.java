/*
 * A thread group from the com.galrara.lcdjava.lang package that also holds a settable reference to
 * an Application. The reference stays null until setApplication is called.
 */
package com.galrara.j2me.midp.runtimeV2;

/**
 * Subclass of ThreadGroup that carries the Application it belongs to.
 */
public final class ApplicationThreadGroup
    extends com.galrara.lcdjava.lang.ThreadGroup
{
    ApplicationThreadGroup(com.galrara.lcdjava.lang.ThreadGroup aParent, String aName)
    {
        super(aParent, aName);
    }

    Application getApplication()
    {
        return iApplication;
    }

    void setApplication(Application aApplication)
    {
        iApplication = aApplication;
    }

    private Application iApplication;
}
