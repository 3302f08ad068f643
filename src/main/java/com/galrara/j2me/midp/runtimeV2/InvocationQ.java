package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.ch.InvocationQueue;
import com.galrara.j2me.framework.service.ch.InvocationQueueListener;

final class InvocationQ
             implements InvocationQueue,MailBoxListener
{


	InvocationQ(InvocationQueueListener aListener,MailBox aMailBox,
				PostBox aPostBox,String aAddress,String aId,String aMessage)
	{
		iListener = aListener;
		iMailBox = aMailBox;
		iPostBox = aPostBox;
		iAddress = aAddress;
		iId = aId;
		iMessage = aMessage;
		iState = S_IDLE;
		iMailBox.setListener(this);
	}

	/**
	 * Two steps. In the idle state it posts a request and returns null. After newMail has moved
	 * the state to S_INVOCATION, it returns the waiting mail's body. Any other state throws.
	 */
	public byte[] dequeue()
	{
		byte[] bytes = null;
		switch (iState)
		{
		case S_IDLE:
			iState = S_GETTING;
			iPostBox.post(iAddress,iId,iMessage);
			break;
		case S_INVOCATION:
			iState = S_IDLE;
			bytes = iBytes;
			iBytes = null;
			break;
		default:
			throw new RuntimeException();
		}
		return bytes;
	}

	public void release()
	{
	}

	/**
	 * A reply to our request that has an empty body ends the request with no invocation. Mail
	 * arriving in any other state counts as an invocation. The invocation is kept before the
	 * listener hears of it, so that the listener may dequeue it at once.
	 */
	public boolean newMail(Mail aMail)
	{
        if (iState == S_GETTING)
        {
		    byte[] body = aMail.getBody();
		    if (body.length > 0)
            {
                iBytes = body;
                iState = S_INVOCATION;
                iListener.notifyInvocation(true);
                return false;
            }
            iState = S_IDLE;
            iListener.notifyInvocation(false);
            return false;
        }
        iBytes = aMail.getBody();
        iState = S_INVOCATION;
        iListener.notifyInvocation(true);
		return false;
	}

	private InvocationQueueListener iListener;
	private String iId,iMessage;
	private MailBox iMailBox;
	private PostBox iPostBox;
	private String iAddress;
	private int iState;
	private byte[] iBytes;
	private static final int S_IDLE = 0,S_GETTING = 1,S_WAITING = 2,
		                     S_INVOCATION = 3;
}
