package com.galrara.midp.util;

/**
 * Base of the objects that native code calls back asynchronously.
 */
public abstract class AsyncExecutor {
}
