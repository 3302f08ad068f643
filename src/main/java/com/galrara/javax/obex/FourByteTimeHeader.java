package com.galrara.javax.obex;

/**
 * Four byte time header (0xC4), seconds since 1 January 1970, whose value getValue returns as a
 * calendar through TimeHeaderUtils.
 */
final class FourByteTimeHeader extends FourByteHeader {

    FourByteTimeHeader(final int aId, final Long aLong) {
        super(aId, aLong);
        iLongValue = aLong.longValue();
    }

    FourByteTimeHeader(final int aId) {
        super(aId);
    }

    /**
     * Overrides the raw Long value with the converted calendar.
     */
    protected Object getValue() {
        return TimeHeaderUtils.makeCalendar(iLongValue * 1000);
    }
}
