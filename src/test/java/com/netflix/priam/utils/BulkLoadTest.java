/*
 * Integration tests for the bulk-load calls against a live node at 127.0.0.1. Setup initializes
 * cassandraDriverMeta and creates keyspace bulk once, so the node must not have that keyspace yet.
 * Each test creates its own table, writes three rows into local sstables, loads them with load or
 * loadNative, and reads them back through a separate driver session.
 */
package com.netflix.priam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;

import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.netflix.priam.example.ExampleConfiguration;

public class BulkLoadTest
{
    /** Holds bulk/<table>/ folders of sstables */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Plain driver connection used only to read rows back, kept apart from cassandraDriverMeta's
     * own connection.
     */
    private static Cluster cluster;
    private static Session session;

    @BeforeClass
    public static void connect() throws Exception
    {
        cassandraDriverMeta.initialize(new ExampleConfiguration());
        cassandraDriverMeta.createKeyspace("CREATE KEYSPACE bulk WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        cluster = Cluster.builder().addContactPoint("127.0.0.1").build();
        session = cluster.connect();
    }

    @AfterClass
    public static void close() throws Exception
    {
        cluster.close();
        cassandraDriverMeta.close();
    }

    /** Creates bulk.table on the node, writes three of its rows as sstables and gives the options that load them. */
    private static JSONObject sstables(String table, int progress) throws Exception
    {
        // The same CQL creates the node's table and defines the writer's table, so both have the
        // same columns.
        String schema = "CREATE TABLE bulk." + table + " (id int PRIMARY KEY, v text)";
        cassandraDriverMeta.createKeyspace(schema);
        // The path ends in bulk/table, and sstableloader takes the keyspace and table from those
        // last two folder names.
        File directory = new File(folder.getRoot(), "bulk/" + table);
        directory.mkdirs();
        // Closing the writer at the end of the try writes the sstable files before the options are
        // returned.
        try (CQLSSTableWriter writer = CQLSSTableWriter.builder().inDirectory(directory).forTable(schema)
                .using("INSERT INTO bulk." + table + " (id, v) VALUES (?, ?)").withPartitioner(new Murmur3Partitioner()).build())
        {
            for (int id = 0; id < 3; id++)
                writer.addRow(id, "row " + id);
        }
        // Progress 1 or 0 picks the load mode; with 1, getProgress is later given this same
        // object.
        return new JSONObject().put("directory", directory.getPath()).put("Connections", 1).put("Progress", progress);
    }

    private static void assertLoaded(String table)
    {
        // A missing row makes one() return null, so the test fails with a NullPointerException
        // rather than an assertion message.
        for (int id = 0; id < 3; id++)
            assertEquals("row " + id, session.execute("SELECT v FROM bulk." + table + " WHERE id = ?", id).one().getString("v"));
    }

    @Test
    public void loadWithProgressThenGetProgress() throws Exception
    {
        JSONObject options = sstables("progress", 1);
        cassandraDriverMeta.load(options, new HashSet<InetAddress>());
        // getProgress takes the same options that were used for load, and is called after load
        // returns.
        cassandraDriverMeta.getProgress(options);
        assertLoaded("progress");
    }

    @Test
    public void loadWithoutProgress() throws Exception
    {
        cassandraDriverMeta.load(sstables("plain", 0), new HashSet<InetAddress>());
        assertLoaded("plain");
    }

    @Test
    public void loadWithoutProgressSkipsTheIgnoredNodes() throws Exception
    {
        HashSet<InetAddress> ignoreNodes = new HashSet<InetAddress>();
        // With the single node ignored, nothing is streamed, so the count stays 0.
        ignoreNodes.add(InetAddress.getByName("127.0.0.1"));
        cassandraDriverMeta.load(sstables("ignored", 0), ignoreNodes);
        assertEquals(0, session.execute("SELECT count(*) FROM bulk.ignored").one().getLong(0));
    }

    @Test
    public void loadNativeRunsTheTool() throws Exception
    {
        cassandraDriverMeta.loadNative(sstables("tool", 0), new HashSet<InetAddress>());
        assertLoaded("tool");
    }

    @Test
    public void loadNativeThrowsWhenTheToolFails() throws Exception
    {
        // This folder is never created, and the options hold no Connections or Progress, so the
        // tool fails.
        JSONObject options = new JSONObject().put("directory", new File(folder.getRoot(), "bulk/missing").getPath());
        Exception failure = assertThrows(Exception.class, () -> cassandraDriverMeta.loadNative(options, new HashSet<InetAddress>()));
        // The exact message is checked, so rewording it breaks this test.
        assertEquals("Failed to execute sstableloader, check cvPriam.log for further details", failure.getMessage());
    }
}
