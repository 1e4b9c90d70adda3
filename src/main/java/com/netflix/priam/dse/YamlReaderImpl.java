/*
 * Builds a Cassandra Config from the yaml at the cassandra.config location with SnakeYAML, its
 * Constructor bound to Config so that keys fill fields by name; read errors become a
 * ConfigurationException naming the location.
 */
package com.netflix.priam.dse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.cassandra.config.Config;
import org.apache.cassandra.config.ConfigurationLoader;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * Reads the cassandra.yaml at the URL in the system property cassandra.config, skipping the keys
 * that Config lacks (a DSE node's yaml has some).
 */
public class YamlReaderImpl implements ConfigurationLoader
{
    @Override
    public Config loadConfig() throws ConfigurationException
    {
        String location = System.getProperty("cassandra.config");
        PropertyUtils propertyUtils = new PropertyUtils();
        // Without this, a key that has no Config field would make load throw instead of being
        // ignored.
        propertyUtils.setSkipMissingProperties(true);
        Constructor constructor = new Constructor(Config.class);
        constructor.setPropertyUtils(propertyUtils);
        // A bare path is not a URL and fails here, which reaches the catch below; the stream is
        // closed once loading ends.
        try (InputStream input = new URL(location).openStream())
        {
            return (Config) new Yaml(constructor).load(input);
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Cannot read " + location, e);
        }
    }
}
