/*
 * Carries one request for the application management queue: a type code plus whatever payload the
 * chosen constructor fills (an application, a class name with a UID or an auto-start context, or a
 * mail), leaving the other fields null or zero.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.midp.app.MIDPApplication;

final class AMSEvent {
    int iType;
    MIDPApplication iApplication;
    String iClassName;
    int iUID;
    AutoStartContext iContext;
    Mail iMail;
    /**
     * Link to the next queued event; AMSEventQueue sets and follows it.
     */
    AMSEvent iQNext;

    AMSEvent(int aType) {
        iType = aType;
    }

    AMSEvent(int aType, String aClassName, int aUID) {
        iType = aType;
        iClassName = aClassName;
        iUID = aUID;
    }

    AMSEvent(int aType, MIDPApplication aApplication) {
        iType = aType;
        iApplication = aApplication;
    }

    AMSEvent(int aType, String aClassName, AutoStartContext aContext) {
        iType = aType;
        iClassName = aClassName;
        iContext = aContext;
    }

    AMSEvent(int aType, Mail aMail) {
        iType = aType;
        iMail = aMail;
    }
}
