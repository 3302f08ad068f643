package com.sun.ukit.jaxp;

import org.xml.sax.Attributes;

/**
 * Minimal implementation of the org.xml.sax.Attributes interface.
 */
class Attrs
        implements Attributes {
    /**
     * A/V storage.
     */
    String[] mItems = new String[64];

    /**
     * The entire list's length.
     */
    private char mLength;

    /**
     * Constructs an empty attribute set.
     */
    Attrs() {
    }

    /**
     * Sets a new length for the attribute set to contain.
     * <p>
     * All attributes must be initialized individually.
     *
     * @param aLength The new length for the attribute set.
     */
    void setLength(char aLength) {
        // Each attribute takes 8 slots, so capacity is mItems.length / 8; the default 64 slots
        // hold 8 attributes. Growing discards every stored string, so callers must fill each slot
        // again after this call.
        if (aLength > (char) (mItems.length >> 3)) {
            // For example, a length of 10 allocates 80 slots, with slot 8*i+k holding field k of
            // attribute i.
            mItems = new String[aLength << 3];
        }
        // Shrinking keeps the array and its old contents; only mLength limits what the getters
        // return.
        mLength = aLength;
    }

    /**
     * Checks for the attibutes set to contain equal attributes.
     *
     * @return <code>true</code> if attributes wtth equal qName-s are found,
     * <code>false</code> otherwise.
     */
    boolean checkDuplicates() {

        // Compare each pair of qualified names.
        for (int i = 0; i < getLength(); i++) {
            // This is a quadratic pairwise scan, so n attributes cost n*(n-1)/2 comparisons. Null
            // qualified names never count as duplicates.
            String qName1 = getQName(i);
            for (int j = i + 1; j < getLength(); j++) {
                String qName2 = getQName(j);
                if (qName1 != null &&
                        qName2 != null &&
                        qName1.equals(qName2)) {
                    return true;
                }
            }
        }

        // Passed!
        return false;
    }

    /**
     * Gets the length of the list.
     *
     * @return The attribute set's length.
     * @see org.xml.sax.Attributes#getLength
     */
    public int getLength() {
        return mLength;
    }

    /**
     * Gets a URI of the attribute.
     *
     * @param aIndex The attribute's index in the set.
     * @return The URI corrsponding to the attribute specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getURI
     */
    public String getURI(int aIndex) {
        // Slot layout for attribute i is: 8*i URI, +1 qName, +2 local name, +3 value, +4 type.
        // Slots +5 to +7 are not read here.
        return aIndex >= 0 && aIndex < mLength ? mItems[aIndex << 3] : null;
    }

    /**
     * Gets a local name of the attribute.
     *
     * @param aIndex The attribute's index in the set.
     * @return The local name corrsponding to the attribute specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getLocalName
     */
    public String getLocalName(int aIndex) {
        return aIndex >= 0 && aIndex < mLength ? mItems[(aIndex << 3) + 2] : null;
    }

    /**
     * Gets a qualified name of the attribute.
     *
     * @param aIndex The attribute's index in the set.
     * @return The qualified name corrsponding to the attribute specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getQName
     */
    public String getQName(int aIndex) {
        return aIndex >= 0 && aIndex < mLength ? mItems[(aIndex << 3) + 1] : null;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.Attributes#getType(int)
     */
    public String getType(int aIndex) {
        return aIndex >= 0 && aIndex < mLength ? mItems[(aIndex << 3) + 4] : null;
    }

    /**
     * Gets an attribute's value.
     *
     * @param aIndex The attribute's index in the set.
     * @return The attribute's value corrsponding to the index specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getValue
     */
    public String getValue(int aIndex) {
        return aIndex >= 0 && aIndex < mLength ? mItems[(aIndex << 3) + 3] : null;
    }

    /**
     * Gets the index qualified name of the attribute.
     *
     * @param aUri       Namespace name of the attribute specified.
     * @param aLocalName Local name of the attribute specified.
     * @return The attribute's index corresponding to the attribute specified.
     * @see org.xml.sax.Attributes#getIndex
     */
    public int getIndex(String aUri, String aLocalName) {
        for (char i = 0; i < mLength; i++) {
            // The stored URI is the receiver of equals, so a null URI slot in range throws
            // NullPointerException, while a null aUri simply does not match.
            if (mItems[i << 3].equals(aUri) &&
                    mItems[(i << 3) + 2].equals(aLocalName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the index qualified name of the attribute.
     *
     * @param aQName Qualified name of the attribute specified.
     * @return The attribute's index corresponding to the name specified.
     * @see org.xml.sax.Attributes#getIndex
     */
    public int getIndex(String aQName) {
        for (char i = 0; i < mLength; i++) {
            // getQName never returns null for i below mLength, but a null stored qName throws
            // NullPointerException here.
            if (getQName(i).equals(aQName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the attribute's type.
     *
     * @param aUri       Namespace name of the attribute specified.
     * @param aLocalName Local name of the attribute specified.
     * @return The attribute's type corresponding to the name specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getType
     */
    public String getType(String aUri, String aLocalName) {
        int idx = getIndex(aUri, aLocalName);
        // idx is either -1 or below mLength, so the slot is in bounds.
        return idx >= 0 ? mItems[(idx << 3) + 4] : null;
    }

    /**
     * Gets the attribute's type.
     *
     * @param aQName Qualified name of the attribute specified.
     * @return The attribute's type corresponding to the name specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getType(java.lang.String)
     */
    public String getType(String aQName) {
        int idx = getIndex(aQName);
        return idx >= 0 ? mItems[(idx << 3) + 4] : null;
    }

    /**
     * Gets the attribute's value.
     *
     * @param aUri       Namespace name of the attribute specified.
     * @param aLocalName Local name of the attribute specified.
     * @return The attribute's value corresponding to the name specified
     * or <code>null</code> if attribute not found.
     * @see org.xml.sax.Attributes#getValue
     */
    public String getValue(String aUri, String aLocalName) {
        int idx = getIndex(aUri, aLocalName);
        return idx >= 0 ? mItems[(idx << 3) + 3] : null;
    }

    /**
     * Gets the value of the attribute.
     *
     * @param aQName Qualified name of the attribute specified.
     * @return Value of the attribute found or <code>null</code>.
     * @see org.xml.sax.Attributes#getValue(java.lang.String)
     */
    public String getValue(String aQName) {
        int idx = getIndex(aQName);
        return idx >= 0 ? mItems[(idx << 3) + 3] : null;
    }

    /**
     * Gets the attribute as a formatted string.
     *
     * @param aIndex The attribute's index in the array.
     * @return Formatted String representing the attribute found.
     */
    public String toString(int aIndex) {
        StringBuffer result = new StringBuffer();
        // An out-of-range index yields an empty string, not null.
        if (aIndex >= 0 && aIndex < mLength) {
            result
                    .append("[")
                    .append(aIndex)
                    .append("]: ")
                    .append("URI=")
                    .append(getURI(aIndex))
                    .append(", ")
                    .append("QName=")
                    .append(getQName(aIndex))
                    .append(", ")
                    .append("LocalName=")
                    .append(getLocalName(aIndex))
                    .append(", ")
                    .append("Type=")
                    .append(getType(aIndex))
                    .append(", ")
                    .append("Value=")
                    .append(getValue(aIndex))
                    .append("\n");
        }
        return result.toString();
    }
}
