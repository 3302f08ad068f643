/*
 * Integer state codes, each a distinct single bit; the private constructor keeps the class from
 * being instantiated.
 */
package com.galrara.javax.obex;

public final class States
	{

	public static final int OPEN = 0x001;

	public static final int READING = 0x002;

	public static final int WRITING = 0x004;

	public static final int ERROR = 0x008;

	public static final int CLOSED = 0x1000;

	private States()
		{
		}

	}
