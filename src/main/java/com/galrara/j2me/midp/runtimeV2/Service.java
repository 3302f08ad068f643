package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Service class provides common functionality to Framework Service
 *   implementations.
 */
abstract class Service implements com.galrara.j2me.framework.Service {
    
    /** The runtime. */
    protected Runtime iRuntime;
    
    /** The framework that manages this service. */
    protected Framework iFramework;
    
    /** The name of this service. */
    protected String iName;
    
    /** The MIDlet suite instance of this service. */
    protected MIDletSuite iMIDletSuite;

    /** Synchronization object */
    protected Object iSync;
    
    /** The post office used to send and receive messages. */
    protected PostOffice iPostOffice;
    
    /** The post box for the post office used to send and receive messages. */
    protected PostBox iPostBox;
    
    /** The address to which this service should respond. */
    protected String iAddress;
    
    /** The mail box for the post office used to send and receive messages. */
    protected MailBox iMailBox;
    
    /** Whether the service was shut down. */
    protected boolean iShutdown;
    
    /**
     * Construct the service.
     * @param aRuntime the runtime
     * @param aFramework the framework
     * @param aPostOffice the post office
     * @param aName the service name
     * @param aMIDletSuite the MIDlet suite
     */
    protected Service(Runtime aRuntime,
    		          Framework aFramework,
                      PostOffice aPostOffice,
    		          String aName,
                      MIDletSuite aMIDletSuite) {
        iRuntime = aRuntime;
        iFramework = aFramework;
        iPostOffice = aPostOffice;
        // The post office must be non-null here, because its post box is taken at construction.
        iPostBox = iPostOffice.getPostBox();
        iName = aName;
        iMIDletSuite = aMIDletSuite;
        iSync = new Object();
    }
    
    /**
     * Ensures that the specified permission is granted
     * 
     * A SecurityException is thrown if the specified permission 
     * is not granted.
     * 
     * @param aPermission the name of the permission to grant
     * @param aOperation name associated with the permission
     * @param aArgs the target names to which the operation is applied.
     */
    protected void ensurePermission(
        String aPermission, String aOperation, String[] aArgs) {
        iMIDletSuite.ensurePermission(aPermission, aOperation, aArgs);
    }

    /**
     * Initialize the service.
     */
    protected void initialize() {
        register();
    }

    /**
     * Make the address that this service responds to.  By default 
     * simply use the name.
     * @return the address
     */
    protected String makeAddress() {
        return iName;
    }
    
    /**
     * Make the mail box for the post office used to send
     * and receive messages.
     * @return the mail box
     */
    protected MailBox makeMailBox() {
        // This depends on iAddress, which the constructor never sets, so subclasses must assign
        // it, typically from makeAddress, before calling this.
        return iPostOffice.createMailBox(iAddress);
    }
    
    /**
     * Registers with the framework.
     */
    protected void register() {
        iFramework.registerService(iName, this);
    }
    
    /**
     * Sets a system property.
     * 
     * @param aKey the key for the property
     * @param aValue the value
     */
    protected void setSystemProperty(String aKey, String aValue) {
        iRuntime.setSystemProperty(aKey, aValue);
    }
    
    /**
     * IPC response handler.
     * @param aMailBox client mail box
     * @throws IOException
     */
    protected String ipcReply(MailBox aMailBox) throws IOException {
        // This blocks until a reply arrives, and the reply body is decoded as UTF-8.
        Mail mail = aMailBox.getMail(true);
        return new String(mail.getBody(), "UTF-8");
    }
    
    /**
     * Send a string encoded in UTF-16.
     * @param aOutput the output stream on which the IPC request is 
     *  delivered
     * @param aString the string to send
     */
    protected void writeString(
            OutputStream aOutput,
            String aString) throws IOException {
        if (aString != null) {
            final int length = aString.length();
            // The length prefix is written as a 16-bit value, so strings longer than 65535
            // characters have their length truncated. A null string is sent the same way as an
            // empty one.
            writeShort(aOutput, length);
            for(int i = 0; i < length; i++) {
                writeShort(aOutput, aString.charAt(i));
            }
        }
        else {
            writeShort(aOutput, 0);
        }
    }

    /**
     * Send an int encoded in LSB format.
     * @param aOutput the output stream on which the IPC request is 
     *  delivered
     * @param aInt the int to send
     */
    protected void writeInt(
            OutputStream aOutput,
            int aInt) throws IOException {
        // The int is written least significant byte first; for example, 0x01020304 is sent as 04
        // 03 02 01.
        aOutput.write(aInt & 0xFF);
        aOutput.write((aInt >> 8) & 0xFF);
        aOutput.write((aInt >> 16) & 0xFF);
        aOutput.write((aInt >> 24) & 0xFF);
    }
    
    /**
     * Send a short encoded in LSB format.
     * @param aOutput the output stream on which the IPC request is 
     *  delivered
     * @param aShort the short to send
     */
    protected void writeShort(
            OutputStream aOutput,
            int aShort) throws IOException {
        // Only the low 16 bits are written, least significant byte first.
        aOutput.write(aShort & 0xFF);
        aOutput.write((aShort >> 8) & 0xFF);
    }
}
