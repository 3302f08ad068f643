package com.galrara.j2me.midp.runtimeV2;

import java.util.Hashtable;

/**
 * The PostOffice is used to perform internal and external mail functions.
 */
class PostOffice {

	private AMS iAMS;
	private Hashtable iMailBoxes;
	private PostBox iPostBox;
	private Object iPostSync;
	
	PostOffice(AMS aAMS) {
		iAMS = aAMS;
		iMailBoxes = new Hashtable();
		iPostBox = new PostBox(this);
		iPostSync = new Object();
	}
	
	/**
	 * Create a MailBox owned by your domain that is hosted within your domain.
	 * 
	 * @param aName the address for this mailbox
	 * @return MailBox
	 * @throws RuntimeException if a MailBox with this address already exists
	 * @see MailBox
	 */
	MailBox createMailBox(String aName) {
		
		// Lookup and insert share one lock, so two callers cannot both create the same name.
		synchronized(iMailBoxes) {
			MailBox mbox = (MailBox)iMailBoxes.get(aName);
			if(mbox != null) {
				// Duplicate names are rejected; getMailBox instead returns the existing box.
				throw new RuntimeException();
			}
			mbox = new MailBox(aName);
			iMailBoxes.put(aName, mbox);
			return mbox;
		}
	}
	
	/**
	 * Get a MailBox that is used to retrieve mail that was sent to the given address.
	 * 
	 * @param aName address
	 * @return MailBox
	 */
	MailBox getMailBox(String aName) {
		
		// Gets or creates the box, so mail can be collected for an address before its owner
		// registers.
		synchronized(iMailBoxes) {
			MailBox mbox = (MailBox)iMailBoxes.get(aName);
			if(mbox != null) {
				return mbox;
			}
			mbox = new MailBox(aName);
			iMailBoxes.put(aName, mbox);
			return mbox;
		}
	}
	
	MailBox createMailBox(String aName, MailBoxListener aListener) {
		// Fails on a duplicate name before any listener is set.
		MailBox mb = createMailBox(aName);
		mb.setListener(aListener);
		return mb;
	}
	
	/**
	 * Get the shared PostBox.
	 * 
	 * @return PostBox the global PostBox.
	 */
	PostBox getPostBox() {
		return iPostBox;
	}
	
	/**
	 * Mail to an address with no mailbox is dropped silently.
	 */
	void internalMail(InternalMail aInternalMail) {
		MailBox mbox = (MailBox)iMailBoxes.get(aInternalMail.getTo());
		if(mbox != null) {
			mbox.newMail(aInternalMail);
		}
	}

	void post(InternalMail aMail) {
		// One lock serialises sends, so the AMS receives one mail at a time.
		synchronized(iPostSync) {
			iAMS.sendMail(aMail);
		}
	}
}
