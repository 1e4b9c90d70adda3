/*
 * Expects initialize to give up with JMXConnectionException when pointed at a port where nothing
 * listens.
 */
package com.netflix.priam.utils;

import org.junit.Test;

import com.netflix.priam.example.ExampleConfiguration;

public class ConnectionFailureTest
{
    @Test(expected = JMXConnectionException.class)
    public void initializeGivesUpWhereNothingListens() throws Exception
    {
        cassandraDriverMeta.initialize(new ExampleConfiguration("127.0.0.1", 9));
    }
}
