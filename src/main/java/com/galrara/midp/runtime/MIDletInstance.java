package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.Application;

import javax.microedition.midlet.MIDlet;

/**
 * A place holder class that provides access to a thread's
 * ThreadGroup and metadata for an Application.
 */

public final class MIDletInstance {

    private static final String ROM_DRIVE    = "z";
    private static final String SYSTEM_DRIVE = "c";
    private static final String FOLDER_SEPARATOR = "\\";

    private Application iApp;

    MIDletInstance(Application aApp) {
        iApp = aApp;
    }

    public int getMIDletUid() {
	return iApp.getUID();
    }

    public com.galrara.lcdjava.lang.ThreadGroup getThreadGroup() {
	// The cast assumes the application's thread group is the lcdjava ThreadGroup.
	return (com.galrara.lcdjava.lang.ThreadGroup)iApp.getThreadGroup();
    }

    public String getMIDletHome() {
	return iApp.getAppHome();
    }

    public String getMIDletPath() {
	String path = iApp.getAppHome();
	// The first character of the home path is the drive letter.
	String drive = path.substring(0,1);
	    
	// absolute path to root
	path = path.substring(1);
	    
	// map the ROM drive to the system drive
	if (drive.equals(ROM_DRIVE)) { 
	    // Only lower-case "z" is remapped, because equals is case-sensitive. For example, "z:\a\b"
	    // becomes "c:\a\b\".
	    drive = SYSTEM_DRIVE;
	}

	return drive + path + FOLDER_SEPARATOR;
    }

    public Application getApp() {
	return iApp;
    }


    public MIDlet getMIDlet() {

	// delegate to MIDP runtime for access to MIDlet suite instance

	return iApp.getMIDlet();
    }
}
