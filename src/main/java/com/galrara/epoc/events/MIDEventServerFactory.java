package com.galrara.epoc.events;

/**
 * MIDEventServerFactory is an interface of a class which creates an MIDEventServer.
 */
public interface MIDEventServerFactory {
    /**
     * Creates an event server
     * @param name the name of the server.
     * @return the handle of the server
     */
    public int createServer(String name);
}
