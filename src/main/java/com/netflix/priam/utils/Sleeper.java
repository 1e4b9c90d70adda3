/*
 * Pauses for a given time without throwing InterruptedException to callers.
 */
package com.netflix.priam.utils;

public interface Sleeper
{
    void sleepQuietly(long waitTimeMs);
}
