package com.galrara.javax.obex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import javax.obex.HeaderSet;

/**
 * Base class for containers that are capable of holding OBEX headers. Should be
 * either a subclass of the RequestHeaders class or the ResponseHeaders class.
 */
abstract class Headers implements HeaderSet {

    /**
     * Holds the headers that are apart of this specific header container.
     */
    protected Vector iHeaders;

    /**
     * Length of header container represented as the sum of headers lengths in
     * bytes.
     */
    protected int iLength;

    /**
     * The number of headers in the header container.
     */
    protected int iHeaderCount;

    /** Count of visible headers in the header container. */
    protected int iVisibleHeaderCount;

    /**
     * Creates an empty header container.
     */
    protected Headers() {
        iHeaders = new Vector();
    }

    /**
     * Retrieves the header value for a particular headerID.
     * 
     * @param aHeaderID
     *            the ID of the header who's value should be returned
     * @return the value of the header for a particular headerID
     */
    public final Object getHeader(final int aHeaderID) throws IOException {
        DEBUG
            .println("+ Headers getHeader aHeaderID: " + aHeaderID);
        Header h;
        Header.ensureHeaderID(aHeaderID);
        // Lookups hold the vector lock so they do not interleave with setHeader.
        synchronized (iHeaders) {
            h = find(aHeaderID);

            DEBUG.println("- Headers getHeader aHeaderID ret: "
                + (h != null ? h.iRawValue : null));

            return ((h != null ? h.getValue() : null));
        }
    }

    /**
     * Changes the value for a particular header.
     * 
     * @param aHeaderID
     *            the header ID to set the value for
     * @param aHeaderValue
     *            the value for the header itself
     */
    public final void setHeader(final int aHeaderID, final Object aHeaderValue) {
        DEBUG.println("+ Headers.setHeader aHeaderID: "
            + aHeaderID + " value: " + aHeaderValue);
        // check header IDs
        DEBUG
            .println("Headers.setHeader  ensureHeaderID ");
        Header.ensureHeaderID(aHeaderID);
        // check value type
        Header.ensureValidHeader(aHeaderID, aHeaderValue);
        synchronized (iHeaders) {
            // Every header with the ID is replaced, also later duplicates from a read packet.
            for (int i = 0; i < iHeaderCount; i++) {
                final Header h = (Header) iHeaders.elementAt(i);
                if (h.iId == aHeaderID) {
                    DEBUG
                        .println("Headers.setHeader already exists remove");
                    remove(h);
                    i--;
                }
            }

            // if aHeaderValue !=null then append, otherwise the header stays removed
            DEBUG
                .println("Headers.setHeader  append(Header.makeHeader(aHeaderID, aHeaderValue)) + ");
            // Appended after removal, so a replaced header moves to the end of the list.
            if (aHeaderValue != null) {
                append(Header.makeHeader(aHeaderID, aHeaderValue));
            }
            DEBUG
                .println("Headers.setHeader  append(Header.makeHeader(aHeaderID, aHeaderValue))  ");

        }
        DEBUG
            .println("- Headers.setHeader  ");
    }

    /**
     * Retrieves the IDs of all visible headers currently in the header set.
     * 
     * @return An array of the header IDs, or null if there are none.
     */
    public final int[] getHeaderList() throws IOException {
        int[] ids = null;
        synchronized (iHeaders) {
            // Returns null rather than an empty array when no visible header exists.
            if (iVisibleHeaderCount > 0) {
                ids = new int[iVisibleHeaderCount];
                int idx = 0;
                for (int i = 0; i < iHeaderCount; i++) {
                    final Header h = (Header) iHeaders.elementAt(i);
                    final int id = h.iId;
                    if (isVisible(id)) {
                        ids[idx++] = id;
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Appends a new authentication challenge header to the current set of
     * headers. */
    public void createAuthenticationChallenge(final String aRealm,
            final boolean aUserID, final boolean aAccess) {
        DEBUG
            .println("createAuthenticationChallenge + ");
        try {
            // A fresh nonce is used for each challenge; an IOException here is rethrown unchecked
            // because this method declares none.
            final byte[] nonce = OBEXConnection.makeNonce();
            final AuthenticationChallenge ah = new AuthenticationChallenge(
                nonce, aRealm, aUserID, aAccess);

            append(ah);
        } catch (final IOException ioex) {
            throw new RuntimeException(ioex.toString());
        }
        DEBUG
            .println("createAuthenticationChallenge - ");
    }

    /**
     * Retrieves the response code from the an OBEX request. This should be
     * implemented by any class that extends the Headers of javax.obex.
     * @return response code from an OBEX request
     */
    public abstract int getResponseCode() throws IOException;

    //----------------------------------------------
    // Package methods
    //----------------------------------------------

    /**
     * Append a new header to the end of the current header list.
     */
    void append(final Header aHeader) {
        DEBUG
            .printlnVerbose("Headers append id:" + aHeader.iId + " +");
        iHeaders.addElement(aHeader);
        iHeaderCount++;
        if (isVisible(aHeader.iId)) {
            iVisibleHeaderCount++;
        }
        iLength += aHeader.getLength();
        DEBUG
            .printlnVerbose("Headers append - ");
    }

    /** Removes a header from this container. */
    void remove(final Header aHeader) {
        iHeaderCount--;
        if (isVisible(aHeader.iId)) {
            iVisibleHeaderCount--;
        }
        iLength -= aHeader.getLength();
        iHeaders.removeElement(aHeader);
    }

    /**
     * Look up a Header based on its id.
     */
    Header find(final int aHeaderID) {
        DEBUG.printlnVerbose("+ Headers find id : "
            + aHeaderID + " iHeaderCount " + iHeaderCount);
        for (int i = 0; i < iHeaderCount; i++) {
            DEBUG.printlnVerbose("elementAt: " + i);
            final Header h = (Header) iHeaders.elementAt(i);
            if (h.iId == aHeaderID) {
                DEBUG.printlnVerbose("- Headers find found : "
                    + h.iId);
                return h;
            }
        }
        DEBUG
            .printlnVerbose("- Headers find\treturn null ");
        return null;
    }

    /**
     * Retrieves all headers of a particular aHeaderID, and appends them to the
     * aList vector, that is passed in.
     * @param aHeaderID the header type who's headers should be returned.
     * @param aList a vector they elements should be added to
     */
    void getHeaders(final int aHeaderID, final Vector aList) {
        for (int i = 0; i < iHeaderCount; i++) {
            final Header h = (Header) iHeaders.elementAt(i);
            if (h.iId == aHeaderID) {
                aList.addElement(h);
            }
        }
    }

    /**
     * Inserts a header at a position of the list; counts and length are updated as by append.
     */
    void insertAt(final Header aHeader, final int aIndex) {
        iHeaders.insertElementAt(aHeader, aIndex);
        iHeaderCount++;
        if (isVisible(aHeader.iId)) {
            iVisibleHeaderCount++;
        }
        iLength += aHeader.getLength();
    }

    int getLength() {
        return iLength;
    }

    /**
     * Empties the container; counts and length go back to 0.
     */
    void clear() {
        iHeaders.removeAllElements();
        iHeaderCount = 0;
        iVisibleHeaderCount = 0;
        iLength = 0;
    }

    /**
     * Reads this specific header container from the input stream.
     * @param aInput the stream to read from
     * @param aLength how long the header set should be. Note it will only read
     * as many bytes as it encounters assuming you are following the OBEX
     * specification, if it doesn't a situation where an Exception is thrown
     * will almost certainly occur.
     * This is because, any leftover bytes to be read, that aren't a header will
     * result in unknown behaviour.
     */
    final void read(final DataInput aInput, final int aLength)
            throws IOException {
        DEBUG.printlnVerbose("+Headers.read: iLength " + iLength
            + " aLength " + aLength);
        // Reads whole headers until the summed length reaches aLength; a header overrunning the
        // boundary is read in full.
        while (iLength < aLength) {
            append(Header.read(aInput));
        }
        DEBUG
            .printlnVerbose("-Headers.read: iLength");
    }

    /**
     * Writes each each header in the container to the output stream.
     * @param aOutput the stream to write to
     */
    final void write(final DataOutput aOutput) throws IOException {
        DEBUG
            .println("+Headers.write iHeaderCount: " + iHeaderCount);
        for (int i = 0; i < iHeaderCount; i++) {
            ((Header) iHeaders.elementAt(i)).write(aOutput);
        }
        DEBUG
            .println("-Headers.write");
    }

    /**
     * Adds the headers stored within aOriginal to the container this method is
     * called upon, taking over its length and counts.
     * @param aOriginal the container to copy from
     */
    protected void copy(final Headers aOriginal) {
        synchronized (aOriginal.iHeaders) {
            iLength = aOriginal.iLength;
            iHeaderCount = aOriginal.iHeaderCount;
            iVisibleHeaderCount = aOriginal.iVisibleHeaderCount;
            // Copy headers
            for (int i = 0; i < iHeaderCount; i++) {
                iHeaders.addElement(aOriginal.iHeaders.elementAt(i));
            }
        }
    }

    /**
     * Determines whether or not a particular header ID is visible or not. A
     * header if visible, should be returned, in the header list, in other words
     * it should not be hidden.
     * @param aHeaderID the header ID, to determine if it should be visible or
     * not
     * @return true if the header is visible, false if it is hidden.
     */
    private static boolean isVisible(final int aHeaderID) {
        // Hidden IDs such as body, connection ID and authentication headers still count toward
        // length but are left out of getHeaderList.
        switch (aHeaderID) {
            case HeaderSet.NAME:
            case HeaderSet.LENGTH:
            case HeaderSet.DESCRIPTION:
            case HeaderSet.TYPE:
            case HeaderSet.TIME_ISO_8601:
            case HeaderSet.TARGET:
            case HeaderSet.HTTP:
            case HeaderSet.WHO:
            case HeaderSet.APPLICATION_PARAMETER:
            case HeaderSet.TIME_4_BYTE:
            case HeaderSet.OBJECT_CLASS:
            case HeaderSet.COUNT:
                return true;
            default:
                return false;
        }
    }
}
