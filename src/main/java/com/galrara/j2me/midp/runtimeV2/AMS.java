/*
 * Runs the application manager for one MIDlet suite: it builds the suite and its applications,
 * starts one on request, and then runs an event loop until no application is active. run(Args)
 * fixes the order of steps. initialize moves iState through stages 1 to 10 while it sets up
 * SystemAMS, the post office and mailbox, the suite with its security, the application table and
 * the framework services. The first start request is then queued, run() sets S_RUNNING and passes
 * each dequeued AMSEvent to event, and exit tears down. Application callbacks and incoming mail
 * are turned into events by the enqueue overloads, so the dispatch handlers and the
 * active-application count are touched only on the loop's thread.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.app.AMSListener;
import com.galrara.j2me.framework.service.midp.app.MIDPAMS;
import com.galrara.j2me.framework.service.midp.app.MIDPApplication;
import com.galrara.j2me.framework.service.midp.app.MIDPApplicationListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Registered with the framework as both the AMS and MIDPAMS service (see registerAMS); it listens
 * to every application it builds and receives mail sent to the "AMS" mailbox.
 */
public class AMS
    implements MIDPAMS, MIDPApplicationListener, MailBoxListener
{
    public MIDPApplication getCurrentApplication()
    {
        // Looks first at the thread itself and then at the thread's group, so threads an
        // application spawns inside its ApplicationThreadGroup still map back to it; a thread
        // matching neither throws instead of returning null.
        Thread t = Thread.currentThread();

        if(t instanceof ApplicationThread)
            return ((ApplicationThread)t).getApplication();

        com.galrara.lcdjava.lang.ThreadGroup tg = com.galrara.lcdjava.lang.ThreadExtensions.getThreadGroup(t);

        if(tg instanceof ApplicationThreadGroup)
            return ((ApplicationThreadGroup)tg).getApplication();

        throw new RuntimeException("AMS.getCurrentApplication() => null");
    }

    public void setCurrentApplication(MIDPApplication aApplication)
    {
        // Moves the calling thread into the application's thread group, which is what the second
        // lookup in getCurrentApplication reads back.
        Thread thread = Thread.currentThread();

        // The application's thread group must be a com.galrara.lcdjava.lang.ThreadGroup, or this
        // cast fails.
        com.galrara.lcdjava.lang.ThreadExtensions.
            setThreadGroup(thread,(com.galrara.lcdjava.lang.ThreadGroup)aApplication.getThreadGroup());
    }

    public com.galrara.j2me.framework.service.app.Application getApplication(String aName)
    {
        return null;
    }

    public com.galrara.j2me.framework.service.app.Application getApplicationByUid(int aUid)
    {       
        // Scans every table value. MIDlets are stored under two keys, so one may be visited twice,
        // but the first application whose UID matches is returned; null is returned when none
        // matches.
        for (Enumeration e = iApplicationTable.elements() ; e.hasMoreElements() ;) 
            {
                Application app = (Application)e.nextElement();
                if (app.getUID() == aUid)
                    return app;
            }
        
        return null;        
    }
    
    public com.galrara.j2me.framework.service.app.Application getApplication(String aProperty,String aValue)
    {
        // Only the CLASSNAME property is understood, and the value is used directly as a table
        // key; a numeric string finds nothing because ordinals are stored as Integer keys.
        if("CLASSNAME".equals(aProperty))
            return (Application)iApplicationTable.get(aValue);

        return null;
    }

    public MIDPApplication getApplicationUnderConstruction(String aClassName)
    {
        Thread t = Thread.currentThread();

        if(!(t instanceof ApplicationThread)) {
            throw new SecurityException();
        }

        Application application = ((ApplicationThread)t).getApplication();

        // The caller must be running on the ApplicationThread of that same application, the
        // application must be UNDER_CONSTRUCTION, and its class name must match. Otherwise a
        // SecurityException is thrown.
        if(application.getState() != ApplicationState.UNDER_CONSTRUCTION || !application.getClassName().equals(aClassName)) {
            throw new SecurityException();
        }

        return application;
    }

    public void addListener(AMSListener aListener)
    {
    }

    public void removeListener(AMSListener aListener)
    {
    }

    /**
     * Each lifecycle callback is only queued here; event, running on the AMS loop, decides what
     * each event type triggers.
     */
    public final void started(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_STARTED,aApplication);
    }

    public final void paused(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_PAUSED,aApplication);
    }

    public void resumed(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_RESUMED,aApplication);
    }

    public void stopped(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_STOPPED,aApplication);
    }

    public void timedOut(MIDPApplication aApplication)
    {
    }

    public void uncaughtException(MIDPApplication aApplication,Throwable aThrowable)
    {
    }

    public void autoStartDisallowed(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_AUTO_START_DISALLOWED,aApplication);
    }

    public void startDisallowed(MIDPApplication aApplication)
    {
        enqueue(E_APPLICATION_START_DISALLOWED,aApplication);
    }

    public boolean newMail(Mail aMail)
    {
        // During any initialization stage the mail is not queued and true is returned; once
        // running, the mail is queued as an E_MAIL event and false is returned.
        if(iState < S_RUNNING)
            return true;

        enqueue(aMail);

        return false;
    }

    MIDletApplication getMIDlet(String aClassName)
    {
        Object app = iApplicationTable.get(aClassName);

        // Content handler applications share this table but are filtered out, so a class name that
        // maps to one of them yields null.
        return app instanceof MIDletApplication ? (MIDletApplication)app : null;
    }

    MIDletSuite getMIDletSuite()
    {
        return iMIDletSuite;
    }

    boolean shouldConstruct(Application aApplication)
    {
        return iPolicy.shouldConstruct(aApplication);
    }

    boolean shouldConstruct(Application aApplication,AutoStartContext aContext)
    {
        // The application's own args are merged into the context before the checks, whatever their
        // outcome.
        aContext.addArgs(aApplication.getArgs());

        // Construction needs both the policy's consent and a passing permission check by the
        // suite's security for the context's permission and operation; any Throwable from
        // ensurePermission counts as a refusal, and iPermissionChecked is set only on success.
        if(iPolicy.shouldConstruct(aApplication)) {
            try {
                iMIDletSuite.getSecurity().ensurePermission(aContext.iPermission,aContext.iOperation,aContext.iOperationArgs);
                aContext.iPermissionChecked = true;
                return true;
            }
            catch(Throwable th) {
                return false;
            }
        }
        else
            return false;
    }

    boolean shouldAutoStart(Application aApplication,AutoStartContext aContext)
    {
        // The context is not consulted; the answer is the policy's plain shouldStart decision.
        return iPolicy.shouldStart(aApplication);
    }

    boolean shouldStart(Application aApplication)
    {
        return iPolicy.shouldStart(aApplication);
    }

    boolean shouldStop(Application aApplication)
    {
        return iPolicy.shouldStop(aApplication);
    }

    boolean shouldStop(Application aApplication,Throwable aUncaught)
    {
        return iPolicy.shouldStop(aApplication,aUncaught);
    }

    boolean shouldPause(Application aApplication)
    {
        return iPolicy.shouldPause(aApplication);
    }

    boolean shouldResume(Application aApplication)
    {
        return iPolicy.shouldResume(aApplication);
    }


    //
    // Constructs a content handler application and adds it to the application table.
    //
    void addContentHandlerApp(MIDletSuite aMIDletSuite, String aClassName, String aID)
    {
        // The application is stored under its class name only, with no ordinal key, and this AMS
        // is added as its listener so its callbacks are queued as events.
        Application app = makeContentHandlerApplication(aMIDletSuite, aClassName, aID);
        iApplicationTable.put(aClassName,app);
        app.addListener(this);
    }

    //
    // Removes content handler application from the applciation table.
    //
    void removeContentHandlerApp(String aClassName)
    {
        // The listener is detached before the entry is dropped; an unknown class name is ignored.
        Application app = (Application)iApplicationTable.get(aClassName);
        if (app != null) {
            app.removeListener(this);
            iApplicationTable.remove(aClassName);
        }
    }

    //
    // Returns true if the application is a content handler.
    //
    boolean isContentHandlerApp(com.galrara.j2me.framework.service.app.Application aApplication)
    {
        return aApplication instanceof ContentHandlerApplication;
    }

    //
    // Returns the ID of the content handler of the MIDlet if one exists,
    // otherwise the MIDlet ID.
    //
    String getAppID(MIDletApplication aMIDlet, String aClassName)
    {
        // A class that is also a content handler reports the handler ID, which takes precedence
        // over the MIDlet's own ID.
        String handlerID=iMIDletSuite.getContentHandlers().toId(aClassName);
        if (handlerID != null)
            return handlerID;
        else
            return aMIDlet.getMIDletID();
    }

    //
    // Returns the ID of the content handler for the given class name.
    //
    String getAppID(ContentHandlerApplication aHandler,String aClassName)
    {
        return iMIDletSuite.getContentHandlers().toId(aClassName);
    }

    //
    // Returns the global ThreadGroup for the AMS.
    //
    com.galrara.lcdjava.lang.ThreadGroup getThreadGroup() 
    {
        return iThreadGroup;
    }

    protected AMS(Runtime aRuntime,Framework aFramework,AMSPolicy aPolicy)
    {
        // Only the containers are built here; iSystemAMS, iPostOffice, iMIDletSuite and iMailBox
        // stay null until initialize runs.
        iRuntime = aRuntime;
        iFramework = aFramework;
        iPolicy = aPolicy;
        iApplicationTable = new Hashtable();
        iEventQueue = new AMSEventQueue();
        iTimer = new Timer();
        // Parent of every application thread group made by makeApplicationThreadGroup.
        iThreadGroup = new com.galrara.lcdjava.lang.ThreadGroup("AMS");
    }

    // Main entry point.
    //
    protected void run(Args aArgs)
    {
        // Kept for startApplication(AMSEvent), which reads its background flag on every start.
        iArgs = aArgs;
        initialize(aArgs);
        // The first request is only queued here; it is handled once run() has set S_RUNNING,
        // because event ignores everything in other states.
        startApplication(aArgs);
        run();
        // Reached only after the loop has seen S_SHUTDOWN.
        exit();
    }

    //
    // Initialization.
    //
    protected void initialize(Args aArgs)
    {
        // The order matters: the suite constructor takes the post office, the trust path queries
        // SystemAMS, the applications come from the suite, and the services are given the suite.
        initializeSystemAMS(aArgs);
        initializePostOffice();
        iMIDletSuite = initializeMIDletSuite(aArgs);
        initializeApplications(iMIDletSuite);
        initializeServices(aArgs,iMIDletSuite);
        // The listener is attached last; until run() sets S_RUNNING, newMail declines to queue
        // anything anyway.
        iMailBox.setListener(this);
    }

    //
    // Initializes SystemAMS.
    //
    protected void initializeSystemAMS(Args aArgs)
    {
        iState = S_INITIALIZING_STAGE_1;
        iExecutor = new AMSExecutor(this);
        // The executor is started first because SystemAMS is initialized with its handle, together
        // with the suite ID and incarnation.
        iExecutor.start(aArgs.iMIDletSuiteId,aArgs.iMIDletSuiteIncarnation);
        iSystemAMS = SystemAMS.initialize(iExecutor.getHandle(),aArgs.iMIDletSuiteId,aArgs.iMIDletSuiteIncarnation);
    }

    //
    // Initializes the mail system.
    //
    protected void initializePostOffice()
    {
        iState = S_INITIALIZING_STAGE_2;
        iPostOffice = new PostOffice(this);
        iMailBox = iPostOffice.createMailBox("AMS");
    }

    //
    // Initializes the MIDlet suite.
    //
    protected MIDletSuite initializeMIDletSuite(Args aArgs)
    {
        iState = S_INITIALIZING_STAGE_3;
        // getTrustLevel returns TL_UNKNOWN here, so the protection domain is always requested; a
        // subclass returning another level goes straight to the untrusted path, as does a null
        // domain.
        if(getTrustLevel() == TL_UNKNOWN) {
            String protectionDomainId = iSystemAMS.getProtectionDomain();
            if(protectionDomainId != null)
                return initializeTrusted(aArgs,protectionDomainId);
        }
        return initializeUntrusted(aArgs);
    }

    protected MIDletSuite initializeTrusted(Args aArgs,String aProtectionDomainId)
    {
        int certificateChainId = aArgs.iCertificateChainId;
        // A chain ID of 0 falls back to chain 1; for example, chain 1 reads the
        // MIDlet-Certificate-1-1 property below.
        if(certificateChainId == 0)
            certificateChainId = DEFAULT_CERTIFICATE_CHAIN_ID;
        MIDletSuite ms = new MIDletSuite(iFramework,iPostOffice,this,aArgs.iMIDletSuiteId,aArgs.iMIDletSuiteIncarnation,aArgs.iPath,aProtectionDomainId,certificateChainId,aArgs.iJar);
        ms.loadTrusted(aArgs.iJad,aArgs.iJadEncoding,aArgs.iJar);
        String encodedCertificate = ms.getProperty("MIDlet-Certificate-" + certificateChainId + "-1");
        // The certificate, policy name and protection domain select the trusted policy that
        // Security wraps; the suite keeps the result for later permission checks such as the one
        // in shouldConstruct.
        ms.setSecurity(Security.initialize(iFramework,ms,Runtime.RUNTIME.getTrustedSecurityPolicy(ms,encodedCertificate,SECURITY_POLICY_NAME,aProtectionDomainId,ms.getJarPath())));
        new Adapter(this,iPostOffice,ms);
        return ms;
    }

    protected MIDletSuite initializeUntrusted(Args aArgs)
    {
        // Untrusted suites pass no protection domain and a chain ID of 0.
        MIDletSuite ms = new MIDletSuite(iFramework,iPostOffice,this,aArgs.iMIDletSuiteId,aArgs.iMIDletSuiteIncarnation,aArgs.iPath,null,0,aArgs.iJar);
        ms.loadUntrusted(aArgs.iJad,aArgs.iJadEncoding,aArgs.iJar);
        ms.setSecurity(Security.initializeUntrusted(iFramework,ms,Runtime.RUNTIME.getUntrustedSecurityPolicy(ms,SECURITY_POLICY_NAME,ms.getJarPath())));
        new Adapter(this,iPostOffice,ms);
        return ms;
    }

    //
    // Initializes the applications in the MIDlet suite.
    //
    protected void initializeApplications(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_4;
        // MIDlets are built first so initializeContentHandlers can see which handler classes
        // already have MIDlet entries.
        initializeMIDlets(aMIDletSuite);
        initializeContentHandlers(aMIDletSuite);
    }

    //
    // Initializes the MIDlets in the MIDlet suite.
    //
    protected void initializeMIDlets(MIDletSuite aMIDletSuite)
    {
	MIDletMetadata[] midlets = aMIDletSuite.getMIDlets();
	int length = midlets.length;
	ContentHandlerTable handlers=aMIDletSuite.getContentHandlers();
 
        // Starts with i = 1, because MIDlet ordinals start with 1
        for(int i = 1; i < length; i++) {
	    Application application = null;
	    MIDletMetadata midletMetadata = midlets[i];
	    String className = midletMetadata.iClassName;
            // A MIDlet that is also a content handler gets the handler ID written into its
            // metadata; for example, with a three-entry array, entries 1 and 2 are built and entry
            // 0 is skipped.
            String handlerId = handlers.toId(className);
            if (handlerId != null)
                application = makeApplication(aMIDletSuite,midletMetadata,handlerId);
            else
                application = makeApplication(aMIDletSuite,midletMetadata);
	    // Each MIDlet is stored twice: under its Integer ordinal for getApplication(int) and under
	    // its class name for start requests and mail.
	    iApplicationTable.put(new Integer(midletMetadata.iOrdinal),application);
            iApplicationTable.put(className,application);
	    application.addListener(this);
        }
    }

    protected void initializeContentHandlers(MIDletSuite aMIDletSuite)
    {
        ContentHandlerTable handlers = aMIDletSuite.getContentHandlers();
        Enumeration classNames = handlers.getClassNames();

        while(classNames.hasMoreElements()) {
            String className = (String)classNames.nextElement();
            // A handler class that already has a MIDlet entry keeps it, so only handler-only
            // classes get a ContentHandlerApplication, stored under the class name alone.
            if(iApplicationTable.get(className) == null) {
                Application chApp = makeContentHandlerApplication(aMIDletSuite,className,
                                                                  handlers.toId(className));
                iApplicationTable.put(className,chApp);
                chApp.addListener(this);
            }
        }
    }

    protected void initializeServices(Args aArgs,MIDletSuite aMIDletSuite)
    {
        // Each step advances iState by one stage, from 5 for registration to 10 for RMS, in this
        // order.
        registerAMS();
        initializeConnectionService(aMIDletSuite);
        initializePushConnectionService(aMIDletSuite);
        initializeContentHandlerService(aMIDletSuite);
        initializeContentService(aMIDletSuite);
        initializeRMS(aMIDletSuite);
    }

    protected void registerAMS()
    {
        iState = S_INITIALIZING_STAGE_5;
        // The same object is registered under both service names, with the same PROFILE property.
        iFramework.registerService("com.galrara.j2me.framework.service.am.AMS",
                                   this,
                                   new String[][] {{"PROFILE","MIDP2.0"}});
        iFramework.registerService("com.galrara.j2me.framework.service.midp.app.MIDPAMS",
                                   this,
                                   new String[][] {{"PROFILE","MIDP2.0"}});
    }

    protected void initializeConnectionService(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_6;
        new ConnectionService(iRuntime,iFramework,iPostOffice,aMIDletSuite).initialize();
    }

    protected void initializePushConnectionService(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_7;
        new PushConnectionService(iRuntime,iFramework,iPostOffice,this,aMIDletSuite).initialize();
    }

    protected void initializeContentHandlerService(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_8;
        new ContentHandlerService(iRuntime,iFramework,iPostOffice,this,aMIDletSuite).initialize();
    }

    protected void initializeContentService(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_9;
        new ContentService(iRuntime,iFramework,iPostOffice,this,aMIDletSuite).initialize();
    }

    protected void initializeRMS(MIDletSuite aMIDletSuite)
    {
        iState = S_INITIALIZING_STAGE_10;
	new RMS(iRuntime,iFramework,iPostOffice,aMIDletSuite).initialize();
    }

    //
    // Trust level indicator.
    //
    protected int getTrustLevel()
    {
        // Fixed at TL_UNKNOWN here; initializeMIDletSuite uses this value to decide whether to
        // consult the protection domain.
        return TL_UNKNOWN;
    }

    //
    // Starts the application, either autostarting it, or in response to a Start request.
    //
    protected void startApplication(Args aArgs)
    {
        // At boot, only the alarm and connection events count as autostarts; any other event,
        // including the content handler ones, takes the plain start path, which ignores the event.
        if(isAutoStart(aArgs))
            autoStartApplication(aArgs.iAppClassName,aArgs.iAppUID,makeAutoStartContext(aArgs.iEvent));
        else
            startApplication(aArgs.iAppClassName,aArgs.iAppUID);
    }

    //
    // Starts an application in response to an autostart event.
    //
    protected void autoStartApplication(String aClassName,int aUID,AutoStartContext aContext)
    {
        // The UID is not carried into the event; an autostart names its application by class name
        // only.
        enqueue(new AMSEvent(E_AUTO_START_APP_REQUEST,aClassName,aContext));
    }

    //
    // Starts an application in response to a applicaiton start request
    //
    protected void startApplication(String aAppClassName,int aUID)
    {
        // A UID of 0 is later taken to mean the application's UID is left unchanged.
        enqueue(new AMSEvent(E_START_APP_REQUEST,aAppClassName,aUID));
    }

    //
    // Handles an "AutoStartApp" mail
    //
    protected void autoStartApp(String[] aArgs)
    {
        int argc = aArgs.length;
        String appClassName = null;
        String event = null;

        // Arguments are read as flag and value pairs: the index is advanced once inside the loop
        // to fetch the value and once by the loop itself, so ["-app", "Foo", "-event", "alarm"]
        // gives class Foo and event alarm. A known flag with no value abandons the whole request,
        // and an unknown flag skips the token after it.
        for(int i = 0; i < argc; i++) {

            String arg = aArgs[i];
            String nextArg = null;

            if(++i < argc)
                nextArg = aArgs[i];

            if(APP_ARG.equals(arg)) {
                if(nextArg == null)
                    return;
                appClassName = nextArg;
            }
            else if(EVENT_ARG.equals(arg)) {
                if(nextArg == null)
                    return;
                event = nextArg;
            }
            else if(UID_ARG.equals(arg)) {
                // An autostart does not use the uid.
                if(nextArg == null)
                    return;
            }
        }

        // A missing -app leaves the class name null, which findApplication reports; a missing
        // -event yields a context with an empty operation.
        enqueue(new AMSEvent(E_AUTO_START_APP_REQUEST,appClassName,makeAutoStartContext(event)));
    }

    //
    // Handles a "Start app" mail
    //
    protected void startApp(String[] aArgs)
    {
        int argc = aArgs.length;
        String appClassName = null;
        int uid = 0;

        // Uses the same pairing as autoStartApp; for example, ["-app", "Foo", "-uid", "7"] queues
        // Foo with UID 7, a UID that does not parse as an int drops the request, and no -uid
        // leaves 0.
        for(int i = 0; i < argc; i++) {

            String arg = aArgs[i];
            String nextArg = null;

            if(++i < argc)
                nextArg = aArgs[i];

            if(APP_ARG.equals(arg)) {
                if(nextArg == null)
                    return;
                appClassName = nextArg;
            }
            else if(UID_ARG.equals(arg)) {
                if(nextArg == null)
                    return;
                try {
                    uid = Integer.parseInt(nextArg); 
                } 
                catch(NumberFormatException ioex) {
                    return;
                }
            }
        }

        enqueue(new AMSEvent(E_START_APP_REQUEST,appClassName,uid));
    }

    //
    // Handles a "ShutdownApp" mail
    //
    protected void shutdownApp(String[] aArgs)
    {
        // Only the first argument is used, as a class-name key; ordinals are stored as Integer
        // keys, so a number here finds nothing and the mail has no effect.
        Application application = (Application)iApplicationTable.get(aArgs[0]);
        if(application != null)
            application.shutdown();
    }

    protected Application getApplication(int aMIDletOrdinal)
    {
        // Uses the Integer keys added in initializeMIDlets; content handler applications have no
        // such key.
        return (Application)iApplicationTable.get(new Integer(aMIDletOrdinal));
    }

    protected Application makeApplication(MIDletSuite aMIDletSuite,MIDletMetadata aMetadata)
    {
        return new MIDletApplication(this, aMIDletSuite, aMIDletSuite.makeAddress(aMetadata),
                                     makeApplicationThreadGroup(aMetadata.iName), aMetadata);
    }

    protected Application makeApplication(MIDletSuite aMIDletSuite,MIDletMetadata aMetadata,String aID)
    {
        //  Update the metadata with the content handler ID.
        aMetadata.iMIDletID = aID;
        return new MIDletApplication(this, aMIDletSuite, aMIDletSuite.makeAddress(aMetadata),
                                     makeApplicationThreadGroup(aMetadata.iName), aMetadata);
    }

    protected Application makeContentHandlerApplication(MIDletSuite aMIDletSuite,String aClassName,String aId)
    {
        // Content handlers pass no name, so string concatenation names their group
        // "null-ThreadGroup".
        return new ContentHandlerApplication(this,aMIDletSuite,aClassName,aId,makeApplicationThreadGroup(null));
    }
    

    protected ApplicationThreadGroup makeApplicationThreadGroup(String aAppName)
    { 
        // Every application group is a child of the AMS group made in the constructor; for
        // example, a MIDlet named Game gets "Game-ThreadGroup".
        return new ApplicationThreadGroup(iThreadGroup,aAppName + "-ThreadGroup");
    }

    //
    // Starts a timer to post back a timeout event from an application
    //
    protected void startApplicationTimer(ApplicationTimerTask aTask,long aTimeout)
    {
        // Runs the task once on the timer's own thread after aTimeout milliseconds; exit cancels
        // the timer, which drops any task not yet run.
        iTimer.schedule(aTask,aTimeout);
    }

    //
    // Enqueues an AMS event
    //
    protected void enqueue(int aType)
    {
        enqueue(new AMSEvent(aType));
    }

    //
    // Enqueues an AMS event
    //
    protected void enqueue(int aType,MIDPApplication aApplication)
    {
        enqueue(new AMSEvent(aType,aApplication));
    }

    //
    // Enqueues a Mail event
    //
    protected void enqueue(Mail aMail)
    {
        enqueue(new AMSEvent(E_MAIL,aMail));
    }

    //
    // Enqueues an event
    //
    protected void enqueue(AMSEvent aEvent)
    {
        // Every producer, including application callbacks and the mailbox, goes through here into
        // the one queue that run() drains.
        iEventQueue.enqueue(aEvent);
    }

    // This is the main event loop of the AMS. It simply dequeues events and
    // issues them to the state machine until the S_SHUTDOWN state is reached.
    //
    protected void run()
    {
        // S_RUNNING is set before the first dequeue, so requests queued during start-up, such as
        // the boot start request, are handled and not ignored.
        iState = S_RUNNING;
        iSystemAMS.notifyRunning();
        while(iState != S_SHUTDOWN)
            event(iEventQueue.dequeue());
        // Indicate to the midletsuite that the AMS is now shutting down.
        iMIDletSuite.post("AMS", "MS.AMSShutdown",new byte[0]);
    }

    protected void event(AMSEvent aEvent)
    {
        // Events are acted on only in S_RUNNING; types with no case below, such as started, paused
        // and resumed, are dequeued with no effect.
        switch(iState) {

            case S_RUNNING:

                switch(aEvent.iType) {
                    case E_AUTO_START_APP_REQUEST:
                        // Each start or autostart request counts as one active application,
                        // whether or not the class name is in the table. findApplication takes it
                        // back off for an application that is already active; the stopped and
                        // disallowed handlers do for the others.
                        iActiveApplicationCount++;
                        autoStartApplication(aEvent);
                        break;
                    case E_START_APP_REQUEST:
                    	// Counted up front, in the same way as the autostart case above.
                    	iActiveApplicationCount++;
                        startApplication(aEvent);
                        break;
                    case E_APPLICATION_STOPPED:
                        applicationStopped(aEvent);
                        break;
                    case E_APPLICATION_AUTO_START_DISALLOWED:
                        autoStartDisallowed(aEvent);
                        break;
                    case E_APPLICATION_START_DISALLOWED:
                        startDisallowed(aEvent);
                        break;
                    // Queued by a handler when the count returns to 0; handling it ends the loop.
                    case E_NO_RUNNABLE_APPLICATIONS:
                        noRunnableApplications();
                        break;
                    case E_MAIL:
                        mail(aEvent.iMail);
                        break;
                }
                break;
        }
    }

    //
    // Auto-starts an application in response to an autostart request
    //
    protected void autoStartApplication(AMSEvent aEvent)
    {
        Application application = findApplication(aEvent);
        if(application != null)
            application.autoStart(aEvent.iContext);
        else
            autoStartDisallowed(aEvent);
    }

    //
    // Starts an application in response to a Start request
    //
    protected void startApplication(AMSEvent aEvent)
    {
        Application application = findApplication(aEvent);
        if(application != null) {
            // The background flag comes from the boot arguments for every start, including starts
            // requested later by mail.
            application.startInBackground(iArgs.iStartInBackground);
            // A UID of 0 leaves the application's current UID in place.
            if(aEvent.iUID != 0)
                application.setUID(aEvent.iUID);
            application.start();
        }
        else
            startDisallowed(aEvent);
    }

    //
    // Finds the application a start request names; a request for no application of the suite
    // is reported and refused, so that it does not count as active. A request for an application
    // that is not idle starts nothing, so it does not count either.
    //
    private Application findApplication(AMSEvent aEvent)
    {
        // A null class name skips the lookup, because Hashtable.get(null) throws
        // NullPointerException.
        Application application = aEvent.iClassName != null ? (Application)iApplicationTable.get(aEvent.iClassName) : null;
        if(application == null)
            System.err.println("AMS: no application " + aEvent.iClassName + " in the suite");
        else if(application.getState() != ApplicationState.UNINSTANTIATED)
            iActiveApplicationCount--;
        return application;
    }

    //
    // Handles the application started event
    //
    protected void applicationStarted(Application aApplication)
    {
    }

    //
    // Handles a fully stopped application
    //
    protected void applicationStopped(AMSEvent aEvent)
    {
        // The runtime is told of the stop before the count is updated.
        Runtime.RUNTIME.issueApplicationStoppedCallback(aEvent.iApplication);

    	// The count is decremented and then tested for exactly 0. For example, a single MIDlet
    	// goes to 1 on its start request and back to 0 here, which queues
    	// E_NO_RUNNABLE_APPLICATIONS; events already ahead of it in the queue are still dispatched
    	// first.
    	iActiveApplicationCount--;
	
    	if(iActiveApplicationCount == 0)
    		enqueue(E_NO_RUNNABLE_APPLICATIONS);
    }

    //
    // Handles any autostart disallowed event
    //
    protected void autoStartDisallowed(AMSEvent aEvent)
    {
    	// Paired with the increment made when the request arrived; for example, an autostart for
    	// an unknown class takes the count from 0 to 1 and back to 0 here, which shuts the AMS
    	// down.
    	iActiveApplicationCount--;
    	if(iActiveApplicationCount == 0)
    		enqueue(E_NO_RUNNABLE_APPLICATIONS);
    }

    //
    // Handles any start disallowed event
    //
    protected void startDisallowed(AMSEvent aEvent)
    {
    	// Follows the same rule as autoStartDisallowed, for plain start requests.
    	iActiveApplicationCount--;
    	if(iActiveApplicationCount == 0)
    		enqueue(E_NO_RUNNABLE_APPLICATIONS);
    }

    protected void noRunnableApplications()
    {
        // The loop in run() checks the state after the current event and stops, so any events
        // still queued are not handled.
        iState = S_SHUTDOWN;
    }

    //
    // Handles a mail event
    //
    protected void mail(Mail aMail)
    {
        String subject = aMail.getSubject();
        String args = null;
        try {

            // The body is decoded as UTF-8; the checked UnsupportedEncodingException is an
            // IOException, which the catch below only prints.
            args = new String(aMail.getBody(),"UTF-8");

            if(START_APP_SUBJECT.equals(subject))
                startApp(parseArgs(args));
	    else if(AUTO_START_APP_SUBJECT.equals(subject))
		autoStartApp(parseArgs(args));
            // The shutdown subject is tested apart from the start chain; because the three subject
            // constants differ, at most one of them matches.
            if(SHUTDOWN_APP_SUBJECT.equals(subject))
                shutdownApp(parseArgs(args));
        }
        catch(IOException ioex) {
            ioex.printStackTrace();
        }
    }
    
    //
    // Handles a MIDletSuite crash
    //
    protected void crashed()
    {
        switch(iState) {
        }
    }

    //
    // Exit cleanup.
    //
    protected void exit()
    {
        // The suite is cleaned up and the timer cancelled before SystemAMS is told of the
        // shutdown.
        iMIDletSuite.cleanup();
        iTimer.cancel();
        iSystemAMS.notifyShutdown();
    }

    //
    // Indicates that the content handler application with the given class name
    // was not found in the suite or not accessible.
    //
    protected void contentHandlerApplicationNotFound(String aClassName)
    {
    }

    //
    // Indicates that the midlet with the given ordinal was not found in the suite
    // or not accessible.
    //
    protected void midletApplicationNotFound(int aMIDletOrdinal)
    {
    }

    //
    // Posts an internal mail
    //
    void internalMail(InternalMail aMail)
    {
        // Delivered through this AMS's own post office.
        iPostOffice.internalMail(aMail);
    }

    //
    // Sends an internal mail through SystemAMS
    //
    void sendMail(InternalMail aMail)
    {
        // Serialized with write() and handed to SystemAMS instead of the local post office.
        iSystemAMS.mail(aMail.write());
    }

    //
    // Splits a mail body into space-separated arguments
    //
    String[] parseArgs(String aRawArgs)
    {
        Vector parts = new Vector();
        int current = 0;
        int length = aRawArgs.length();
        // 0: between arguments, 1: inside an argument
        int state = 0;
        int start = 0;
        char c;
        String part;

        // State 0 skips spaces; the first non-space character records start and enters state 1,
        // and the next space closes the argument. Only the space character separates arguments, so
        // tabs stay inside them. For example, " -app  Foo" gives ["-app", "Foo"].
        while(current < length) {

            c = aRawArgs.charAt(current);

            switch(state) {

                case 0:
                    if(c != ' ') {
                        start = current;
                        state = 1;
                    }
                    break;
                case 1:
                    if(c == ' ') {
                        part = aRawArgs.substring(start,current);
                        parts.addElement(part);
                        state = 0;
                    }    
                    break;
            }

            current++;
        }

        // An argument that runs to the end of the string has no closing space and is added here;
        // an empty or all-space string gives an empty array.
        if(state == 1) {
            part = aRawArgs.substring(start,current);
            parts.addElement(part);
        }

        int argc = parts.size();
        String[] args = new String[argc];

        for(int i = 0; i < argc; i++)
        args[i] = (String)parts.elementAt(i);

        return args;
    }

    private boolean isAutoStart(Args aArgs)
    {
        String event = aArgs.iEvent;
        // Only alarm and connection count as autostarts; a null event means a plain start.
        return event != null && (ALARM_EVENT.equals(event) || CONNECTION_EVENT.equals(event)); 
    }

    private AutoStartContext makeAutoStartContext(String aEvent)
    {
        AutoStartContext context = new AutoStartContext();
        // The push-registry permission is the default and is replaced only for the three content
        // handler events.
        context.iPermission = AUTO_INVOCATION_PERMISSION;

        // Each event picks its operation; an unknown or null event gets an empty operation with
        // the default permission, since equals(null) is false for every constant.
        if(ALARM_EVENT.equals(aEvent))
            context.iOperation = ALARM_AUTO_LAUNCH;
        else if(CH_REQUEST_EVENT.equals(aEvent)) {
            context.iOperation = CH_REQUEST_AUTO_LAUNCH;
            context.iPermission = "javax.microedition.content.ContentHandler";
        }
        else if(CH_RESPONSE_EVENT.equals(aEvent)) {
            context.iOperation = CH_RESPONSE_AUTO_LAUNCH;
            context.iPermission = "javax.microedition.content.ContentHandler";
        }
        else if(CH_RESTART_EVENT.equals(aEvent)) {
            context.iOperation = CH_RESTART_AUTO_LAUNCH;
            context.iPermission = "javax.microedition.content.ContentHandler";
        }
        else if(CONNECTION_EVENT.equals(aEvent))
            context.iOperation = CONNECTION_AUTO_LAUNCH;
        else
            context.iOperation = "";

        return context;
    }

    protected Runtime  iRuntime;

    protected Framework iFramework;

    protected AMSPolicy iPolicy;

    protected SystemAMS       iSystemAMS;

    protected AMSExecutor      iExecutor;

    protected AMSEventQueue   iEventQueue;

    /**
     * Root group for all application thread groups.
     */
    protected com.galrara.lcdjava.lang.ThreadGroup iThreadGroup;

    /**
     * Keys are mixed: MIDlets are stored under Integer ordinals and String class names, and
     * content handlers under class names alone; the values are Application objects.
     */
    protected Hashtable iApplicationTable;

    /**
     * Moves through the S_ constants in increasing order: stages 1 to 10 during initialize,
     * S_RUNNING in run(), and S_SHUTDOWN once no application is active; newMail compares it
     * numerically.
     */
    protected int iState;

    /**
     * Requests received, minus requests refused, requests for already active applications, and
     * stopped applications; the loop ends when this reaches 0.
     */
    protected int iActiveApplicationCount;

    /**
     * Created in the constructor and cancelled in exit; startApplicationTimer schedules tasks on
     * it.
     */
    protected Timer iTimer;

    protected PostOffice iPostOffice;

    /**
     * The mailbox named "AMS"; this object is its listener, and newMail turns each arrival into an
     * E_MAIL event.
     */
    protected MailBox iMailBox;

    //
    // The current MIDlet Suite.
    //
    protected MIDletSuite iMIDletSuite;

    //
    // Args passed in from bootstrapping code.
    //
    private Args iArgs;

    //
    // Event types.
    //
    private static final int E_AUTO_START_APP_REQUEST                   =  1;
    /**
     * The values only need to be distinct; event switches on them, and the enqueue overloads wrap
     * them in AMSEvent.
     */
    private static final int E_START_APP_REQUEST                        =  2;
    private static final int E_AUTO_START_MIDLET_REQUEST                =  3;
    private static final int E_START_MIDLET_REQUEST                     =  4;
    private static final int E_APPLICATION_STARTED                      =  5;
    private static final int E_APPLICATION_PAUSED                       =  6;
    private static final int E_APPLICATION_RESUMED                      =  7;
    private static final int E_APPLICATION_STOPPED                      =  8;
    private static final int E_APPLICATION_AUTO_START_DISALLOWED        =  9;
    private static final int E_APPLICATION_START_DISALLOWED             = 10;
    private static final int E_NO_RUNNABLE_APPLICATIONS                 = 11;
    private static final int E_MAIL                                     = 12;
    
    //
    // Internal AMS states.
    //
    private static final int S_INITIALIZING_STAGE_1                     =  1; // SystemAMS is initialized.
    private static final int S_INITIALIZING_STAGE_2                     =  2; // Post office is initialized.
    private static final int S_INITIALIZING_STAGE_3                     =  3; // MIDlet suites are initialized.
    private static final int S_INITIALIZING_STAGE_4                     =  4; // Applications are initialized.
    private static final int S_INITIALIZING_STAGE_5                     =  5; // AMS registered as service.
    private static final int S_INITIALIZING_STAGE_6                     =  6; // Connection service is initialized.
    private static final int S_INITIALIZING_STAGE_7                     =  7; // Push connection service is initialized.
    private static final int S_INITIALIZING_STAGE_8                     =  8; // Content handler services is initialized.
    private static final int S_INITIALIZING_STAGE_9                     =  9; // Content services is initialized.
    private static final int S_INITIALIZING_STAGE_10                    = 10; // RMS is initialized.
    private static final int S_RUNNING                                  = 11; // Running.
    private static final int S_SHUTTING_DOWN                            = 12; // Shutting down.
    private static final int S_SHUTDOWN                                 = 13; // No runnable applications remain.

    //
    // Defauls certificate chain ID
    //
    private static final int DEFAULT_CERTIFICATE_CHAIN_ID = 1;

    //
    // Standard Security Policy name
    //
    private static final String SECURITY_POLICY_NAME = "midp2_rp";

    //
    // Trust levels.
    // 
    protected static final int TL_UNKNOWN = 0;
    protected static final int TL_NONE    = 1;

    // Args and values.
    //
    protected static final String APP_ARG   = "-app";
    /**
     * These flags are read as pairs by startApp and autoStartApp; the event values are also
     * matched against the boot event in isAutoStart and makeAutoStartContext.
     */
    protected static final String EVENT_ARG = "-event";
    protected static final String UID_ARG   = "-uid";
    protected static final String ALARM_EVENT = "alarm";
    protected static final String CH_REQUEST_EVENT = "ch_request";
    protected static final String CH_RESPONSE_EVENT = "ch_response";
    protected static final String CH_RESTART_EVENT = "ch_restart";
    protected static final String CONNECTION_EVENT = "connection";

    //
    // AMS mail subjects.
    //
    protected static final String START_APP_SUBJECT      = "AMS.StartApp";
    /**
     * mail dispatches on these subjects; the mail body holds the space-separated arguments that
     * parseArgs splits.
     */
    protected static final String AUTO_START_APP_SUBJECT = "AMS.AutoStartApp";
    protected static final String SHUTDOWN_APP_SUBJECT   = "AMS.ShutdownApp";

    //
    // Permission for autostart invocations.
    //
    protected static final String AUTO_INVOCATION_PERMISSION = "javax.microedition.io.PushRegistry";

    //
    // Permission operations for autostart invocations.
    //
    protected static final String ALARM_AUTO_LAUNCH          = "com.galrara.midp.runtime.autolaunch.alarm";
    /**
     * These operation names are passed with the permission to ensurePermission in shouldConstruct,
     * and makeAutoStartContext chooses one for each event.
     */
    protected static final String CH_REQUEST_AUTO_LAUNCH     = "com.galrara.midp.runtime.autolaunch.ch_request";
    protected static final String CH_RESPONSE_AUTO_LAUNCH    = "com.galrara.midp.runtime.autolaunch.ch_response";
    protected static final String CH_RESTART_AUTO_LAUNCH     = "com.galrara.midp.runtime.autolaunch.ch_restart";
    protected static final String CONNECTION_AUTO_LAUNCH     = "com.galrara.midp.runtime.autolaunch.connection";

}
