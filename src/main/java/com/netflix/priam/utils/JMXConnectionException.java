/*
 * Checked exception carrying only a message; ConnectionFailureTest expects initialize to throw it.
 */
package com.netflix.priam.utils;

public class JMXConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JMXConnectionException(String message)
    {
        super(message);
    }
}
