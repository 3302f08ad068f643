/*
 * Bridges the current application to legacy plugins over post office mailboxes. Outgoing events
 * and attribute queries are posted through the MIDlet suite, and attribute replies come back on
 * the local mailbox. Plugin events arrive on a separate events mailbox whose listener is this
 * object: newMail queues each body, and run, on this thread inside its own application thread
 * group, hands them one by one to the registered listener.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class LegacyPluginAdapter extends Thread implements MailBoxListener
{
  private AMS iAMS;
  private MIDletSuite iMIDletSuite;
  private MailBox iEventsMailBox;
  private Vector iEvents;
  private MailBox iMailBox;
  private Object iMailBoxMutex;
  private LegacyPluginAdapterListener iListener;
  private ApplicationThreadGroup iThreadGroup;
  private static final String EVENTS_ADDRESS = "LegacyPluginEvents@MIDP.Lifecycle.Plugins";
  private static final String GET_ATTRIBUTE_ADDRESS = "LegacyPluginGetAttribute@MIDP.Lifecycle.Plugins";
  private static final String GET_ATTRIBUTE_SUBJECT = "GetAttribute";
  private static final String LOCAL_ADDRESS = "LegacyPluginAdapter";
  private static final String LOCAL_EVENTS_ADDRESS = "LegacyPluginEvents";

  /**
   * Posts a request holding the current application's class name and aName, then takes the reply
   * from the local mailbox and decodes its body as UTF-8; an error reply or any thrown Throwable
   * yields null.
   */
  public String getMIDletAttribute(String aName)
  {
    String value = null;
    try
    {
        // Holding the mutex keeps each request paired with its reply, since every query shares the
        // one reply mailbox.
        synchronized(iMailBoxMutex)
        {
            iMIDletSuite.post(GET_ATTRIBUTE_ADDRESS, LOCAL_ADDRESS, GET_ATTRIBUTE_SUBJECT, makeGetAttributeMessage((Application)iAMS.getCurrentApplication(), aName));
            InternalMail mail = (InternalMail)iMailBox.getMail(true);

            if(!mail.isError())
            {
                value = new String(mail.getBody(), "UTF-8");
            }
        }
    }
    catch (Throwable e)
    {
      // Anything went wrong: return null.
    }

    return value;
  }

  public void send(String aLegacyPluginName, byte[] aMessage)
        throws IOException
  {
        Application application = (Application)iAMS.getCurrentApplication();
        System.out.println("LegacyPluginAdapter.send: application = " + application);

      iMIDletSuite.post(EVENTS_ADDRESS, aLegacyPluginName, "Event", aMessage);
  }

  /**
   * Example: with four entries in the metadata array, ids 1 to 3 select a MIDlet and return true,
   * while 0 or 4 return false and leave the thread group unchanged.
   */
  public boolean setCurrentMIDlet(int aMIDletId)
  {
      MIDletMetadata[] midlets = iAMS.getMIDletSuite().getMIDlets();
      int nMIDlets = midlets.length;
      // MIDlet ids are 1-based; MIDlet-n stands at index n.
      for(int i = 1; i < nMIDlets; i++)
      {
          if(i == aMIDletId)
          {
              iThreadGroup.setApplication(iAMS.getMIDlet(midlets[i].iClassName));
              return true;
          }
      }
      return false;
  }

  public void setListener(LegacyPluginAdapterListener aListener)
  {
    iListener = aListener;
  }

  // MailBoxListener interaction.
  public boolean newMail(Mail aMail)
  {
    // Events received while no listener is set are dropped rather than queued.
    if(iListener != null)
    {
        synchronized(iEvents)
        {
            iEvents.addElement(aMail.getBody());
            // Wakes run if it is waiting on an empty queue.
            iEvents.notify();
        }
    }

    return false;
  }

  public void run()
  {
    try
    {
        while(true)
        {
            byte[] event = null;
            synchronized(iEvents)
            {
                if(iEvents.size() > 0)
                {
                    event = (byte[])iEvents.elementAt(0);
                    iEvents.removeElementAt(0);
                }
            }
            if(event != null)
            {
                // Delivered outside the lock so a slow listener does not block newMail from
                // queuing further events.
                iListener.event(event);
            }
            else
            {
                // Only wait if there are no events on the queue.
                synchronized(iEvents)
                {
                    // The size is checked again under the lock, so an event queued after the first
                    // check is not missed by waiting.
                    if(iEvents.size() == 0)
                    {
                        iEvents.wait();
                    }
                }
            }
        }
    }
    // Anything went wrong: print the stack trace and end the thread.
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  /**
   * All fields are set before start, because run reads iEvents as soon as the thread runs.
   */
  LegacyPluginAdapter(AMS aAMS, PostOffice aPostOffice, MIDletSuite aMIDletSuite)
  {
    iAMS = aAMS;
    iMIDletSuite = aMIDletSuite;
    iEvents = new Vector();
    iEventsMailBox = aPostOffice.createMailBox(LOCAL_EVENTS_ADDRESS);
    iEventsMailBox.setListener(this);
    iMailBox = aPostOffice.createMailBox(LOCAL_ADDRESS);
    iMailBoxMutex = new Object();
    iThreadGroup = new ApplicationThreadGroup(iAMS.getThreadGroup(),
                                              "LegacyPluginAdapterThreadGroup");
    com.galrara.lcdjava.lang.ThreadExtensions.setThreadGroup(this,
                                                             iThreadGroup);
      start();
  }

  private byte[] makeGetAttributeMessage(Application theApplication, String theName)
    throws IOException
  {  
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    writeString(baos, theApplication.getClassName());
    writeString(baos, theName);
    return baos.toByteArray();
  }
  
  /**
   * Writes a 16-bit length and then each char as two bytes, low byte first; "ab" becomes 02 00 61
   * 00 62 00.
   */
  private void writeString(OutputStream aOutput, String aString)
    throws IOException
  {
    int length = aString.length();
    writeShort(aOutput, length);
    for(int i = 0; i < length; i++)
    {
      writeShort(aOutput, aString.charAt(i));
    }
  }
  
  private void writeShort(OutputStream aOutput, int aShort)
    throws IOException
  {
    aOutput.write(aShort & 0xff);
    aOutput.write((aShort >> 8) & 0xff);
  }
  

}
