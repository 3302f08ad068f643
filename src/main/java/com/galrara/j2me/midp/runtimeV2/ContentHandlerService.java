package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.ch.CH;
import com.galrara.j2me.framework.service.ch.CHS;
import com.galrara.j2me.framework.service.ch.CHSException;
import com.galrara.j2me.framework.service.ch.HandlerAlreadyExists;
import com.galrara.j2me.framework.service.ch.HandlerNotFound;
import com.galrara.j2me.framework.service.ch.HandlerQuery;
import com.galrara.j2me.framework.service.ch.InvocationQueue;
import com.galrara.j2me.framework.service.ch.InvocationQueueListener;
import com.galrara.j2me.framework.service.ch.LocalActionNameTable;
import com.galrara.j2me.framework.service.ch.PropertyQuery;
import com.galrara.j2me.framework.service.ch.Reader;
import com.galrara.j2me.framework.service.ch.Writer;
import com.galrara.j2me.security.pki.PrettyPrinter;
import com.galrara.j2me.security.pki.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Content type based service in charge of managing AMS
 * side of Content Handler registration and invocation.
 * 
 * <P>This is an inter-Runtime service. The singular mail address
 * is used to communicate with it.</P>
 */
final class ContentHandlerService extends Service
    implements CHS, com.galrara.j2me.framework.Service
{


    // =========================================================================================
    // private attributes
    
    /** AMS: Application Management Service */
    private AMS iAMS;

    /** Name of specific permission */
    private static final String PERMISSION_NAME = "javax.microedition.content.ContentHandler";
    
    /** The name of this service */
    private static final String SERVICE_NAME = "com.galrara.j2me.framework.service.ch.CHS";
    
    /** This protocol allows AMS to give a particular application MIDlet suite instance 
     * the details of the Content Handler it hosts.  */
    private static final String CONTENT_HANDLER_SUBJECT = "A.CHS.contenthandler";
    /** This protocol is for AMS to give a particular application MIDlet suite instance 
     * a request queue by telling it the name of the queue. */
    private static final String GET_REQUEST_SUBJECT = "A.CHS.get.request";
    /** This protocol is for AMS to ask a particular application MIDlet suite instance
     * to send the next request to a request queue. */
    private static final String NEXT_REQUEST_SUBJECT = "A.CHS.next.request";
    /** This protocol is for AMS to give a particular application MIDlet suite instance 
     * a response queue by telling it the name of the queue. */
    private static final String GET_RESPONSE_SUBJECT = "A.CHS.get.response";
    /** This protocol is for AMS to ask a particular application MIDlet suite instance
     * to send the next response to the response queue. */
    private static final String NEXT_RESPONSE_SUBJECT = "A.CHS.next.response";
    /** This protocol is for a Runtime to ask AMS for any Content Handlers that match a 
     * supplied query. */
    private static final String HANDLER_QUERY_SUBJECT = "A.CHS.query.handler"; 
    /** This protocol is for a Runtime to ask AMS for property values that match a 
     * supplied query. */
    private static final String PROPERTY_QUERY_SUBJECT = "A.CHS.query.property";
    /** This protocol is for AMS to pass chained requests directly to the Runtime
     * executing the application. */
    private static final String CHAINED_REQUEST_SUBJECT = "A.CHS.request.chained";
    /** This protocol is for AMS to handle a delegated request. */
    private static final String DELEGATED_REQUEST_SUBJECT = "A.CHS.request.delegated";
    /** This protocol is for a Runtime to pass a request to AMS for it to deal with. */ 
    private static final String REQUEST_SUBJECT = "A.CHS.request";  
    /** This protocol is for a Runtime to pass a response to AMS for it to deal with. */
    private static final String RESPONSE_SUBJECT = "A.CHS.response";
    
    /** This protocol is for AMS to pass the details of a newly registered
     * Content Handler to the MIDlet suite. */
    private static final String MS_REGISTRATION_SUBJECT = "MS.RegisterContentHandler";
    /** This protocol is for an application MIDlet suite instance to register one
     * of its Content Handlers with AMS. */
    private static final String REGISTRATION_SUBJECT = "A.CHS.register";
    /** This protocol is for an application MIDlet suite instance to re-register one
     * of its Content Handlers. */
    private static final String REREGISTRATION_SUBJECT = "A.CHS.reregister";
    /** This protocol is for an application MIDlet suite instance to unregister one
     * of its Content Handlers. */
    private static final String UNREGISTRATION_SUBJECT = "A.CHS.unregister";

    // strings for mail box ids
    private static final String Q_PREFIX = "CHS.";
    /**
     * Queue ids are built as prefix, queue type, suffix and a counter, e.g. the first request
     * queue is "CHS.request.Q.0".
     */
    private static final String Q_SUFFIX = ".Q.";
    
    /** Authority, formatted subject of the signing certificate; null if not signed. */
    private String iAuthority;
    /** Default name for handlers registered by this AMS. */ 
    private String iDefaultName;
    /** Default version for handlers registered by this AMS. */ 
    private String iDefaultVersion;

    /** Generator for queue names. */
    private int iNextQId;
    /** Mapping between MIDlet class names and ids for handlers. */
    private ContentHandlerTable iHandlerTable;
    /** Internal mail messaging lock. */
    private Object iIPCSync;
    /** Registration lock. */
    private Object iRegistrationSync;

    // =========================================================================================
    // constructor methods
    
    /**
     * Constructor 
     */
    ContentHandlerService( Runtime aRuntime,
                     Framework aFramework,
                     PostOffice aPostOffice,
                     AMS aAMS,
                     MIDletSuite aMIDletSuite ) {
        // The service address "CHS" is also the name of the mailbox every reply from ipc() is read
        // from.
        super( aRuntime, aFramework, aPostOffice, "CHS", aMIDletSuite );
        iAMS = aAMS;
        iPostBox = aPostOffice.getPostBox();
        iAddress = "CHS"; 
        iMailBox = aPostOffice.createMailBox( iAddress );
        iHandlerTable = aMIDletSuite.getContentHandlers();
        iIPCSync = new Object();
        iRegistrationSync = new Object();
        // An unsigned suite leaves iAuthority null, and every handler built by makeHandler() then
        // carries a null authority.
        X509Certificate signingCertificate = aMIDletSuite.getSigningCertificate(); 
        if( signingCertificate != null ){
            iAuthority = PrettyPrinter.format( signingCertificate.getSubject() );
        }
        iDefaultName = iMIDletSuite.getName();
        iDefaultVersion = iMIDletSuite.getVersion();
    }

    // =========================================================================================
    // public Services methods
    
    /**
     * Returns the authority of this AMS, null if not signed.  
     * aApplication is not null.
     */
    public String getAuthority( com.galrara.j2me.framework.service.app.Application aApplication ){
        return iAuthority;
    }

    /**
     * Return the Content Handler for an application MIDlet in this suite or null 
     * if the Content Handler is not currently registered.
     * aApplication is not null.
     */
    public CH getLocalHandler( com.galrara.j2me.framework.service.app.Application aApplication, String aClassName ){
        // Holding the registration lock keeps the table check and the fetch from the application
        // in step with register() and unregister().
        synchronized( iRegistrationSync ){
            if( iHandlerTable.isHandlerClass( aClassName ) ){
                try {
                    // The request body is empty; the hosting application answers with a serialized
                    // Content Handler read back below.
                    byte[] bytes = ipc( getAddress( aApplication ), iAddress, CONTENT_HANDLER_SUBJECT, new byte[ 0 ] );
                    Reader reader = new Reader( bytes );
                    return reader.readContentHandler();
                } catch( IOException ioex ){
                    // IO failures while decoding the reply are turned into unchecked exceptions,
                    // so callers see no checked IOException.
                    throw new RuntimeException( ioex.toString() );                
                }                        
            } else {
                return null;
            }
        }        
    }
    
    /**
     * Creates a request queue for the application. aApplication is not null.
     */
    public InvocationQueue getRequestQueue( com.galrara.j2me.framework.service.app.Application aApplication, 
                                            InvocationQueueListener aListener ){
        return makeQueue( aApplication, aListener, "request", GET_REQUEST_SUBJECT );
    }
    
    /**
     * Creates a response queue for the application. aApplication is not null.
     */
    public InvocationQueue getResponseQueue( com.galrara.j2me.framework.service.app.Application aApplication, 
                                             InvocationQueueListener aListener ){        
        return makeQueue( aApplication, aListener, "response", GET_RESPONSE_SUBJECT );
    }
    
    /**
     * Passes a chained request to the AMS. aApplication is not null.
     */
    public void chainedRequest( com.galrara.j2me.framework.service.app.Application aApplication, 
                                String aAppID, int aRequestId, byte[] aRawRequest ) throws CHSException{
        try {
            ipc( getAddress( aApplication ), iAddress, 
                 CHAINED_REQUEST_SUBJECT, makeChainedRequestMessage( aAppID, aRequestId, aRawRequest ) );
        } catch( CHSException chse ){
            throw chse;
        } catch( IOException ioex ){
            throw new RuntimeException( ioex.toString() );
        }
    }
        
    /**
     * Passes a delegated request to the AMS. aApplication is not null.
     */
    public void delegatedRequest( com.galrara.j2me.framework.service.app.Application aApplication, 
                                  byte[] aRawRequest ) throws CHSException {
        ipc( getAddress( aApplication ), iAddress, 
             DELEGATED_REQUEST_SUBJECT, aRawRequest );
    }
    
    /**
     * Passes a request to the AMS to be handled by an appropriate application.
     * aApplication is not null. 
     */
    public void request( com.galrara.j2me.framework.service.app.Application aApplication, byte[] aRawRequest ) 
        throws CHSException {
        ipc( getAddress( aApplication ), iAddress, 
             REQUEST_SUBJECT, aRawRequest );
    }

    /**
     * Indicates to the AMS that a response has been made to a request. aApplication 
     * is not null. 
     */
    public void response( com.galrara.j2me.framework.service.app.Application aApplication, byte[] aRawResponse ) {
        // Posted without waiting for a reply, unlike request(), so no error from the other side
        // can reach the caller.
        iPostBox.post( getAddress( aApplication ), iAddress, RESPONSE_SUBJECT, aRawResponse );
    }
    
    /**
     * Returns any handlers that match the supplied query.  aQuery is not null.  
     */
    public CH[] query( HandlerQuery aQuery ) {
        try {
            return aQuery.result( ipc( getAddress( aQuery.getApplication() ), iAddress, 
                                    HANDLER_QUERY_SUBJECT, aQuery.marshall() ) );
        } catch( IOException ioex ){
            throw new RuntimeException( ioex.toString() );
        }
    }
        
    /**
     * Returns any property values that match the supplied query.  aQuery not null. 
     */
    public String[] query( PropertyQuery aQuery ) {
        try {
            return aQuery.result( ipc( getAddress( aQuery.getApplication() ), iAddress, 
                                       PROPERTY_QUERY_SUBJECT, aQuery.marshall() ) );
        } catch( IOException ioex ){
            throw new RuntimeException( ioex.toString() );
        }
    }
    
    /**
     * Called by an application to register a Handler.
     * This can result in either a newly registered handler or in a re-registration.
     */
    public CH register( String aClassName, String aID, String[] aAccessAllowed, String[] aActions,
                        String[] aSuffixes, String[] aTypes, LocalActionNameTable aLocalActionNames )
        throws ClassNotFoundException, CHSException {
        // The permission check runs before the lock is taken, so a denied caller never blocks
        // other registrations.
        ensureRegistrationPermission( aID, aClassName );
        CH ch = null;
        synchronized( iRegistrationSync ){
            // A null app means no application instance exists for the class, which selects
            // registerNewApp() below.
            com.galrara.j2me.framework.service.app.Application app = iAMS.getApplication( "CLASSNAME", aClassName );
            try {
                if( !iHandlerTable.isHandlerClass( aClassName ) ){
                    // new registration
                    if( app != null ){
                        ch = registerApp( (MIDletApplication) app, 
                                          aClassName, aID, aAccessAllowed,
                                          aActions, aSuffixes, aTypes,
                                          aLocalActionNames );
                    } else {
                        ch = registerNewApp( aClassName, aID, aAccessAllowed,
                                             aActions, aSuffixes, aTypes,
                                             aLocalActionNames );
                    }
                    // registerApp() and registerNewApp() have already added this entry; adding it
                    // again with the same pair leaves the table unchanged.
                    iHandlerTable.addHandler( ch.getAppID(), aClassName );
                } else {
                    // re-registration
                    ch = reregisterApp( app, aClassName, aID, aAccessAllowed,
                                        aActions, aSuffixes, aTypes,
                                        aLocalActionNames );
                }
            } catch( CHSException chsx ){
                throw chsx;      
            } catch( IOException iox ){
                // The IO failure is printed and then rethrown unchecked; register() declares no
                // IOException.
                iox.printStackTrace();
                throw new RuntimeException( iox.toString() );
            }
        }
        return ch;
    }

    public void unregister( String aClassName, com.galrara.j2me.framework.service.app.Application aApplication )
        throws CHSException {
        String appID = aApplication.getAppID();
        synchronized( iRegistrationSync ){
            // An unknown class name raises CHSException instead of being ignored.
            if( iHandlerTable.isHandlerClass( aClassName ) ){
                ipc( getAddress( aApplication ), iAddress, 
                     UNREGISTRATION_SUBJECT, null );
                // The table entry is removed only after the application confirms, since a failed
                // ipc() throws first.
                iHandlerTable.removeHandler( appID, aClassName );
                // Does not unload application....
                if( iAMS.isContentHandlerApp( aApplication ) ){
                    iAMS.removeContentHandlerApp( aClassName );
                }
            } else {
                throw new CHSException();
            }
        }
    }
    
    // =========================================================================================
    // package Service methods
    
    /**
     * Called by framework to allow service to register itself.
     */
    protected void initialize(){
        iFramework.registerService( SERVICE_NAME, this );
        registerStaticHandlers();
    }
    
    // =========================================================================================
    // package methods

    /** Called by application queue to get to mail infrastructure. */
    void requestNext( String aAppId, String aQid, String aSubject ){
        // Posted without waiting, unlike ipc(), so queues never hold iIPCSync.
        iPostBox.post( aAppId, aQid, aSubject );
    }
    
    // =========================================================================================
    // private methods

    // =================================================
    // IPC
    private byte[] ipc( String aTo, String aFrom, String aSubject, byte[] aBody )
        throws CHSException {
        // All replies share one mailbox, so post and receive must be paired under one lock;
        // otherwise two callers could take each other's replies.
        synchronized( iIPCSync ){
            iPostBox.post( aTo, aFrom, aSubject, aBody );
            // Blocks until a reply arrives; there is no timeout.
            InternalMail mail = (InternalMail) iMailBox.getMail( true );
            String subject = mail.getSubject();
            // A reply with another subject means the request and reply streams are out of step,
            // which is treated as fatal.
            if( !aSubject.equals( subject ) ) throw new RuntimeException();
            // error() always throws, so a reply flagged as an error never returns its body.
            if( mail.isError() ) error( mail );
            return mail.getBody();
        }        
    }

    private void error( InternalMail aMail )
        throws CHSException {
        String error = bodyAsString( aMail );
        // Only these two error bodies map to checked exceptions; any other error text becomes a
        // RuntimeException.
        if( "HandlerAlreadyExists".equals( error ) ){
            throw new HandlerAlreadyExists();
        } else if( "HandlerNotFound".equals( error ) ){
            throw new HandlerNotFound();
        } 
        throw new RuntimeException();
    }

    private String bodyAsString( InternalMail aMail ){
        try {
            return new String( aMail.getBody(), "UTF-8" );
        } catch( IOException ioex ){
            throw new RuntimeException( ioex.toString() );
        }
    }

    // =================================================
    // IPC message marshalling

    private byte[] makeChainedRequestMessage( String aAppID, int aRequestID, byte[] aRawRequest )
        throws IOException {        
        // Layout: app id string, request id int, then the raw request bytes unchanged to the end.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeString( baos, aAppID );
        writeInt( baos, aRequestID );
        baos.write( aRawRequest );
        return baos.toByteArray();
    }
    
    private byte[] makeRegistrationMessage( String aClassName, String aID, CH aHandler )
        throws IOException {
        // Layout: class name, handler id, then the serialized handler to the end of the message.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeString( baos, aClassName );
        writeString( baos, aID );
        Writer writer = new Writer();
        writer.write( aHandler );
        baos.write( writer.bytes() );
        return baos.toByteArray();
    }
    
    // =================================================

    private synchronized InvocationQ makeQueue( com.galrara.j2me.framework.service.app.Application aApplication, 
                                                InvocationQueueListener aListener, String aQType, String aGetXSubject ){
        String qid = Q_PREFIX + aQType + Q_SUFFIX + iNextQId++;
        MailBox mbox = iPostOffice.createMailBox( qid );
        // Reading the app id here has no effect on the queue built below.
        aApplication.getAppID();
        return new InvocationQ( aListener, mbox, iPostBox, getAddress( aApplication ), qid, aGetXSubject );
    }

    // =================================================

    private CH registerApp( MIDletApplication aApplication, String aClassName, String aID,
                            String[] aAccessAllowed, String[] aActions, String[] aSuffixes,
                            String[] aTypes, LocalActionNameTable aLocalActionNames )
        throws IOException {
        // A null id defaults to the running application's id, then is checked for form.
        aID = ensureID( aApplication, aID );
        CH ch = makeHandler( aID, aApplication.getAppName(), iDefaultVersion, aAccessAllowed,
                             aActions, aSuffixes, aTypes, aLocalActionNames );
        Writer writer = new Writer();
        writer.write( ch );
        ipc( aApplication.getAddress(), iAddress, 
             REGISTRATION_SUBJECT, writer.bytes() );
        iHandlerTable.addHandler( aID, aClassName );
        return ch;
    }
    
    private CH registerNewApp( String aClassName, String aID,
                               String[] aAccessAllowed, String[] aActions, String[] aSuffixes,
                               String[] aTypes, LocalActionNameTable aLocalActionNames )
        throws ClassNotFoundException, CHSException, IOException {
        ensureClass( aClassName );
        aID = ensureID( aClassName, aID );
        CH ch = makeHandler( aID, iDefaultName, iDefaultVersion, aAccessAllowed,
                             aActions, aSuffixes, aTypes, aLocalActionNames );
        // The suite is told of the new handler first; the table and AMS are updated only if that
        // ipc() succeeds.
        ipc( iMIDletSuite.getAddress(), iAddress, 
             MS_REGISTRATION_SUBJECT, makeRegistrationMessage( aClassName, aID, ch ) );
        iHandlerTable.addHandler( aID, aClassName );
        iAMS.addContentHandlerApp( iMIDletSuite, aClassName, aID );
        return ch;
    }

    private CH reregisterApp( com.galrara.j2me.framework.service.app.Application aApplication, 
                              String aClassName, String aID,
                              String[] aAccessAllowed, String[] aActions, String[] aSuffixes,
                              String[] aTypes, LocalActionNameTable aLocalActionNames )
        throws CHSException, IOException {
        aID = ensureID( aClassName, aID );
        CH ch = makeHandler( aID, aApplication.getAppName(), aApplication.getAppVersion(), aAccessAllowed,
                             aActions, aSuffixes, aTypes, aLocalActionNames );
        Writer writer = new Writer();
        writer.write( ch );
        ipc( getAddress( aApplication ), iAddress, 
             REREGISTRATION_SUBJECT, writer.bytes() );
        // Replaces the class's id in both directions so the old id no longer maps to the class.
        iHandlerTable.setID( aClassName, aID );
        return ch;
    }                 
            
    /**
     * Gives the phone's registry the suite's static handlers, as the phone's installer registered
     * them from the descriptor: "MicroEdition-Handler-n: class, types, suffixes, actions, locales",
     * each field a list parted by spaces, "MicroEdition-Handler-n-<locale>" the action names of a
     * locale and "MicroEdition-Handler-n-Access" the IDs allowed access.
     */
    private void registerStaticHandlers(){
        String value;
        for( int n = 1; ( value = iMIDletSuite.getProperty( MIDletSuite.HANDLER_PREFIX + n ) ) != null; n++ ){
            String prefix = MIDletSuite.HANDLER_PREFIX + n + '-';
            String[] fields = MIDletSuite.split( value, 5 );
            String[] locales = list( fields[ 4 ] );
            LocalActionNameTable names = locales != null ? new LocalActionNameTable() : null;
            for( int i = 0; locales != null && i < locales.length; i++ ){
                names.addLocalNames( locales[ i ], list( iMIDletSuite.getProperty( prefix + locales[ i ] ) ) );
            }
            try {
                reregisterApp( iAMS.getApplication( "CLASSNAME", fields[ 0 ] ), fields[ 0 ],
                               iHandlerTable.toId( fields[ 0 ] ), list( iMIDletSuite.getProperty( prefix + "Access" ) ),
                               list( fields[ 3 ] ), list( fields[ 2 ] ), list( fields[ 1 ] ), names );
            } catch( IOException ioex ){
                throw new RuntimeException( ioex.toString() );
            }
        }
    }

    /**
     * Returns the values of a list parted by spaces, null if it has none.
     */
    private static String[] list( String aList ){
        return aList == null || aList.trim().length() == 0 ? null : aList.trim().split( " +" );
    }

    // =================================================
    // Content Handler factory

    private CH makeHandler( String aID, String aName, String aVersion, 
                            String[] aAccessAllowed, String[] aActions, String[] aSuffixes,
                            String[] aTypes, LocalActionNameTable aLocalActionNames ){
        return new CH( aID, aName, aVersion, iAuthority, aAccessAllowed,
                       aActions, aSuffixes, aTypes, aLocalActionNames );
    }
    
    // =================================================
    // registration args validation

    private String ensureClass( String aClassName )
        throws ClassNotFoundException {
        // Classes in the platform's java and javax packages are refused before any class loading
        // is tried.
        if( aClassName.startsWith( "java." ) || aClassName.startsWith( "javax." ) ) 
            throw new IllegalArgumentException();
        Class midletClass = Class.forName( "javax.microedition.midlet.MIDlet" );
        Class candidateClass = Class.forName( aClassName );
        // The named class must be a MIDlet or a subclass of one.
        if( !midletClass.isAssignableFrom( candidateClass ) ) 
            throw new IllegalArgumentException(); 
        return aClassName;
    }
    
    private String ensureID( com.galrara.j2me.framework.service.app.Application aApplication, String aID ){
        if( aID == null ) aID = aApplication.getAppID();
        return ensureID( aID );
    }

    private String ensureID( String aClassName, String aID ){
        // A null id falls back to the suite's default id for the class.
        if( aID == null ) aID = iMIDletSuite.getDefaultAppID( aClassName );
        return ensureID( aID );
    }

    private String ensureID( String aID ){
        // an ID must be non empty and contain no whitespace or control characters
        char c;
        int lim = aID.length();
        if( lim == 0 ) throw new IllegalArgumentException( aID );
        for( int i = 0; i < lim; i++ ){
            c = aID.charAt( i );
            // Any character up to and including space (0x20) is rejected, covering whitespace and
            // control codes; non-ASCII characters pass.
            if( c < 0x21 ) throw new IllegalArgumentException( aID );
        }
        return aID;
    }

    // =================================================
    // ACL

    private void ensureRegistrationPermission( String aAppID, String aClassName ) {
        // The id and class name arguments do not affect the check; one suite-wide permission
        // covers every registration.
        iMIDletSuite.getSecurity().ensurePermission( PERMISSION_NAME, "com.galrara.j2me.content.register", new String[ 0 ] );
    }

    // =================================================
    
    private String getAddress( com.galrara.j2me.framework.service.app.Application aApplication ){
        // The cast assumes every application given to this service is this runtime's Application
        // type.
        return ((Application) aApplication).getAddress();
    }
}
