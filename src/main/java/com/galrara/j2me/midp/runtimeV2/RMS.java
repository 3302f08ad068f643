/*
 * Provides the record stores of a MIDlet suite, creating and caching Store objects and relaying
 * store and record events. Store paths and suite hashes come from a lifecycle component: this
 * class posts a request and reads the reply from its own mailbox. Store-level events go to that
 * component, while record-level events go to each store's remote address. Mail arriving at a
 * store's own address is decoded in mail and queued on an RMSEventThread, which calls event to
 * notify the store's listener on a separate thread.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.midp.rm.StoreListener;
import com.galrara.j2me.framework.service.midp.rm.StoreNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class RMS extends Service implements com.galrara.j2me.framework.service.midp.rm.RMS
{
	private String	iVendor;
	private String	iSuite;
	/**
	 * Stays 0 when the MIDlet-Data-Size property is missing or is not a decimal integer.
	 */
	private int		iDataSize;
	private int		iQuota;
	/**
	 * Every Store handed out so far, searched linearly by vendor, suite and name; nothing in this
	 * class removes them.
	 */
	private Vector	iStores;
	/**
	 * Caches one path per vendor and suite pair, so later stores of the same suite skip the
	 * request.
	 */
	private Vector	iPathsCache;
	/**
	 * Maps each store with a listener to its mailbox, so addListener sets up each box only once.
	 */
	private Hashtable iMailboxes;
	private RMSEventThread iEventThread;

	private static final String COMPONENT_ADDRESS  = "rms@lifecycle";
	private static final String COMPONENT_DOMAIN   = "rms.lifecycle.midp";
	private static final String RMS_EVENTS_ADDRESS = "rmsevents";

	private static final String GET_PATH_SUBJECT  = "RMS.GetPath";
	private static final String GET_HASH_SUBJECT  = "RMS.GetSuiteHash";
	private static final String STORE_OPENED_SUBJECT  = "RMS.store.opened";
	private static final String STORE_CLOSED_SUBJECT  = "RMS.store.closed";
	private static final String STORE_DELETED_SUBJECT = "RMS.store.deleted";
	private static final String RECORD_ADDED_SUBJECT   = "RMS.store.record.added";
	private static final String RECORD_CHANGED_SUBJECT = "RMS.store.record.changed";
	private static final String RECORD_DELETED_SUBJECT = "RMS.store.record.deleted";

	private static final String STORE_ADDRESS_PREFIX   = "RMS.store.";

	RMS(Runtime aRuntime, Framework aFramework, PostOffice aPostOffice, MIDletSuite aMIDletSuite)
	{
		super(aRuntime,aFramework,aPostOffice,
			com.galrara.j2me.framework.service.midp.rm.RMS.class.getName(), aMIDletSuite);
		iAddress = makeAddress();
		iMailBox = makeMailBox();
		iVendor = aMIDletSuite.getVendor();
		iSuite = aMIDletSuite.getName();

		String dataSize = aMIDletSuite.getAppProperty("MIDlet-Data-Size");
		if(dataSize != null)
		{
			try
			{
				iDataSize = Integer.parseInt(dataSize);
			}
			catch (NumberFormatException e)
			{
			}
		}

		// Fixed quota of 8 MB
		iQuota = 8 * 1024 * 1024;
		iStores = new Vector();
		iPathsCache = new Vector();
		iMailboxes = new Hashtable();

		iEventThread = new RMSEventThread(this);
	} // RMS


	public com.galrara.j2me.framework.service.midp.rm.Store getStore(String aName)
	{
		// Lookup and creation run under iSync, so two callers asking for the same name share one
		// Store. A missing path for the suite's own store becomes an unchecked RuntimeException.
		synchronized (iSync)
		{
			Store store = findLocalStore(aName);
			if (store == null)
			{
				try
					{
					store = makeStore(aName, true);
					iStores.addElement(store);
				}
				catch (StoreNotFoundException snfx)
					{throw new RuntimeException();}
			}
			return store;
		}
	} // getStore

	public com.galrara.j2me.framework.service.midp.rm.Store getStore(String aName, String aVendor, String aSuite)
		throws StoreNotFoundException
	{
		// Names in this suite go to the local lookup. Any other vendor and suite get a store made
		// with aLocal false, and a missing path reaches the caller as StoreNotFoundException.
		if(iVendor.equals(aVendor)
			&& iSuite.equals(aSuite))
			{return getStore(aName);}
		else
		synchronized (iSync)
		{
			Store store = findStore(aVendor, aSuite, aName);
			if (store == null)
			{
				store = makeStore(aVendor, aSuite, aName, false);
				iStores.addElement(store);
			}
			return store;
		}
	} // getStore

	public String getReserveFileName(String aVendor, String aSuiteName)
	{
	  return getSuiteHash(aVendor, aSuiteName);
	}

	void opened(Store aStore)
	{
		post(STORE_OPENED_SUBJECT, aStore);
	} // opened

	void closed(Store aStore)
	{
		post(STORE_CLOSED_SUBJECT, aStore);
	} // closed

	void deleted(Store aStore)
	{
		post(STORE_DELETED_SUBJECT, aStore);
	} // deleted

	void recordAdded(Store aStore, int aRecordId)
	{
		post(RECORD_ADDED_SUBJECT, aStore, aRecordId);
	} // recordAdded

	void recordChanged(Store aStore, int aRecordId)
	{
		post(RECORD_CHANGED_SUBJECT, aStore, aRecordId);
	} // recordChanged

	void recordDeleted(Store aStore, int aRecordId)
	{
		post(RECORD_DELETED_SUBJECT, aStore, aRecordId);
	} // recordDeleted

	void addListener(Store aStore)
	{
		MailBox mailBox = (MailBox)iMailboxes.get(aStore);
		if (mailBox == null)
		{
			String address = aStore.getAddress();
			if (address == null)
			{
				address = makeAddress(aStore);
				aStore.setAddress(address);
				aStore.setRemoteAddress(address+ "@" +COMPONENT_DOMAIN);
			}		
								
			// The post office keeps the box of a store whose listener was removed.
			mailBox = iPostOffice.getMailBox(address);
            mailBox.setListener(new RMSStoreListener(this, aStore));
            iMailboxes.put(aStore, mailBox);
		}
	} // addListener

	void removeListener(Store aStore)
	{
		iMailboxes.remove(aStore);
	} // removeListener

	/**
	 * Mail for a store without a listener is dropped. Otherwise the 4-byte record id is decoded
	 * and the event is queued, so the listener runs on the event thread rather than the mail
	 * thread.
	 */
	void mail(Store aStore, Mail aMail)
	{
        StoreListener listener = aStore.getListener();
		if (listener != null)
		{
        	String subject = aMail.getSubject();
			int recordId = unmarshallRecordInfo(aMail.getBody());
			iEventThread.event(aStore, subject, recordId);
        }
	} // mail

	/**
	 * Runs on the event thread. Subjects other than the three record subjects are ignored, and
	 * anything the listener throws is swallowed so the thread keeps serving later events. The
	 * listener is read again here, so one removed after queuing is not called.
	 */
	void event(RMSEvent aEvent)
	{
		StoreListener listener = aEvent.iStore.getListener();
        if (listener != null)
        	try
			{
        		String subject = aEvent.iEvent;
        		int recordId = aEvent.iRecordId;
				if (RECORD_ADDED_SUBJECT.equals(subject))
					{listener.recordAdded(recordId);}
				else if (RECORD_CHANGED_SUBJECT.equals(subject))
					{listener.recordChanged(recordId);}
				else if (RECORD_DELETED_SUBJECT.equals(subject))
					{listener.recordDeleted(recordId);}
			}
        	catch (Throwable aThrown) {}
	} // event

	/**
	 * Store-level events go to the lifecycle component with vendor, suite and name. Nothing is
	 * sent once the service is shut down, and a marshalling failure becomes a RuntimeException.
	 */
	private void post(String aSubject, Store aStore)
	{
		if (!iShutdown)
			try {iPostBox.post(COMPONENT_ADDRESS, iAddress, aSubject, marshallStoreInfo(aStore.getVendor(), aStore.getSuite(), aStore.getName()));}
			catch (IOException ioex) {throw new RuntimeException(ioex.toString());}
	} // post

	/**
	 * Record-level events carry only the record id and go to the store's remote address, which
	 * addListener sets.
	 */
	private void post(String aSubject, Store aStore, int aId)
	{
		if (!iShutdown)
			try {iPostBox.post(aStore.getRemoteAddress(), iAddress, aSubject, marshallRecordInfo(aId));}
			catch (IOException ioex) {throw new RuntimeException(ioex.toString());}
	} // post

	private Store findStore(String aVendor, String aSuite, String aName)
	{
		int nStores = iStores.size();
		for (int i = 0; i < nStores; i++)
		{
			Store store = (Store)iStores.elementAt(i); 
			if (store.getName().equals(aName)
				&& store.getVendor().equals(aVendor)
				&& store.getSuite().equals(aSuite))
				{return store;}
		}
		return null;
	} // findStore

	private Store findLocalStore(String aName)
	{
		return findStore(iVendor, iSuite, aName);
	} // findLocalStore

	private Store makeStore(String aVendor, String aSuite, String aName, boolean aLocal)
		throws StoreNotFoundException
	{
		return new Store(this, aVendor, aSuite, aName, getPath(aVendor, aSuite, aName), iDataSize, iQuota, aLocal);
	} // makeStore

	private Store makeStore(String aName, boolean aLocal)
		throws StoreNotFoundException
	{
		return makeStore(iVendor, iSuite, aName, aLocal);
	} // makeStore

	/**
	 * An empty reply counts as a failure and, like any IOException, surfaces as a
	 * RuntimeException.
	 */
	private String getSuiteHash(String aVendor, String aSuiteName)
	{
		try
		{
			iPostBox.post(COMPONENT_ADDRESS, iAddress, GET_HASH_SUBJECT, marshallSuiteInfo(aVendor,aSuiteName));
			String suiteHash = ipcReply(iMailBox);
			if (suiteHash.length() == 0)
			{
				throw new IOException("Hash could not be obtained");
			}
			return suiteHash;
		}
		catch (IOException ioex)
		{
			throw new RuntimeException(ioex.toString());
		}
	}

	private String findPath(String aVendor, String aSuite)
	{
		int count = iPathsCache.size();
		for (int i = 0; i < count; i++)
		{
			StorePath path = (StorePath)iPathsCache.elementAt(i);
			if (aVendor.equals(path.iVendor) && aSuite.equals(path.iSuite))
				{return path.iPath;}
		}
		return null;
	} // findPath

	/**
	 * The store name is sent only when the suite's path is not cached yet; an empty reply throws
	 * StoreNotFoundException and nothing is cached.
	 */
	private String getPath(String aVendor, String aSuite, String aName)
		throws StoreNotFoundException
	{
		String path = findPath(aVendor, aSuite);
		if (path == null)
			try
			{
				iPostBox.post(COMPONENT_ADDRESS, iAddress, GET_PATH_SUBJECT,
					marshallStoreInfo(aVendor, aSuite, aName));
				path = ipcReply(iMailBox);
				if (path.length() == 0)
					{throw new StoreNotFoundException();}
				iPathsCache.addElement(new StorePath(aVendor, aSuite, path));
			}
			catch (IOException ioex)
			{
				throw new RuntimeException(ioex.toString());
			}
		return path;
	} // getPath

	private String makeAddress(Store aStore)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(STORE_ADDRESS_PREFIX);
		buffer.append(aStore.getVendor());
		buffer.append('.');
		buffer.append(aStore.getSuite());
		buffer.append('.');
		buffer.append(aStore.getName());
		
		return buffer.toString();
	} // makeAddress

	/**
	 * Big-endian: record id 258 becomes 0, 0, 1, 2, and unmarshallRecordInfo reverses this.
	 */
	private byte[] marshallRecordInfo(int aRecordId)
		throws IOException
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((aRecordId >> 24) & 0xff);
		bytes[1] = (byte)((aRecordId >> 16) & 0xff);
		bytes[2] = (byte)((aRecordId >>  8) & 0xff);
		bytes[3] = (byte) (aRecordId        & 0xff);
		return bytes;
    } // marshallRecordInfo

	private byte[] marshallStoreInfo(String aVendor, String aSuite, String aName)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeString(baos, aVendor);
		writeString(baos, aSuite);
		writeString(baos, aName);
		return baos.toByteArray();
	} // marshallStoreInfo
	
	/**
	 * Sends three strings like marshallStoreInfo, with a fixed placeholder in the store-name
	 * position.
	 */
	private byte[] marshallSuiteInfo(String aVendor, String aSuite)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeString(baos, aVendor);
		writeString(baos, aSuite);
		writeString(baos, "Dummy store name");
		return baos.toByteArray();
	} // marshallSuiteInfo

	/**
	 * Bytes 0, 0, 1, 2 give 258; masking with 0xff keeps negative bytes from spreading their sign.
	 */
	private int unmarshallRecordInfo(byte[] aBytes)
	{
		return (aBytes[3] & 0xff) | ((aBytes[2] & 0xff) <<  8) |
			   ((aBytes[1] & 0xff) << 16) | ((aBytes[0] & 0xff) << 24);
	} // unmarshallRecordInfo
}
