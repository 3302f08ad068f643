/*
 * Contract for a lock taken with lock() and given back with unlock(); ReentrantLock implements it.
 */
package com.galrara.j2me.util.concurrent;

public interface Lock {
    public void lock();
    
    public void unlock();
}
