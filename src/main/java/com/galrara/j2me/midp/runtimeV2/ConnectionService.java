/*
 * Provides the framework's connection-opening calls for a MIDlet suite by delegating each one to a
 * single ConnectionFactory. That factory is created by reflection from
 * com.galrara.j2me.midp.legacy.LegacyConnectionFactory on the first open call and cached in
 * iFactory, so every URI goes to the same factory whatever its scheme. Reflection failures reach
 * callers as IOException.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.io.connection.ConnectionFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Extends the base ConnectionService to provide Connection open methods.
 */
final class ConnectionService extends Service
        implements com.galrara.j2me.framework.service.io.connection.ConnectionService
{
    /**
     * Construct a ConnectionService for the given MIDletSuite.
     */
    ConnectionService(Runtime aRuntime, Framework aFramework, PostOffice aPostOffice, MIDletSuite aMIDletSuite)
    {
        // The service name passed up is the fully qualified name of the interface this class
        // implements.
        super(aRuntime, aFramework, aPostOffice,
                "com.galrara.j2me.framework.service.io.connection.ConnectionService", aMIDletSuite);
    }

    //
    // ConnectionService
    //

    public Connection open(String aURI, int aMode, boolean aTimeouts)
            throws IOException
    {
        return getFactory(aURI).open(aURI, aMode, aTimeouts);
    }

    public DataInputStream openDataInputStream(String aURI)
            throws IOException
    {
        return getFactory(aURI).openDataInputStream(aURI);
    }

    public DataOutputStream openDataOutputStream(String aURI)
            throws IOException
    {
        return getFactory(aURI).openDataOutputStream(aURI);
    }

    private ConnectionFactory getFactory(String aURI)
            throws IOException
    {
        // A failed creation leaves iFactory null, so the next open tries again; aURI plays no part
        // in the choice.
        if (iFactory == null)
        {
            iFactory = makeFactory();
        }

        return iFactory;
    }

    private ConnectionFactory makeFactory() throws IOException
    {
        try
        {
            Class factoryClass = Class.forName("com.galrara.j2me.midp.legacy.LegacyConnectionFactory");
            // newInstance needs an accessible no-argument constructor. Each reflection exception
            // below is rethrown as an IOException that carries only its toString text.
            return (ConnectionFactory)factoryClass.newInstance();
        }
        catch (ClassNotFoundException cnfx)
        {
            // The factory class doesn't exist.
            throw new IOException(cnfx.toString());
        }
        catch (IllegalAccessException iax)
        {
            // Can't access the class constructor.
            throw new IOException(iax.toString());
        }
        catch (InstantiationException ix)
        {
            // Can't create it.
            throw new IOException(ix.toString());
        }
    }

    private ConnectionFactory iFactory;
}
