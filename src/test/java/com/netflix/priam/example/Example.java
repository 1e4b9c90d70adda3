/*
 * Shows the call order for cassandraDriverMeta: initialize with a configuration first, then the
 * schema and data calls, then close. It needs a node at cql.host and cql.port.
 */
package com.netflix.priam.example;

import org.codehaus.jettison.json.JSONObject;

import com.netflix.priam.utils.cassandraDriverMeta;

/**
 * Creates a keyspace and a table, prints the schema and whether both exist, then truncates the table.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        cassandraDriverMeta.initialize(new ExampleConfiguration());
        JSONObject request = new JSONObject();
        // The ;; separates the two statements, which createKeyspace runs one by one.
        request.put("Schema", "CREATE KEYSPACE IF NOT EXISTS example WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};;"
                + "CREATE TABLE IF NOT EXISTS example.users (id int PRIMARY KEY, name text)");
        cassandraDriverMeta.createKeyspace(request);
        System.out.println(cassandraDriverMeta.getMeta().toString(2));
        // Prints 0 when both exist, 1 without the keyspace and 2 without the table, as
        // DriverMetaTest checks.
        System.out.println("checkIfKeyspaceExists(example, users): " + cassandraDriverMeta.checkIfKeyspaceExists("example", "users"));
        cassandraDriverMeta.truncateTable("example", "users");
        cassandraDriverMeta.close();
    }
}
