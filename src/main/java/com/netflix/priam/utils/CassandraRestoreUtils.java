/*
 * Prepares a Cassandra node for a restore by editing its configuration files on disk. One method
 * appends a replace-address JVM option to cassandra-env.sh, and another rewrites cassandra.yaml
 * with a new initial_token. Both are static and return 1 when they finish, with I/O failures
 * raised as IOException. The instance methods only build an object, and the constructor keeps
 * nothing from the configuration.
 */
package com.netflix.priam.utils;

import com.google.inject.Inject;
import com.netflix.priam.IConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class CassandraRestoreUtils {
    private static final Logger logger = Logger.getLogger(cassandraDriverMeta.class);
    private static volatile CassandraRestoreUtils tool = null;
    

    @Inject
    public CassandraRestoreUtils(IConfiguration config) throws IOException, InterruptedException{
        
    }
    
    /**
     * Overwrites the static field on every call, so a later call replaces the earlier instance.
     */
    public static CassandraRestoreUtils initialize(final IConfiguration config) throws IOException, InterruptedException{
        tool = connect(config);
        return tool;
    }

    /**
     * Builds a fresh instance on each call and leaves the static field unchanged.
     */
    public static synchronized CassandraRestoreUtils connect(final IConfiguration config) throws IOException, InterruptedException {
        return createConnection(config);
    }

    private static CassandraRestoreUtils createConnection(final IConfiguration config) throws IOException, InterruptedException {
        return new CassandraRestoreUtils(config);
    }
    
    /**
     * The file must already exist, because APPEND without CREATE throws NoSuchFileException;
     * ReplaceNode is inserted verbatim into the shell line.
     */
    public static int replaceDeadNode(String cassandraConfPath, String ReplaceNode) throws JSONException, IOException {
        
        // Appends the option on a line of its own, whether or not the file ends in a newline.
        Files.write(Paths.get(cassandraConfPath, "cassandra-env.sh"),
                ("\nJVM_OPTS=\"$JVM_OPTS -Dcassandra.replace_address="+ReplaceNode+"\"\n").getBytes(),
                StandardOpenOption.APPEND);
        
        return 1;
    }
    
    public static int replaceTokens(String cassandraConfPath, String tokens) throws JSONException, IOException {
        
        cassandraConfPath = Paths.get(cassandraConfPath, "cassandra.yaml").toString();

        DumperOptions options = new DumperOptions();
        // Block style writes one key per line instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);
        File file = new File(cassandraConfPath);
        FileInputStream input = new FileInputStream(file);
        // Expects the document's top level to be a mapping.
        Map map = (Map) yaml.load(input);
        input.close();
        // Replaces an existing initial_token or adds the key; comments in the original file are
        // not written back.
        map.put("initial_token", tokens);
        logger.info(yaml.dump(map));
        // FileWriter truncates the file, so the whole document is rewritten.
        FileWriter writer = new FileWriter(cassandraConfPath);
        yaml.dump(map, writer);
        writer.close();
        
        return 1;
    }
}
