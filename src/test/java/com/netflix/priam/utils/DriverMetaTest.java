package com.netflix.priam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.AlreadyExistsException;
import com.netflix.priam.example.ExampleConfiguration;

public class DriverMetaTest
{
    /**
     * One replica with SimpleStrategy, which is enough for a single-node cluster.
     */
    private static final String REPLICATION = " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}";

    @BeforeClass
    public static void connect() throws Exception
    {
        cassandraDriverMeta.initialize(new ExampleConfiguration());
    }

    @AfterClass
    public static void close() throws Exception
    {
        cassandraDriverMeta.close();
    }

    /**
     * createKeyspace reads the statements from the Schema key.
     */
    private static JSONObject schema(String schema) throws Exception
    {
        return new JSONObject().put("Schema", schema);
    }

    /**
     * Scans getMeta's array for the entry whose KEYSPACE equals the name, and fails with the whole
     * array when none does.
     */
    private static JSONObject keyspaceInMeta(String keyspace) throws Exception
    {
        JSONArray meta = cassandraDriverMeta.getMeta();
        for (int i = 0; i < meta.length(); i++)
            if (meta.getJSONObject(i).getString("KEYSPACE").equals(keyspace))
                return meta.getJSONObject(i);
        throw new AssertionError(keyspace + " not in " + meta);
    }

    @Test
    public void createKeyspaceRunsEachStatementAndRefusesAnExistingOne() throws Exception
    {
        JSONObject request = schema("CREATE KEYSPACE created" + REPLICATION + ";;CREATE TABLE created.t (id int PRIMARY KEY, v text)");
        // createKeyspace returns true after both statements ran, and 0 from checkIfKeyspaceExists
        // means the keyspace and the table exist.
        assertTrue(cassandraDriverMeta.createKeyspace(request));
        assertEquals(0, cassandraDriverMeta.checkIfKeyspaceExists("created", "t"));
        try
        {
            // Sending the same request again must throw the driver's AlreadyExistsException, not
            // return false.
            cassandraDriverMeta.createKeyspace(request);
            fail("created twice");
        }
        catch (AlreadyExistsException expected)
        {
        }

        // The String overload takes the same ;;-separated text without the JSON wrapper.
        cassandraDriverMeta.createKeyspace("CREATE KEYSPACE fromstring" + REPLICATION + ";;CREATE TABLE fromstring.t (id int PRIMARY KEY)");
        assertEquals(0, cassandraDriverMeta.checkIfKeyspaceExists("fromstring", "t"));
    }

    @Test
    public void replicationStringReplacesTheSchemasReplication() throws Exception
    {
        // ReplicationString replaces the schema's WITH clause, so the keyspace ends up with
        // NetworkTopologyStrategy although Schema names SimpleStrategy.
        JSONObject request = schema("CREATE KEYSPACE replicated" + REPLICATION)
                .put("ReplicationString", " WITH replication = {'class': 'NetworkTopologyStrategy', 'datacenter1': 1}");
        cassandraDriverMeta.createKeyspace(request);
        JSONObject replication = keyspaceInMeta("replicated").getJSONObject("REPLICATION");
        // getMeta gives the strategy's full class name and each factor as a string.
        assertEquals("org.apache.cassandra.locator.NetworkTopologyStrategy", replication.getString("class"));
        assertEquals("1", replication.getString("datacenter1"));
    }

    @Test
    public void checkIfKeyspaceExistsTellsWhatIsMissing() throws Exception
    {
        cassandraDriverMeta.createKeyspace(schema("CREATE KEYSPACE \"MixedCase\"" + REPLICATION + ";;CREATE TABLE \"MixedCase\".\"MixedTable\" (id int PRIMARY KEY)"));
        // The bare name finds the mixed-case keyspace and table, and the quoted form works too; a
        // null table checks the keyspace only.
        assertEquals(0, cassandraDriverMeta.checkIfKeyspaceExists("MixedCase", "MixedTable"));
        assertEquals(0, cassandraDriverMeta.checkIfKeyspaceExists("\"MixedCase\"", null));
        // 1 means the keyspace is missing, and 2 means it exists but the table does not.
        assertEquals(1, cassandraDriverMeta.checkIfKeyspaceExists("missing", "MixedTable"));
        assertEquals(2, cassandraDriverMeta.checkIfKeyspaceExists("MixedCase", "missing"));
    }

    @Test
    public void getMetaDumpsKeyspacesAndTheirTables() throws Exception
    {
        cassandraDriverMeta.createKeyspace(schema("CREATE KEYSPACE dumped" + REPLICATION + ";;CREATE TABLE dumped.t (id int PRIMARY KEY, v text)"));
        JSONObject keyspace = keyspaceInMeta("dumped");
        // SCHEMA holds the keyspace's CREATE statement as the node renders it, with REPLICATION in
        // upper case.
        assertTrue(keyspace.getString("SCHEMA").startsWith("CREATE KEYSPACE dumped WITH REPLICATION"));
        assertEquals("1", keyspace.getJSONObject("REPLICATION").getString("replication_factor"));
        JSONArray tables = keyspace.getJSONArray("Tables");
        assertEquals(1, tables.length());
        JSONObject table = tables.getJSONObject(0);
        assertEquals("t", table.getString("COLUMNSPACE"));
        // The table's SCHEMA lists the columns first, then the primary key as its own clause.
        assertTrue(table.getString("SCHEMA").startsWith("CREATE TABLE dumped.t (id int, v text, PRIMARY KEY (id))"));
        assertFalse(table.getString("ID").isEmpty());
    }

    @Test
    public void connectAfterCloseConnectsAgain() throws Exception
    {
        // connect, not initialize, restores a working connection after close; later tests in the
        // class use it.
        cassandraDriverMeta.close();
        cassandraDriverMeta.connect(new ExampleConfiguration());
        cassandraDriverMeta.createKeyspace("CREATE KEYSPACE reconnected" + REPLICATION);
        assertEquals(0, cassandraDriverMeta.checkIfKeyspaceExists("reconnected", null));
    }

    @Test
    public void truncateTableRemovesTheRows() throws Exception
    {
        // The table name is quoted so that its case is kept, and truncateTable is then given the
        // name bare.
        cassandraDriverMeta.createKeyspace(schema("CREATE KEYSPACE truncated" + REPLICATION + ";;CREATE TABLE truncated.\"Rows\" (id int PRIMARY KEY, v text)"));
        // A separate driver session inserts and counts the rows, so the check does not go through
        // cassandraDriverMeta.
        try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").build(); Session session = cluster.connect())
        {
            for (int id = 0; id < 3; id++)
                session.execute("INSERT INTO truncated.\"Rows\" (id, v) VALUES (?, ?)", id, "row " + id);
            assertEquals(3, session.execute("SELECT * FROM truncated.\"Rows\"").all().size());
            assertTrue(cassandraDriverMeta.truncateTable("truncated", "Rows"));
            assertEquals(0, session.execute("SELECT * FROM truncated.\"Rows\"").all().size());
        }
    }
}
