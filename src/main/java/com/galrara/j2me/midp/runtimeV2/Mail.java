package com.galrara.j2me.midp.runtimeV2;

/**
 * A mail between two addresses: a subject and a body.
 */
abstract class Mail extends Message {
    /**
     * Set by the subclasses; the getters return these fields as they are.
     */
    String iTo;
    String iFrom;
    byte[] iBody;

    /**
     * Each kind of mail derives its own subject.
     */
    public abstract String getSubject();

    public String getTo() {
        return iTo;
    }

    public String getFrom() {
        return iFrom;
    }

    public byte[] getBody() {
        return iBody;
    }
}
