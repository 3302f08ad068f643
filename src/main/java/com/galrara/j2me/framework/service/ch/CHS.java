/*
 * Content-handler service contract: handlers are registered and unregistered by class name, an
 * application can look up its own handler and authority, and requests and responses travel as
 * encoded byte arrays. Request and response queues notify the given listener of new invocations.
 * Queries take a HandlerQuery or PropertyQuery, whose result methods decode the service's reply
 * bytes.
 */
package com.galrara.j2me.framework.service.ch;

import com.galrara.j2me.framework.service.app.Application;

public interface CHS {
    String getAuthority(Application aApp);
    
    CH getLocalHandler(Application aApp, String aClassName);
    
    InvocationQueue getRequestQueue(Application aApp, InvocationQueueListener aQueueListener);
    
    InvocationQueue getResponseQueue(Application aApp, InvocationQueueListener aQueueListener);
    
    /**
     * The request id ties a chained request to an earlier one from the named application.
     */
    void chainedRequest(Application aApp, String aAppID, int aRequestId, byte[] aBytes) throws CHSException;

    void delegatedRequest(Application aApp, byte[] aBytes) throws CHSException;
    
    void request(Application aApp, byte[] aBytes) throws CHSException;
    
    void response(Application aApp, byte[] aBytes);

    CH[] query(HandlerQuery aQuery);

    String[] query(PropertyQuery aQuery);
    
    CH register(String aClassName, String aID, String[] aAccessAllowed, String[] aActions, String[] aSuffixes, String[] aTypes, LocalActionNameTable aLocalNames) throws ClassNotFoundException, CHSException;

    void unregister(String aClassName, Application aRegistrar) throws CHSException;
}
