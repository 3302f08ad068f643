/*
 * Carries one queued request or notification to an Application: iEvent holds one of the codes
 * below and picks the branch Application.event runs, while each non-int constructor sets that code
 * and fills the one payload field it needs. For example, new ApplicationEvent(aThrowable) gets
 * code 14 and is handled by uncaughtException. dispatch passes the event back to the Application.
 */
package com.galrara.j2me.midp.runtimeV2;

final class ApplicationEvent {
    static final int AUTO_START_REQUEST    = 1;
    static final int START_REQUEST         = 2;
    static final int STOP_REQUEST          = 3;
    static final int SHUTDOWN_REQUEST      = 4;
    static final int PAUSE_REQUEST         = 5;
    static final int RESUME_REQUEST        = 6;
    static final int TASK_REQUEST          = 7;
    static final int CONSTRUCTED           = 8;
    static final int STARTED               = 9;
    static final int STOPPED               = 10;
    static final int PAUSED                = 11;
    static final int RESUMED               = 12;
    /**
     * TIMED_OUT and the STOP, PAUSE and RESUME DISALLOWED codes have no case in Application.event,
     * so dispatching them does nothing.
     */
    static final int TIMED_OUT             = 13;
    static final int UNCAUGHT_EXCEPTION    = 14;
    static final int AUTO_START_DISALLOWED = 15;
    static final int START_DISALLOWED      = 16;
    static final int STOP_DISALLOWED       = 17;
    static final int PAUSE_DISALLOWED      = 18;
    static final int RESUME_DISALLOWED     = 19;
    static final int MAIL                  = 20;
    
    /**
     * Refers to another event, so events can be chained into a list.
     */
    ApplicationEvent      iQNext;
    int                   iEvent;
    ApplicationTask       iAction;
    AutoStartContext      iAutoStartContext;
    Mail                  iMail;
    Throwable             iThrowable;
    
    ApplicationEvent(int aType)           { iEvent = aType; }
    ApplicationEvent(ApplicationTask aAction)      { this(TASK_REQUEST); iAction = aAction;}
    ApplicationEvent(AutoStartContext aAutoStartContext) { this(AUTO_START_REQUEST); iAutoStartContext = aAutoStartContext; }
    ApplicationEvent(Mail aMail)          { this(MAIL); iMail = aMail; }
    ApplicationEvent(Throwable aThrowable){ this(UNCAUGHT_EXCEPTION); iThrowable = aThrowable; }

    public void dispatch(Application aApplication) { aApplication.event(this); }
}
