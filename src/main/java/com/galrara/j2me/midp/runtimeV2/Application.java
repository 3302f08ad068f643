package com.galrara.j2me.midp.runtimeV2;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.j2me.framework.service.app.Container;
import com.galrara.j2me.framework.service.midp.app.MIDPApplication;
import com.galrara.j2me.framework.service.midp.app.MIDPApplicationListener;
import com.galrara.lcdjava.lang.SystemExtensions;
import com.galrara.lcdjava.lang.ThreadExtensions;
import com.galrara.midp.runtime.ToolkitInvoker;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet application whose lifecycle is a state machine driven by events queued to its own
 * ApplicationThread; every transition runs on that thread, one event at a time.
 */
public abstract class Application implements MIDPApplication, MailBoxListener {
	
	// Identifies the VM property whose value sets the application processor (app thread)'s priority
	private final static String APP_PRIORITY_PROPERTY_NAME = "nokia.vm.app.priority";
       
    protected AMS                      iAMS;                    // The AMS to which this belongs
    protected ApplicationThreadGroup   iThreadGroup;            // The H/W thread group in which this application thread runs
    protected MIDletSuite              iMIDletSuite;            // The MIDlet suite of which this application is an instance
    protected int                      iUID;                    // This Application's unique ID
    protected String                   iAddress;                // This Application's address
    protected int                      iState;                  // This Application's state
    /**
     * Declared but not read in this class; uncaughtException keeps its own local copy of the prior
     * state.
     */
    protected int                      iStatePriorToDestroyAttempt;
    protected ApplicationThread        iThread;                 // The S/W thread running this Application
    protected Object                   iThreadSync;
    protected Object                   iTimedOutSync;
    protected ApplicationListeners     iListeners;              // The listeners to this Application
    protected ApplicationTask          iCurrentAction;          // The action currently being performed for a task request
    protected MIDletInvoker            iInvoker;                // Used for invoking methods on this Application's MIDlet object
    protected MIDlet                   iMIDlet;                 // This Application's MIDlet object
    protected Hashtable                iTransientProperties;    // This Application's transient properties
    protected MailBox                  iMailbox;  
    private boolean iStartInBackground = false;
    /**
     * Upper bound in milliseconds handed to the AMS timer around pause, resume, stop and shutdown
     * callbacks, so 5000 ms.
     */
    private static final int iTimerTimeout = 5*1000; // 5 seconds
    protected static final String                   GET_ARGS_SUBJECT = "A.GetArgs";
    protected static final String                   STARTED_SUBJECT = "A.Started";
    protected static final String                   STOPPED_SUBJECT = "A.Stopped";
    protected static final String                   UID_SUBJECT = "A.UID";
    
    
    // Gets this Application's MIDlet object (may be null)
    public MIDlet            getMIDlet()                        { return iMIDlet; }
    
    // Gets this Application's Container
    public Container         getContainer()                     { 
    	return iMIDletSuite; 
    }
    
    // Gets the named Service from this Application's MIDlet-Suite
    public com.galrara.j2me.framework.Service getService(String aServiceName)    { 
    	return iMIDletSuite.getService(aServiceName); 
    }
    
    // Executes the given Runnable in the context of the internal Application thread
    public void              task(Runnable aTask)               { 
    	enqueue(new ApplicationEvent(new MIDletTask(aTask))); 
    }
    
    // Adds the given ApplicationListener to notifications from this Application
    public void              addListener(com.galrara.j2me.framework.service.app.ApplicationListener aListener) { 
    	iListeners.addListener(aListener); 
    }
    
    // Removes the given ApplicationListener from notifications from this Application
    public void              removeListener(com.galrara.j2me.framework.service.app.ApplicationListener aListener) { 
    	iListeners.removeListener(aListener); 
    }
    
    // Adds the given MIDPApplicationListener to notifications from this Application
    public void              addListener(MIDPApplicationListener aListener) { 
    	iListeners.addListener(aListener); 
    }
    
    // Removes the given MIDPApplicationListener from notifications from this Application
    public void              removeListener(MIDPApplicationListener aListener) { 
    	iListeners.removeListener(aListener); 
    }
    
    public Hashtable         getAppProperties()                 { 
    	return iMIDletSuite.getAppProperties();
    }
    
    public String            getAppHome()                       { 
    	return iMIDletSuite.getHome(); 
    }
    
    public InputStream       getResourceAsStream(String aResourceName) throws IOException {
        return iMIDletSuite.getResourceAsStream(getClass(), aResourceName);
    }
    
    public Object            getTransientProperty(String aProperty) { 
    	return iTransientProperties.get(aProperty); 
    }
    
    public void              putTransientProperty(String aProperty,
                                                  Object aValue) { 
    	iTransientProperties.put(aProperty, aValue);
    }
    
    public void              midletTask(Runnable aTask) { 
    	enqueue(new ApplicationEvent(new MIDletTask(aTask))); 
    }
    
    public void              task(ApplicationTask aTask) { 
    	enqueue(new ApplicationEvent(aTask)); 
    }
    
    /**
     * A result of -1 from checkPermission is treated as undecided, and the user setting is then
     * read without prompting.
     */
    public int               checkPermission(String aPermission) {
        Security MIDletSuiteSecurity = iMIDletSuite.getSecurity();
        int permission = MIDletSuiteSecurity.checkPermission(aPermission);
        if(permission == -1) {
            permission = MIDletSuiteSecurity.getUserPermissionDoNotPrompt(aPermission);
        }
        return permission;
    }
    
    public String            getAppProperty(String aKey) { 
    	return iMIDletSuite.getAppProperty(aKey); 
    }
    
    // Gets the name of this Application's MIDlet class
    public abstract String getClassName();
    
    // Gets this Application's state
    public int               getState()                         { 
    	return iState;
    }
    
    // Gets this Application's S/W thread group
    public Object        getThreadGroup() { 
    	return iThreadGroup; }
    
    // Gets this Application's unique ID
    public int               getUID()                           { 
    	return iUID; 
    }
    
    // Enqueues a pause request on this Application
    public void              pause()   { 
    	enqueue(new ApplicationEvent(ApplicationEvent.PAUSE_REQUEST)); 
    }
    
    // Enqueues a resume request on this Application
    public void              resume()  { 
    	enqueue(new ApplicationEvent(ApplicationEvent.RESUME_REQUEST)); 
    }
    
    // Enqueues a shutdown request on this Application
    public void              shutdown() { 
    	// Dispatcher threads are reduced here and restored only in stopped(ApplicationEvent) once
    	// the stop completes.
    	SystemExtensions.diminishDispatcherThreads();
    	enqueue(new ApplicationEvent(ApplicationEvent.SHUTDOWN_REQUEST)); 
    }
    
    public abstract boolean platformRequest(String aUrl) throws ConnectionNotFoundException;
    
    // Processes notification by this Application's MIDletInvoker that the Application has paused
    public void              paused()   { 
    	enqueue(new ApplicationEvent(ApplicationEvent.PAUSED)); 
    }
    
    // Processes notification by this Application's MIDletInvoker that the Application has stopped
    public void              stopped() { 
    	SystemExtensions.diminishDispatcherThreads(); 
    	enqueue(new ApplicationEvent(ApplicationEvent.STOPPED)); 
    }
    
    //
    // Called when a Mail is sent to this application's address
    //
    public boolean           newMail(Mail aMail) { 
    	// A reply stays in the box for the thread that asked: it takes it with getMail(true), even
    	// when the reply comes before it waits.
    	if (((InternalMail) aMail).isReply()) return true;
    	// Returning false after queueing; the mail is handled later on the application thread, and
    	// only while it is RUNNING.
    	enqueue(new ApplicationEvent(aMail)); return false; 
    }
    
    public void              post(String aFrom,
                                  String aSubject,
                                  byte[] aBody) { iMIDletSuite.post(getAddress(), aFrom, aSubject, aBody); }
	
    // Enqueues the given AutoStartContext in this Application (as part of auto-start processing)
    void                     autoStart(AutoStartContext aContext) { enqueue(new ApplicationEvent(aContext)); }
    
    // Gets this Application's address
    abstract String          getAddress();
    
    // Gets this Application's Java-Application-Selection provided args
    Hashtable                getArgs() {
    	// Posts a request to its own address and then blocks on the mailbox for the reply, so this
    	// must not run on the thread that delivers that reply.
    	iMIDletSuite.post(iAddress, iAddress, GET_ARGS_SUBJECT,null);
    	Hashtable  args = null;
		   InternalMail incoming = (InternalMail) iMailbox.getMail(true);
        // Returns null when the reply is an error or carries an empty body.
        if (!incoming.isError()) {
        	args = unmarshallArgs(incoming);
        }
        return args;
    }
    
    // Sets this Application's UID
    void                     setUID(int aUID) { iUID = aUID; }
    
    // Enqueues a start request on this Application
    void                     start() { enqueue(new ApplicationEvent(ApplicationEvent.START_REQUEST)); }
    
    // Processes notification by this Application's MIDletInvoker that the Application has raised the given uncaught exception
    void                     uncaughtException(Throwable aThrowable) { enqueue(new ApplicationEvent(aThrowable)); }
    
    // Creates an Application object for the given AMS, MIDlet suite, address and thread group
    protected Application(AMS aAMS, MIDletSuite aMIDletSuite, String aAddress, ApplicationThreadGroup aThreadGroup) {
        super();
        iAMS             = aAMS;
        iMIDletSuite     = aMIDletSuite;
        iAddress         = aAddress;
        // The idle, not-constructed state, which stopped() returns to.
        iState           = ApplicationState.UNINSTANTIATED;
        iThreadGroup     = aThreadGroup;
        iThreadGroup.setApplication(this);
        iThreadSync      = new Object();
        iListeners       = new ApplicationListeners();
        iTransientProperties = new Hashtable();
    }
    
    //
    // Called when the Application times out while attempting to start
    //
    protected void           timedOut() { }
    
    // Called to process the given event
    // Defers processing to the currently active state
    protected void event(ApplicationEvent aEvent) {
        
        // Event codes with no case, such as TIMED_OUT or the STOP, PAUSE and RESUME DISALLOWED
        // codes, are dropped silently.
        switch(aEvent.iEvent) {                          
            case ApplicationEvent.AUTO_START_REQUEST:       autoStartRequest(aEvent);       break;
            case ApplicationEvent.START_REQUEST:            startRequest(aEvent);           break;
            case ApplicationEvent.STOP_REQUEST:             stopRequest(aEvent);            break;
            case ApplicationEvent.SHUTDOWN_REQUEST:         shutdownRequest(aEvent);        break;
            case ApplicationEvent.PAUSE_REQUEST:            pauseRequest(aEvent);           break;
            case ApplicationEvent.RESUME_REQUEST:           resumeRequest(aEvent);          break;
            case ApplicationEvent.TASK_REQUEST:             taskRequest(aEvent);            break;
            case ApplicationEvent.CONSTRUCTED:              constructed(aEvent);            break;
            case ApplicationEvent.STARTED:                  started(aEvent);                break;
            case ApplicationEvent.STOPPED:                  stopped(aEvent);                break;
            case ApplicationEvent.PAUSED:                   paused(aEvent);                 break;
            case ApplicationEvent.RESUMED:                  resumed(aEvent);                break;
            case ApplicationEvent.UNCAUGHT_EXCEPTION:       uncaughtException(aEvent);      break;
            case ApplicationEvent.AUTO_START_DISALLOWED:    iListeners.notifyAutoStartDisallowed(this);   break;
            case ApplicationEvent.START_DISALLOWED:         iListeners.startDisallowed(this);             break;           
            case ApplicationEvent.MAIL:                     mail(aEvent);                   break;
        }
    }
    
    //
    // Processes an autoStart request (queued after construction) depending on current state
    // 
    protected void autoStartRequest(ApplicationEvent aEvent) {
    	// Only UNINSTANTIATED (construct) and CONSTRUCTED act on an auto-start request; in any other
    	// state it is ignored.
    	switch (iState) {
    	 case ApplicationState.UNINSTANTIATED:
    		 if (iAMS.shouldConstruct(this, aEvent.iAutoStartContext))
    		 {
    			 // After construction the same event is queued again, so it comes back in CONSTRUCTED
    			 // and the start check is applied.
    			 constructAction(aEvent);
    		 }
    		 else {
    			 enqueue(ApplicationEvent.AUTO_START_DISALLOWED);
    		 }
    		 break;
    	 
    	 case ApplicationState.CONSTRUCTED:
   		 if (iAMS.shouldAutoStart(this, aEvent.iAutoStartContext))
   		 {
   			 startAction();
   		 }
   		 else {
   			 enqueue(ApplicationEvent.AUTO_START_DISALLOWED);
   		 }
   		 break;
    	}
    }
    
    // Processes a start request depending on current state
    protected void startRequest(ApplicationEvent aEvent) {
    	switch (iState) {
    	 case ApplicationState.UNINSTANTIATED:
    		 if (iAMS.shouldConstruct(this))
    		 {
    			 constructAction(aEvent);
    		 }
    		 else {
    			 enqueue(ApplicationEvent.START_DISALLOWED);
    		 }
    		 break;
    	 
    	 case ApplicationState.CONSTRUCTED:
   		 if (iAMS.shouldStart(this))
   		 {
   			 startAction();
   		 }
   		 else {
   			 enqueue(ApplicationEvent.START_DISALLOWED);
   		 }
   		 break;
    	}
    }
    
    //
    // Constructs this Application's MIDlet class
    //
    protected void constructAction(ApplicationEvent aEvent) {
        // Thirty seconds, passed to a hook that does nothing in this class.
        startActionTimer(30000L);

        Thread currentThread = Thread.currentThread();
        int oldPriority = currentThread.getPriority();				
        
        try {
            // Set before the toolkit and the MIDlet are created, so a failure here reaches
            // uncaughtException in UNDER_CONSTRUCTION, with iMIDlet possibly still null.
            iState = ApplicationState.UNDER_CONSTRUCTION;            
            // Prepare toolkit and graphics thread resources
            ToolkitInvoker.getToolkitInvoker().createToolkit(this);
            
            // Raise this app processor's priority appropriately before attempting object construction.
            int appProcessorPriority = SystemExtensions.getIntProperty(APP_PRIORITY_PROPERTY_NAME,Thread.NORM_PRIORITY);
            currentThread.setPriority(appProcessorPriority);	
            /* Construct an instance of the MIDlet class                    */
            Main.markTime("Class_forName.");

            iMIDlet = (MIDlet) VmPort.getInstance().Class_forName(getClassName()).newInstance();
            Main.markTime("Class_forName Done.");
            iInvoker = MIDletInvoker.getMIDletInvoker();

            // CONSTRUCTED must be queued ahead of the original request so that the state is CONSTRUCTED when
            // the request is handled again.
            enqueue(ApplicationEvent.CONSTRUCTED);
            enqueue(aEvent);
            
        } catch (Throwable th) {
        	// Failures, including errors from class loading, become UNCAUGHT_EXCEPTION events
        	// rather than propagating, so the priority reset below always runs.
        	enqueue(new ApplicationEvent(th));
        }
        
        // Reset this app processor thread's priority before leaving
        currentThread.setPriority(oldPriority);	
        
        stopActionTimer();
    }
    
    //
    // Starts this Application's MIDlet
    //
    protected void startAction() {
        // A MIDletStateChangeException from startApp restores this state, CONSTRUCTED or PAUSED, instead
        // of stopping the application.
        int statePriorToStartAttempt = iState;
        
        Thread currentThread = Thread.currentThread();
        int oldPriority = currentThread.getPriority();
        
        try {
            /* Start this Application's MIDlet                              */
            iState = ApplicationState.STARTING;

            // Raise this app processor's priority appropriately before attempting to start app
            int appProcessorPriority = SystemExtensions.getIntProperty(APP_PRIORITY_PROPERTY_NAME,Thread.NORM_PRIORITY);
            currentThread.setPriority(appProcessorPriority);
            
            iInvoker.invokeStartApp(iMIDlet);
            
            enqueue(ApplicationEvent.STARTED);
        }
        catch (MIDletStateChangeException ascex) {
            iState = statePriorToStartAttempt;
        }
        catch (Throwable th) {
            // Any other failure in startApp goes straight into the stop path with the Throwable as
            // its cause.
            stopAction(th);
        }

        // Reset this app processor thread's priority before leaving
        currentThread.setPriority(oldPriority);
        
        stopActionTimer();
    }
    
    // Processes a stop request depending on current state
    protected void stopRequest(ApplicationEvent aEvent) {
    	switch (iState) {
    	 case ApplicationState.RUNNING:
    	 case ApplicationState.PAUSED:
    		 stopAction(aEvent.iThrowable);
    		 break;
    	}
    }
    
    //
    // Stops this Application's MIDlet
    // 
    protected void stopAction(Throwable aTh){
    	if (iAMS.shouldStop(this, aTh)) {
    		ApplicationTimerTask timerTask = new ApplicationTimerTask(this);
    		int statePriorToDestroyAttempt = iState;
    		try {
    			iAMS.startApplicationTimer(timerTask, iTimerTimeout);
    			// Set to STOPPING before destroyApp so that an exception event raised during the call
    			// finds the stopping state.
    			iState = ApplicationState.STOPPING;
    			iInvoker.invokeDestroyApp(iMIDlet,false);

    			enqueue(ApplicationEvent.STOPPED);
    		}
    		catch (MIDletStateChangeException mscex) {
    			// A refused conditional destroy leaves the MIDlet in its previous state
    			iState = statePriorToDestroyAttempt;
    		}
    		catch (Throwable th) {
    			enqueue(ApplicationEvent.STOPPED);
    		}

    		/* Cancel the timer task                                    */
    		timerTask.cancel();
    	}
    	else {
    		enqueue(ApplicationEvent.STOP_DISALLOWED);
    	}
    }
    
    // Processes a shutdown request depending on current state
    protected void shutdownRequest(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.UNDER_CONSTRUCTION:
            case ApplicationState.PAUSING:
            case ApplicationState.RESUMING:
                // Constructing, pausing or resuming: the event that ends this state is already
                // queued, so the request waits behind it.
                enqueue(aEvent);
                break;
            case ApplicationState.CONSTRUCTED:
            case ApplicationState.STARTING:
            case ApplicationState.RUNNING:
            case ApplicationState.PAUSED: {  
                ApplicationTimerTask timerTask = new ApplicationTimerTask(this);
                try {
                    iAMS.startApplicationTimer(timerTask, iTimerTimeout);
                    // Shutdown uses unconditional destroy and queues STOPPED even when destroyApp
                    // throws, so shutdown always ends the application.
                    iState = ApplicationState.STOPPING;
                    iInvoker.invokeDestroyApp(iMIDlet, true);
                    enqueue(ApplicationEvent.STOPPED);
                } catch (Throwable th) {
                    enqueue(ApplicationEvent.STOPPED);
                }
                timerTask.cancel();
                break;
            }    
        }
    }
    
    /**
     * Does nothing for a MIDlet.
     * @exception ApplicationStateChangeException
     */
    protected void shutdownApplication() throws ApplicationStateChangeException {
    	// Do nothing in MIDLET
    }
    

    
    //
    // Processes a pause request depending on current state
    // 
    protected void pauseRequest(ApplicationEvent aEvent) {
    	switch (iState) {
    	case ApplicationState.RUNNING:
    		pauseAction();
    		break;
    	}
    }
    
    // Pauses this Application's MIDlet
    protected void pauseAction() {
    	if (iAMS.shouldPause(this)) {
    		ApplicationTimerTask timerTask = new ApplicationTimerTask(this);
    		// Unlike stopAction, the timer is started outside the try block, so an exception from
    		// it skips cancel and escapes the method.
    		iAMS.startApplicationTimer(timerTask, iTimerTimeout);
    		try {
    			iState = ApplicationState.PAUSING;
    			iInvoker.invokePauseApp(iMIDlet);
    			enqueue(ApplicationEvent.PAUSED);
    		} 
    		catch (Throwable th) {
    			enqueue(new ApplicationEvent(th));
    		}
    		/* Cancel the timer task                                    */
    		timerTask.cancel();
    	}
    	else {
    		enqueue(ApplicationEvent.PAUSE_DISALLOWED);
    	}
    }
    
    //
    // Processes a resume request depending on current state
    //
    protected void resumeRequest(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.PAUSED : resumeAction(); break;
        }
    }
    
    //
    // Resumes this Application's MIDlet
    // 
    protected void resumeAction() {
    	if (iAMS.shouldResume(this)) {
    		ApplicationTimerTask timerTask = new ApplicationTimerTask(this);
            iAMS.startApplicationTimer(timerTask, iTimerTimeout);
            try {
                iState = ApplicationState.RESUMING;
                iInvoker.invokeStartApp(iMIDlet);
                enqueue(ApplicationEvent.STARTED);
            }
            catch (MIDletStateChangeException mscex) {
                // A refused resume leaves the MIDlet paused
                iState = ApplicationState.PAUSED;
            }
            catch (Throwable th) {
                enqueue(new ApplicationEvent(th));
            }
            /* Cancel the timer task                                */
            timerTask.cancel();
    	}
    	else {
    		enqueue(ApplicationEvent.RESUME_DISALLOWED);
    	}
    }
    
    //
    // Processes a task request depending on current state
    // Executes the requested task (in this Application's event thread) as long as the Application is started
    //
    protected void taskRequest(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.RUNNING:
                try {
                    iCurrentAction = aEvent.iAction;
                    // Kept in iCurrentAction while the task runs; tasks run only in RUNNING,
                    // otherwise they are dropped.
                    iCurrentAction.run(this);
                }
                catch (Throwable th) {
                	th.printStackTrace();
                    enqueue(new ApplicationEvent(th)); 
                }
                break;
        }
    }
    
    //
    // Processes notification that this Application's constructor has constructed
    //
    protected void constructed(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.UNDER_CONSTRUCTION:
                iListeners.notify(this, aEvent);
                iState = ApplicationState.CONSTRUCTED;
                break;
        }
    }
    
    //
    // Processes notification that this Application has started
    // 
    protected void started(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.STARTING:
            case ApplicationState.RESUMING:
                // Posting to its own address announces the start to anything waiting on this
                // mailbox address.
                iMIDletSuite.post(iAddress,iAddress, STARTED_SUBJECT, null);
                iListeners.notifyStarted(this);
                iState = ApplicationState.RUNNING;
                break;
        }
    }
    
    //
    // Processes notification that this Application has stopped
    // 
    protected void stopped(ApplicationEvent aEvent) {
        // Synchronized on this object while the thread is torn down; iThread is cleared so that
        // the next enqueue starts a fresh thread.
        synchronized (this) {
            switch(iState) {
                case ApplicationState.UNDER_CONSTRUCTION:
                case ApplicationState.STARTING:
                case ApplicationState.RUNNING:
                case ApplicationState.PAUSED:
                case ApplicationState.STOPPING:
                    iMIDletSuite.post(iAddress,iAddress, STOPPED_SUBJECT, null);
                    iListeners.notifyStopped(this);
                    iState = ApplicationState.UNINSTANTIATED;
                    iMIDlet = null;
                    // This runs on the thread being shut down, so the remaining steps still finish
                    // on it.
                    iThread.shutdown();
                    iThread = null;
                    SystemExtensions.restoreDispatcherThreads();
                    break;
            }
        }
    }
    
    // 
    // Processes notification that this Application has paused
    //
    protected void paused(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.UNDER_CONSTRUCTION:
            case ApplicationState.RUNNING:
            case ApplicationState.PAUSING:
                iListeners.notify(this, aEvent);
                iState = ApplicationState.PAUSED;
                break;
        }
    }
    
    //
    // Processes notification that this Application has resumed
    // 
    protected void resumed(ApplicationEvent aEvent) {
        switch(iState) {
        }
    }
    
    //
    // Processes notification that this Application has had an uncaught exception
    // 
    protected void uncaughtException(ApplicationEvent aEvent) {
        switch(iState) {
            // Exceptions while idle or already stopping are ignored, so a stop is never started
            // twice.
            case ApplicationState.UNINSTANTIATED:
            case ApplicationState.STOPPING:
                break;
             
            default:
                if (iAMS.shouldStop(this, aEvent.iThrowable)) {
	                ApplicationTimerTask timerTask = new ApplicationTimerTask(this);
	                int statePriorToDestroyAttempt = iState;
	                
	                try {
	                    iAMS.startApplicationTimer(timerTask, iTimerTimeout);
	                    iState = ApplicationState.STOPPING;
	                    // The "if" check is necessary in case the exception is thrown from the point when this application is
	                    // being constructed, after entering the constructing state, but before actually constructing the MIDlet object.
	                    if(iMIDlet != null) {
	                        iInvoker.invokeDestroyApp(iMIDlet,false);
	                    }
	                    enqueue(ApplicationEvent.STOPPED);
	                }
	                catch(MIDletStateChangeException scEx) {
	                    // Reset the state of this application to what it was before the
	                    // destroyApp is called. Do not queue STOPPED event.
	                    iState = statePriorToDestroyAttempt;
	                }
	                catch(Throwable th) {
	                    enqueue(ApplicationEvent.STOPPED);
	                }
	                timerTask.cancel();
                }
                else {
                	iListeners.notify(this, aEvent);
                }
                break;
        }
    }
    
    //
    // Processes a mail event depending on current state
    //
    protected void mail(ApplicationEvent aEvent) {
        switch(iState) {
            case ApplicationState.RUNNING:
                mail(aEvent.iMail);
                break;
        }
    }

    // Processes the given Mail in the context of the internal Application thread
    protected void mail(Mail aMail) { 
    	aMail.getSubject(); 
    }
    
    // Called when an action starts; does nothing by default
    protected void startActionTimer(long aTimeout) { }
    
    // Called when an action ends; does nothing by default
    protected void stopActionTimer() { }
    
    // Primitive event post method
    protected void enqueue(int aType) { enqueue(new ApplicationEvent(aType)); }
    
    // Enqueues the given event in this Application's event thread
    protected void enqueue(ApplicationEvent aEvent) {
    	// A shutdown while STARTING (startApp still running on the current thread) forces a new
    	// thread, because the old one is busy.
    	boolean create = aEvent.iEvent==ApplicationEvent.SHUTDOWN_REQUEST && ApplicationState.STARTING==iState;
        ensureThread(create).enqueue(aEvent);
    }
    
    // Ensures that this Application has a running S/W thread
    protected ApplicationThread ensureThread(boolean forceCreation) {
        synchronized (iThreadSync) {
            if (iThread == null) {
                // The thread is created on demand at the first event, and again after stopped()
                // has cleared it.
                iThread = new ApplicationThread("", this);
                ThreadExtensions.setThreadGroup(iThread, iThreadGroup);
                
                iThread.start();
            }
            else if(forceCreation) {
            	// The stuck thread is lowered to minimum priority and told to shut down; it is not
            	// waited on.
            	iThread.setPriority(Thread.MIN_PRIORITY);
            	iThread.shutdown();
            	iThread = new ApplicationThread("", this);
                ThreadExtensions.setThreadGroup(iThread, iThreadGroup);
                iThread.start();
            }
            return iThread;
        }
    }
    
    // Unmarshalls the given args Mail into a Hashtable
    protected Hashtable      unmarshallArgs(InternalMail aMail) {
    	Hashtable args = null;
    	byte [] body = aMail.getBody();
    	int length = body.length;
    	if(length > 0) {
        	args = new Hashtable();
        	try {
        		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
        		// Body layout: an int count followed by that many key and value pairs, each
        		// encoded by unmarshallArg.
        		int nArgs = dis.readInt();
        		for(int i=0; i<nArgs; i++) {
        			String key = unmarshallArg(dis);
        			String value = unmarshallArg(dis);
        			args.put(key, value);
        		}
        		return args;
        	}
        	catch(Throwable th) {
        		// If parsing fails part way, the pairs read so far are still returned.
        		th.printStackTrace();
         	}
         }
    	return args;
    }
    
    // Unmarshalls the given DataInput from a DataOutputStream into a String
    protected String         unmarshallArg(DataInput aInput) throws IOException {
        // Int byte length followed by that many UTF-8 bytes; a negative length fails when the
        // array is allocated.
        int length = aInput.readInt();
        byte[] bytes = new byte[length];
        aInput.readFully(bytes);
        return new String(bytes,"UTF-8");
    }
    
    /**
     * @return Returns the iStartInBackground.
     */
    public boolean startInBackground() {
        return iStartInBackground;
    }
    /**
     * @param bgStart The startInBackground to set.
     */
    void startInBackground(boolean bgStart) {
        iStartInBackground = bgStart;
    }
    
    
    public abstract String getAppIcon();
    public abstract String getAppVersion();
    public abstract String getAppName();
    public abstract String getAppID();
}
