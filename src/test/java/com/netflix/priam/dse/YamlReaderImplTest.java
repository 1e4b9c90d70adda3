/*
 * Writes a yaml holding a key that Config lacks to a temporary folder and checks that the reader
 * still loads the known keys.
 */
package com.netflix.priam.dse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.cassandra.config.Config;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YamlReaderImplTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadConfigSkipsKeysThatConfigLacks() throws Exception
    {
        File yaml = folder.newFile("cassandra.yaml");
        Files.write(yaml.toPath(), "cluster_name: 'dse'\nstorage_port: 7100\ndse_only_setting: true\n".getBytes());
        // toURI gives the file: URL the reader needs; the property stays set for later tests in
        // the same JVM.
        System.setProperty("cassandra.config", yaml.toURI().toString());

        Config config = new YamlReaderImpl().loadConfig();
        assertEquals("dse", config.cluster_name);
        assertEquals(7100, (int) config.storage_port);
    }
}
