/*
 * Declares the same three methods as ConnectionFactory: a connection by URL with a mode and
 * timeout flag, or data input and output streams.
 */
package com.galrara.j2me.framework.service.io.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionService {
  Connection open(String aURL, int aMode, boolean aTimeouts) throws IOException;
  DataInputStream openDataInputStream(String aURL) throws IOException;
  DataOutputStream openDataOutputStream(String aURL) throws IOException;
}
