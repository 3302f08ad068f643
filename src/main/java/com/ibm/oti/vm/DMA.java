/*
 * Gives native reads and writes of 1-, 2-, 4- and 8-byte values at raw long addresses, and only
 * bootstrap-class code may create an instance.
 */
package com.ibm.oti.vm;

public class DMA {
	public DMA(){
		// The check applies to the class that invoked new DMA(), so any other caller gets
		// SecurityException.
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
	}

	public native byte readByte(long address);
		
	public native void writeByte(long address, byte value);
	
	public native short readShort(long address);
	
	public native void writeShort(long address, short value);

	public native int readInt(long address);
	
	public native void writeInt(long address, int value);
	
	public native long readLong(long address);
	
	public native void writeLong(long address, long value);	
}
