/*
 * Integer codes for the lifecycle states an application passes through, numbered 1 to 12, from
 * uninstantiated through start, pause, resume and stop.
 */
package com.galrara.j2me.midp.runtimeV2;

public final class ApplicationState
{
    /**
     * Numbering starts at 1, so a zero int field matches none of these states.
     */
    public static final int UNINSTANTIATED = 1;
    public static final int IDLE = 2;
    public static final int UNDER_CONSTRUCTION = 3;
    public static final int CONSTRUCTED = 4;
    public static final int STARTING = 5;
    public static final int RUNNING = 6;
    public static final int PAUSING = 7;
    public static final int PAUSED = 8;
    public static final int RESUMING = 9;
    public static final int STOPPING = 10;
    public static final int STOPPED = 11;
    public static final int UNCAUGHT_EXCEPTION = 12;
}
