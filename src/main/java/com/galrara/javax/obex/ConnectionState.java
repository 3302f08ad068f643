package com.galrara.javax.obex;

import java.io.IOException;

/**
 * Represents the current state of the connection, either a client communicating
 * with a remote server, or a local client communicating with a local server.
 * 
 */
public final class ConnectionState {

    /**
     * Constant indicating the connection is closed.
     */
    public static final int CLOSED = -1;

    /**
     * Only ensureState, ensureStateAndSet and waitForStateAndSet are synchronized; getState and
     * setState are not, and setState wakes no waiters.
     */
    private int iState;

    /**
     * Constructor which sets the initial connection state.
     * @param aInitialState the initial connection state to represent
     */
    public ConnectionState(final int aInitialState) {
        iState = aInitialState;
    }

    /**
     * Gets the current state.
     * @return current connection state
     */
    public int getState() {
        return iState;
    }

    /**
     * Sets the current connection state.
     * @param aNewState current connection state
     */
    public void setState(final int aNewState) {
        iState = aNewState;
    }

    /**
     * Ensures the current state is equivalent to the state passed in.
     * @param aRequiredState the expected state to check
     * @exception IOException if the state isn't as expected
     */
    public synchronized void ensureState(final int aRequiredState)
            throws IOException {
        if (iState != aRequiredState) {
            throw new IOException();
        }
    }

    /**
     * Ensures the current state is equivalent to the state passed in, and if it
     * is, sets the new state to the value of aNewState.
     * @param aRequiredState the expected state to check
     * @param aNewState the new state to set to
     * @exception IOException if the state isn't as expected
     */
    public synchronized void ensureStateAndSet(final int aRequiredState,
            final int aNewState) throws IOException {
        if (iState != aRequiredState) {
            throw new IOException();
        }
        iState = aNewState;
        // Wakes threads blocked in waitForStateAndSet so they recheck the new state.
        this.notifyAll();
    }

    /**
     * Waits until the state matches aRequiredState, before setting the state to
     * aNewState.
     * @param aRequiredState the expected state to check
     * @param aNewState the new state to set to
     * @exception IOException if the connection is closed while waiting.
     */
    public synchronized void waitForStateAndSet(final int aRequiredState,
            final int aNewState) throws IOException {
        // Loops because a wakeup does not guarantee the required state; each pass rechecks.
        while (true) {
            if (iState == aRequiredState) {
                iState = aNewState;
                this.notifyAll();
                return;
            }

            // CLOSED ends the wait with an error instead of blocking forever.
            if (iState == CLOSED) {
                throw new IOException("Connection is closed");
            }
            try {
                // An interrupt is swallowed and the loop continues waiting, so interrupting the
                // thread does not end the wait.
                this.wait();
            } catch (final InterruptedException e) {
                // Do nothing
            }
        }

    }
}
