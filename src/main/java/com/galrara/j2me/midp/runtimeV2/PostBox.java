package com.galrara.j2me.midp.runtimeV2;

/**
 * A PostBox is how you send mail from your domain. i.e. its outbox.
 */
public class PostBox {

	/**
	 * The post office that receives every posted mail.
	 */
	private PostOffice iPostOffice;
	
	/**
	 * Package protected. Clients get pre-made PostBox instances
	 * from the PostOffice.
	 */
	PostBox(PostOffice aPostOffice) {
		iPostOffice = aPostOffice;
	}
	
	/**
	 * Post some data to a MailBox.
	 * 
	 * @param aTo address
	 * @param aFrom address
	 * @param aSubject header data
	 */
	public void post(String aTo, String aFrom, String aSubject) {
		// A post without a body sends null as the body.
		post(aTo, aFrom, aSubject, null);
	}
	
	/**
	 * Post some data to a MailBox.
	 * 
	 * @param aTo address
	 * @param aFrom address
	 * @param aSubject header data
	 * @param aBody binary data
	 */
	public void post(String aTo, String aFrom, String aSubject, byte[] aBody) {
		// Each post becomes an InternalMail and is handed to the post office.
		iPostOffice.post(new InternalMail(aTo, aFrom, aSubject, aBody));
	}
}
