/*
 * Describes the settings the utilities read: CQL contact points, credentials, storage and native
 * ports, the sstableloader path and the DSE config path; callers supply an implementation such as
 * ExampleConfiguration.
 */
package com.netflix.priam;

/**
 * Settings of the cluster that the utilities talk to; the library's caller implements it.
 */
public interface IConfiguration
{
    /** Comma-separated contact points */
    String getCqlHost();

    int getCqlPort();

    String getCqlUser();

    /** Base64 of the password */
    String getCqlPassword();

    int getStoragePort();

    int getSSLStoragePort();

    int getNativeTransportPort();

    boolean ingoreNodes();

    /** Path of the sstableloader executable */
    String getSSTableLoaderLoc();

    /** Empty where the node is not DSE */
    String getDSEConfPath();
}
