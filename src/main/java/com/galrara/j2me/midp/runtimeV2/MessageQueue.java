package com.galrara.j2me.midp.runtimeV2;

/**
 * Singly linked FIFO of Message nodes; all access goes through this object's monitor.
 */
final class MessageQueue {
	private Message iHead;
	private Message iTail;
	
	
	/**
	 * Gets the head element.
	 * This call will block until a message is available.
	 * 
	 * @return Message the head element.
	 */
	synchronized Message dequeue() {
		// Loop rather than a single wait, so a wakeup with nothing queued waits again; interrupts
		// are swallowed.
		while(iHead == null){
			try{
				wait();
			}
			catch (InterruptedException ie){};
		}
		Message m;
		// Head equal to tail means one node, so both ends must be cleared together.
		if (iHead == iTail) {
			//we have one item
			m = iHead;
			iHead = null;
			iTail = null;
			return m;
		}
		
		//list has more than one item
		m = iHead;
		// iNext of the returned node is left as is; the tail is unchanged.
		iHead = iHead.iNext;
		return m;
	}
	
	/**
	 * Add a message to the tail.
	 * Notifies any waiting threads.
	 * 
	 * @param aMessage Message to add
	 */
	synchronized void enqueue(Message aMessage) {
		// An empty queue has both ends null, so the new node becomes head and tail.
		if(iHead == null) {
			//first message
			iHead = aMessage;
			iTail = aMessage;
		}
		else {
			//add to tail
			iTail.iNext = aMessage;
			iTail = aMessage;
		}
		// One waiter is woken per enqueued message, matching one dequeue per message.
		notify();
	}
}
