/*
 * Subclasses put the work in retriableCall and callers invoke call, which retries on the calling
 * thread. With four tries the sleeps run 250, 500 and 1000 ms, so a call that keeps failing gives
 * up after about 1.75 s plus the time the tries themselves take.
 */
package com.netflix.priam.utils;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs retriableCall(), and on an exception sleeps and tries again, the sleep doubling from
 * MIN_SLEEP_MS up to MAX_SLEEP_MS, MAX_TRIES times in all; then throws the last exception.
 */
public abstract class BoundedExponentialRetryCallable<T> implements Callable<T>
{
    private static final Logger logger = Logger.getLogger(BoundedExponentialRetryCallable.class);
    private static final long MIN_SLEEP_MS = 250;
    private static final long MAX_SLEEP_MS = 2000;
    private static final int MAX_TRIES = 4;

    public abstract T retriableCall() throws Exception;

    @Override
    public T call() throws Exception
    {
        long sleepMs = MIN_SLEEP_MS;
        for (int tries = 1;; tries++)
        {
            try
            {
                return retriableCall();
            }
            catch (Exception e)
            {
                if (tries >= MAX_TRIES)
                    throw e;
                logger.warn("Try " + tries + " failed, retrying in " + sleepMs + " ms: " + e.getMessage());
                // An interrupt during this sleep ends the retries with InterruptedException.
                Thread.sleep(sleepMs);
                sleepMs = Math.min(sleepMs * 2, MAX_SLEEP_MS);
            }
        }
    }
}
