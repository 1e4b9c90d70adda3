/*
 * Sleeps with Thread.sleep; an interrupt ends the wait early and sets the thread's interrupt flag
 * again.
 */
package com.netflix.priam.utils;

public class ThreadSleeper implements Sleeper
{
    @Override
    public void sleepQuietly(long waitTimeMs)
    {
        try
        {
            Thread.sleep(waitTimeMs);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
