/*
 * Serializes stream phases on one monitor. begin blocks while the stream is already in the
 * requested state and then claims it; end hands the stream back as OPEN or ERROR. Both wake every
 * waiter.
 */
package com.galrara.javax.obex;

import java.io.IOException;

public class StreamState extends State
	{

	public StreamState()
		{
		super(0);
		}

	/**
	 * Interrupts are swallowed and the wait is retried; once woken, a CLOSED state fails with
	 * IOException instead of being overwritten.
	 */
	public synchronized void begin(int aState)
		throws IOException
		{
		while (iState == aState)
			{
			try
				{
				wait();
				}
			catch (InterruptedException e)
				{
				// Do nothing
				}
			}

		if (iState == States.CLOSED)
			{
			throw new IOException();
			}
		iState = aState;
		notifyAll();
		}

	/**
	 * Only a caller whose state is still current resets it, so a state another thread set in the
	 * meantime stays in place.
	 */
	public synchronized void end(int aCurrentState, boolean aCompletedNormally)
		throws IOException
		{
		if (iState == aCurrentState)
			{
			iState = (aCompletedNormally ? States.OPEN : States.ERROR);
			notifyAll();
			}
		// Otherwise the state has already changed, so there's nothing to do.
		}

	public void beginWriting()
		throws IOException
		{
		begin(States.WRITING);
		}

	public void endWriting(boolean aCompletedNormally)
		throws IOException
		{
		end(States.WRITING, aCompletedNormally);
		}

	public void error()
		{
		}

	public void closed()
		{
		}

	}
