/*
 * Holds one mutable int state that subclasses read and change directly through the protected
 * field.
 */
package com.galrara.javax.obex;

public class State
	{

	protected int iState;

	public State(int aInitialState)
		{
		iState = aInitialState;
		}

	public int getState()
		{
		return iState;
		}

	public void setState(int aState)
		{
		iState = aState;
		}

	}
