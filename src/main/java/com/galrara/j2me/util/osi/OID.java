/*
 * Object identifier stored as an int array of arcs; both constructors copy into a new array sized
 * exactly to the arc count. equals() compares the arcs one by one. toString() joins them with
 * dots, e.g. {1, 2, 840} gives "1.2.840".
 */
package com.galrara.j2me.util.osi;

public final class OID {

    private int[] iIds;

	/**
	 * Builds a child identifier: the parent's arcs followed by aId, with the parent's array left
	 * unchanged.
	 */
	public OID(OID aParent, int aId) {
		int nParentIds = aParent.iIds.length;
		iIds = new int[nParentIds + 1];
		System.arraycopy(aParent.iIds, 0, iIds, 0, nParentIds);
		iIds[nParentIds] = aId;
	}

	public OID(int[] aIds, int aIdCount) {
		iIds = new int[aIdCount];
		System.arraycopy(aIds, 0, iIds, 0, aIdCount);
	}

	public boolean equals(Object aOther) {
		if (!(aOther instanceof OID)) {
			return false;
		}
		OID otherOID = (OID) aOther;
		int length = iIds.length;
		int[] otherIds = otherOID.iIds;
		int otherLength = otherIds.length;
		if (length != otherLength) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (iIds[i] != otherIds[i]) {
				return false;
			}
		}
		return true;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();		
		int nIds = iIds.length;
		for (int i = 0; i < nIds; i++) {
			if (i != 0) {
				buffer.append(".");
            }				
			buffer.append(Integer.toString(iIds[i]));
		}
		return buffer.toString();
	}
	
}
