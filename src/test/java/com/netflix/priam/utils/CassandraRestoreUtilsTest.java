/*
 * Checks the config edits made in a given directory: replaceDeadNode appends a replace_address JVM
 * option to cassandra-env.sh, and replaceTokens sets initial_token in cassandra.yaml. Each test
 * starts from files in a fresh temporary folder.
 */
package com.netflix.priam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class CassandraRestoreUtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replaceDeadNodeAddsEachOptionOnALineOfItsOwn() throws Exception
    {
        File env = folder.newFile("cassandra-env.sh");
        Files.write(env.toPath(), "JVM_OPTS=\"$JVM_OPTS -Xss256k\"".getBytes());
        CassandraRestoreUtils.replaceDeadNode(folder.getRoot().getPath(), "10.0.0.1");
        // A second call adds another line rather than replacing the first.
        CassandraRestoreUtils.replaceDeadNode(folder.getRoot().getPath(), "10.0.0.2");

        List<String> lines = Files.readAllLines(env.toPath());
        assertEquals("JVM_OPTS=\"$JVM_OPTS -Xss256k\"", lines.get(0));
        assertTrue(lines.toString(), lines.contains("JVM_OPTS=\"$JVM_OPTS -Dcassandra.replace_address=10.0.0.1\""));
        assertTrue(lines.toString(), lines.contains("JVM_OPTS=\"$JVM_OPTS -Dcassandra.replace_address=10.0.0.2\""));
    }

    @Test
    public void replaceTokensSetsInitialTokenAndKeepsTheOtherKeys() throws Exception
    {
        File yaml = folder.newFile("cassandra.yaml");
        Files.write(yaml.toPath(), "cluster_name: 'test'\ninitial_token: 0\nnum_tokens: 1\n".getBytes());
        // The tokens go in as one comma-separated string and come back as that same string.
        CassandraRestoreUtils.replaceTokens(folder.getRoot().getPath(), "-9223372036854775808,0");

        Map<?, ?> settings = (Map<?, ?>) new Yaml().load(new String(Files.readAllBytes(yaml.toPath())));
        assertEquals("-9223372036854775808,0", settings.get("initial_token"));
        assertEquals("test", settings.get("cluster_name"));
        assertEquals(1, settings.get("num_tokens"));
        // Three keys show that none was added or lost.
        assertEquals(3, settings.size());
    }
}
