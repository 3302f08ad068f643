/*
 * Declares opening a connection by URL, mode and timeout flag, or opening data input or output
 * streams directly; each method may throw IOException.
 */
package com.galrara.j2me.framework.service.io.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionFactory {
	Connection open(String aURL, int aMode, boolean aTimeouts) throws IOException;
	DataInputStream openDataInputStream(String aURL) throws IOException;
	DataOutputStream openDataOutputStream(String aURL) throws IOException;
}
