package com.netflix.priam.example;

import java.io.File;

import com.netflix.priam.IConfiguration;

/**
 * The caller's own configuration: the node of stubs/cassandra, without a user.
 */
public class ExampleConfiguration implements IConfiguration
{
    private final String host;
    private final int port;

    public ExampleConfiguration()
    {
        this(System.getProperty("cql.host", "127.0.0.1"), Integer.getInteger("cql.port", 9042));
    }

    public ExampleConfiguration(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public String getCqlHost()
    {
        return host;
    }

    @Override
    public int getCqlPort()
    {
        return port;
    }

    @Override
    public String getCqlUser()
    {
        return "";
    }

    @Override
    public String getCqlPassword()
    {
        return "";
    }

    @Override
    public int getStoragePort()
    {
        return 7000;
    }

    @Override
    public int getSSLStoragePort()
    {
        return 7001;
    }

    @Override
    public int getNativeTransportPort()
    {
        // Same value as the CQL port, so setting cql.port moves both.
        return port;
    }

    @Override
    public boolean ingoreNodes()
    {
        return false;
    }

    @Override
    public String getSSTableLoaderLoc()
    {
        // Resolved against the working directory, so the tool is found only when running from a
        // directory that holds stubs/cassandra.
        return new File("stubs/cassandra/sstableloader").getAbsolutePath();
    }

    @Override
    public String getDSEConfPath()
    {
        // Empty marks the node as not DSE, per IConfiguration.
        return "";
    }
}
