/*
 * Runs one MIDlet of a suite as an application. Its name, class name, icon and ordinal come from
 * its MIDletMetadata, and its version comes from the suite. Platform requests are posted to the
 * application's own address and answered on the mailbox the suite creates for it in the
 * constructor. A timeout while STOPPING ends the whole process.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * An application instance that runs one MIDlet of a MIDlet suite
 * (MIDletSuite).
 */
final class MIDletApplication extends Application
{
  private MIDletMetadata iMetadata;
  private String iContentHandlerID;
  private Object iSync;
  private static final String PLATFORM_REQUEST_SUBJECT = "M.PlatformRequest";

  /**
   * The id is resolved by AMS from this application and its MIDlet class name.
   */
  public String getAppID()
  {
     return iAMS.getAppID(this,getClassName());
  }

    public String getAppName()
    {
        return iMetadata.iName;
    }

  public String getAppVersion()
  {
    return iMIDletSuite.getVersion();
  }

  public int getIncarnation()
  {
      return 0;
  }

    public String getClassName()
    {
        return iMetadata.iClassName;
    }
  
  protected void timedOut()
  {
      System.out.println("MIDletApplication.timedOut");
      // Only STOPPING forces an exit of the whole process. In any other state a timeout only
      // prints a message.
      if(iState == ApplicationState.STOPPING)
      {
          try
          {
              System.err.println("Killing forcefully suite " + iMIDletSuite.getName() +
                                 " because MIDlet " + iMetadata.iName +
                                 " did not return from call back when shutting down.");
          }
          // Ignore any failure to print and exit anyway.
          catch(Throwable e) { }
          Main.forcedExit(0);
      }
  }
  
  /**
   * Prints the MIDlet name only on the UNDER_CONSTRUCTION event, then leaves the state handling to
   * Application.
   */
  protected void constructed(ApplicationEvent aEvent)
  {
      if(iState == ApplicationState.UNDER_CONSTRUCTION)
      {
          System.out.println("MIDlet: " + iMetadata.iName);
      }
      super.constructed(aEvent);
  }
  
  public boolean platformRequest(String aURI)
    throws ConnectionNotFoundException
  {
	  // Locking this keeps each posted request paired with the reply read from the shared mailbox.
	  synchronized(this)
	  {
          // In UNINSTANTIATED the request is refused without posting anything.
          if(iState == ApplicationState.UNINSTANTIATED)
          {
              throw new ConnectionNotFoundException("Platform Request - Failed");
          }
          iMIDletSuite.post(iAddress, iAddress, PLATFORM_REQUEST_SUBJECT, marshallPlatformRequestURI(aURI));
          InternalMail mail = (InternalMail)iMailbox.getMail(true);
          // An error reply from the handler is reported to the MIDlet as
          // ConnectionNotFoundException.
          if(mail.isError())
          {
              throw new ConnectionNotFoundException("Platform Request - Failed");
          }
	  }
	  return false; // The MIDlet does not need to exit for the request to be handled.
  } 
  
  public String getAppIcon()
  {
      return iMetadata.iIcon;
  }

  MIDletApplication(AMS aAMS,
                    MIDletSuite aMIDletSuite,
                    String aAddress,
                    ApplicationThreadGroup aThreadGroup,
                    MIDletMetadata aMetadata)
  {
    super(aAMS, aMIDletSuite, aAddress, aThreadGroup);
    iMetadata = aMetadata;
    iSync = new Object();
    iMailbox = aMIDletSuite.createMailBox(this);
    // Copies the UID from the metadata into the inherited field.
    iUID = aMetadata.iUID;
  }
  
  String getAddress()
  {
    return iAddress;
  }

  String getMIDletID()
  {
    return iMetadata.iMIDletID;
  }
  
  int getMIDletOrdinal()
  {
    return iMetadata.iOrdinal;
  }

  /**
   * Encodes the URI as a 16-bit length followed by each char as two bytes, low byte first; "ab"
   * gives 02 00 61 00 62 00.
   */
  private byte[] marshallPlatformRequestURI(String aURI)
  {
    try
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = aURI.length();
        writeShort(baos, length);
        for(int i = 0; i < length; i++)
        {
          writeShort(baos, aURI.charAt(i));
        }
        return baos.toByteArray();
    }
    catch(IOException ioe)
    {
        // writeShort declares IOException through OutputStream, so it is rethrown unchecked to
        // keep the method signature free of it.
        throw new RuntimeException(ioe.toString());
    }
  }

  private void writeShort(OutputStream aOutput, int aShort)
    throws IOException
  {
    aOutput.write(aShort & 0xff);
    aOutput.write((aShort >> 8) & 0xff);
  }
}
