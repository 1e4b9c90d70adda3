/*
 * Keeps one process-wide Cassandra driver connection in static fields and uses it to export
 * keyspace and table schema as JSON, run DDL and truncate statements, and check whether a keyspace
 * or table exists. Instances exist only to fill those statics: the injected constructor reads
 * hosts, credentials and ports from IConfiguration, and connect or initialize wraps construction
 * in a bounded retry and caches the result in tool. Bulk loading has two routes: loadNative runs
 * the external sstableloader program and polls it until it exits, while load streams SSTables
 * in-process and reports progress through ProgressIndicator. Because every field is static, each
 * constructor call replaces the cluster and session for all callers.
 */
package com.netflix.priam.utils;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.UserType;
import com.datastax.driver.core.exceptions.AlreadyExistsException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.netflix.priam.IConfiguration;
import com.netflix.priam.dse.YamlReaderImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cassandra.config.Config;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.EncryptionOptions;
import org.apache.cassandra.io.sstable.SSTableLoader;
import org.apache.cassandra.streaming.ProgressInfo;
import org.apache.cassandra.streaming.SessionInfo;
import org.apache.cassandra.streaming.StreamEvent;
import org.apache.cassandra.streaming.StreamEventHandler;
import org.apache.cassandra.streaming.StreamResultFuture;
import org.apache.cassandra.streaming.StreamState;
import org.apache.cassandra.thrift.ITransportFactory;
import org.apache.cassandra.thrift.SSLTransportFactory;
import org.apache.cassandra.thrift.TFramedTransportFactory;
import org.apache.cassandra.tools.BulkLoader;
import org.apache.cassandra.utils.OutputHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Utility class to get keyspace/table metainfo using the java driver
 */
public class cassandraDriverMeta

{
	private static final Logger logger = Logger.getLogger(cassandraDriverMeta.class);

	/**
	 * Contact hosts, replaced by each constructor; load later resolves every entry to an
	 * InetAddress, so each must be a resolvable host name or IP literal.
	 */
	private static List<String> CONTACT_POINTS;
	private static int PORT = 9042;
	/**
	 * Cached instance: written by initialize and by createConnection (reached through the
	 * synchronized connect), cleared by close, and read without a lock in testConnection.
	 */
	private static volatile cassandraDriverMeta tool = null;
	private static Cluster cluster = null;
	/**
	 * Shared by the static CQL helpers; truncateTable and createKeyspace(JSONObject) reopen it
	 * from cluster when it has been closed.
	 */
	private static Session session;
	private static String user;
	/**
	 * After the injected constructor this holds the decoded plain text when both user and password
	 * are non-empty, otherwise the raw configured value; loadNative and load pass it on as is.
	 */
	private static String password;
	private static SSTableLoader loader;
	/**
	 * Set by load and awaited both there and in getProgress, which therefore waits on whichever
	 * stream load started last.
	 */
	private static StreamResultFuture future = null;
	/**
	 * Created lazily by the first load and reused by later ones, so its start time, totals and
	 * peak span every load in the process.
	 */
	private static ProgressIndicator indicator;
	private static int storagePort;
	private static int sslstoragePort;
	private static int nativePort;
	private static boolean ignoreNodesFlag = false;
	private static IConfiguration globalConfig = null;
	/**
	 * Pause between output reads while loadNative waits for the external loader.
	 */
	private static final int SSTABLELOADER_EXECUTE_WAIT_TIME_MS = 5000;

	/**
	 * Connects to a single host with no credentials or SSL, replacing the static contact points,
	 * port, cluster and session; other static fields keep their earlier values.
	 */
	public cassandraDriverMeta(String host, int port) throws IOException, InterruptedException
	{
		CONTACT_POINTS = new ArrayList<>();
		CONTACT_POINTS.add(host);
		PORT = port;
		cluster = Cluster.builder().addContactPoints(CONTACT_POINTS.toArray(new String[CONTACT_POINTS.size()])).withPort(PORT).build();
		session = cluster.connect();
	}

	/**
	 * The CQL host setting is split on commas, so "a,b" gives two contact points; entries are not
	 * trimmed. cluster.connect() throws when no host can be reached, which is what the retry in
	 * createConnection catches.
	 */
	@Inject
	public cassandraDriverMeta(final IConfiguration config) throws IOException, InterruptedException
	{
		globalConfig = config;
		logger.info("Getting driver meta data");
		CONTACT_POINTS = new ArrayList<>(Arrays.asList(config.getCqlHost().split(",")));
		logger.info(CONTACT_POINTS.toString());
		PORT = config.getCqlPort();
		user = config.getCqlUser();
		password = config.getCqlPassword();
		String[] clusterEntry = CONTACT_POINTS.toArray(new String[CONTACT_POINTS.size()]);
		Cluster.Builder build = Cluster.builder().addContactPoints(clusterEntry).withPort(PORT);
		if (!user.isEmpty() && !password.isEmpty())
		{
			// configured password is Base64 encoded
			String decoded = new String(Base64.getDecoder().decode(password), "UTF-8");
			build = build.withAuthProvider(new PlainTextAuthProvider(user, decoded));
			// Keep the decoded value so the bulk loaders receive the plain-text password rather
			// than the encoded one.
			password = decoded;
		}
		// SSL is enabled only when the system property parses as true, case-insensitively; an
		// absent property means plain connections.
		if (Boolean.parseBoolean(System.getProperty("cql.ssl.enable")))
			build = build.withSSL();
		cluster = build.build();
		storagePort = config.getStoragePort();
		sslstoragePort = config.getSSLStoragePort();
		nativePort = config.getNativeTransportPort();
		session = cluster.connect();
		ignoreNodesFlag = config.ingoreNodes();
	}

	/**
	 * Treats any cached instance as connected; the cluster itself is not probed.
	 */
	private static boolean testConnection()
	{
		if (tool == null)
			return false;

		return true;
	}

	/**
	 * Always stores connect's result, which is either the cached instance or a freshly built one.
	 */
	public static cassandraDriverMeta initialize(IConfiguration config) throws Exception
	{
		tool = connect(config);
		return tool;
	}

	/**
	 * Synchronized on the class so concurrent callers build at most one instance at a time; a
	 * cached instance is returned unchanged.
	 */
	public static synchronized cassandraDriverMeta connect(IConfiguration config) throws Exception
	{
		if (!testConnection())
		{
			// make sure to clean up existing dirty connection
			if (tool != null)
			{
				try
				{
					tool.close();
				}
				catch (IOException e)
				{
					logger.warn("Exception performing house cleaning -- closing current connection to jmx remote agent.  Msg: " + e.getLocalizedMessage(), e);
				}
			}
			return createConnection(config);
		}
		return tool;
	}

	/**
	 * Closes any previous instance first (close shuts its cluster and clears tool), then lets
	 * BoundedExponentialRetryCallable retry the constructor; a final failure is logged and
	 * rethrown as JMXConnectionException carrying only the message.
	 */
	private static cassandraDriverMeta createConnection(final IConfiguration config) throws Exception, JMXConnectionException
	{
		if (tool != null)
		{
			try
			{
				tool.close();
			}
			catch (IOException e)
			{
				logger.warn("Exception performing house cleaning -- closing current connection to jmx remote agent.  Msg: " + e.getLocalizedMessage(), e);
			}
		}

		try
		{
			tool = new BoundedExponentialRetryCallable<cassandraDriverMeta>()
			{
				@Override
				public cassandraDriverMeta retriableCall() throws Exception
				{
					return new cassandraDriverMeta(config);
				}
			}.call();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new JMXConnectionException(e.getMessage());
		}
		logger.info("Connected to remote jmx agent, will notify interested parties!");
		return tool;
	}

	/**
	 * Connect to Cassandra, Dump all keyspace(s) and table(s) schema
	 * 
	 * @throws Exception
	 * @throws JSONException
	 */
	public static JSONArray getMeta() throws Exception, JSONException
	{
		// Builds one object per keyspace with KEYSPACE, SCHEMA, REPLICATION and a Tables array
		// whose entries hold COLUMNSPACE, SCHEMA and ID.
		JSONArray meta = new JSONArray();
		final Metadata metadata = cluster.getMetadata();
		logger.info("Connected to cluster: " + metadata.getClusterName());
		// Host details are only logged; they do not appear in the returned JSON.
		for (final Host host : metadata.getAllHosts())
		{
			logger.info("Datatacenter:  " + host.getDatacenter() + " Host: " + host.getAddress() + " Rack: " + host.getRack());
		}

		// fetch all keyspaces and tables
		for (final KeyspaceMetadata keyspace : metadata.getKeyspaces())
		{

			JSONObject keyspaceObj = new JSONObject();
			keyspaceObj.put("KEYSPACE", keyspace.getName());
			String schema = keyspace.asCQLQuery();
			// Each user type's CQL is appended after "; ", so a keyspace with one type yields its
			// CREATE KEYSPACE text followed by "; " and the CREATE TYPE text.
			for (UserType userType : keyspace.getUserTypes())
			{
				schema += "; " + userType.asCQLQuery();
			}
			logger.info(" Schema : [" + schema + "]");
			keyspaceObj.put("SCHEMA", schema);
			keyspaceObj.put("REPLICATION", keyspace.getReplication());
			JSONArray listofTables = new JSONArray();
			for (final TableMetadata table : keyspace.getTables())
			{
				JSONObject tableObj = new JSONObject();
				tableObj.put("COLUMNSPACE", table.getName());
				tableObj.put("SCHEMA", table.asCQLQuery());
				tableObj.put("ID", table.getId());
				listofTables.put(tableObj);
			}
			keyspaceObj.put("Tables", listofTables);
			meta.put(keyspaceObj);
		}
		return meta;

	}

	/**
	 * True when lowercasing changes the string, so "MyTable" gives true and "my_table" false; null
	 * or empty gives false.
	 */
	public static Boolean doesNameContainUpperCase(String name)
	{
		if (StringUtils.isEmpty(name))
			return false;
		return !name.equals(name.toLowerCase());

	}

	/**
	 * Produces a CQL quoted identifier by wrapping in double quotes and doubling embedded quotes,
	 * so a"b becomes "a""b"; quoted names keep their case. A null argument throws
	 * NullPointerException.
	 */
	public static String quoteString(String text)
	{
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Both names are always quoted, so they must match the stored case exactly: "MyKs" addresses
	 * MyKs rather than myks. Any driver failure is logged and rethrown wrapped; true is returned
	 * only after the statement ran.
	 */
	public static Boolean truncateTable(String keyspaceName, String tableName) throws Exception
	{
		keyspaceName = quoteString(keyspaceName);
		tableName = quoteString(tableName);

		String table = keyspaceName + "." + tableName;
		String CqlDDLStatement = "truncate table " + table + ";";
		logger.info("Executing statement " + CqlDDLStatement);

		if (session.isClosed())
			session = cluster.connect();

		try
		{
			if (!CqlDDLStatement.isEmpty())
			{
				session.execute(CqlDDLStatement);
			}
		}
		catch (Exception e)
		{
			logger.error("Truncating table " + table + " failed");
			logger.error(e.getMessage());
			if (e.getCause() != null)
			{
				logger.error(e.getCause());
			}
			e.printStackTrace(System.err);
			throw new Exception(e);
		}

		return true;
	}

	public static Boolean createKeyspace(JSONObject req) throws JSONException, AlreadyExistsException
	{
		/* Execute DDL statement */
		String CqlDDLStatement = req.getString("Schema");
		if (req.has("ReplicationString"))
		{ // If replication strategy has been updated
			// Case-insensitive regex that removes the WITH REPLICATION = {...} clause, including
			// the whitespace before it, and puts ReplicationString in its place; the replacement
			// must therefore bring its own leading space and WITH keyword, and "$" or "\" in it
			// are treated specially by replaceAll. The greedy .* runs to the last "}" on the line.
			CqlDDLStatement = req.getString("Schema").replaceAll("(?i)\\s*WITH\\s*REPLICATION\\s*\\=\\s*\\{.*\\}", req.getString("ReplicationString"));
		}
		logger.info("Executing this statement " + CqlDDLStatement);

		if (session.isClosed())
		{
			session = cluster.connect();
		}
		try
		{
			/* Parse DDL statement ;; represents end of statement */
			for (String statement : CqlDDLStatement.split(";;"))
			{
				// Splitting "A;;B;;" gives A and B, since String.split drops trailing empty parts;
				// empty middle segments are skipped here, but whitespace-only ones are still
				// executed.
				if (!statement.isEmpty())
				{
					session.execute(statement);
				}
			}
		}
		catch (AlreadyExistsException e)
		{
			// Statements run before the conflict stay applied; the new exception carries the
			// original Schema text and the final statement.
			throw new AlreadyExistsException(req.getString("Schema"), CqlDDLStatement);
		}
		return true;
	}

	public static Boolean createKeyspace(String CQLStatement) throws JSONException, AlreadyExistsException
	{
		/* Execute DDL statement */
		logger.info("Executing this statement " + CQLStatement);
		// A dedicated session, closed in finally, so the shared session is neither used nor
		// reopened here.
		Session localsession = cluster.connect();
		try
		{
			/* Parse DDL statement ;; represents end of statement */
			for (String statement : CQLStatement.split(";;"))
			{
				if (!statement.isEmpty())
				{
					localsession.execute(statement);
				}
			}
		}
		catch (AlreadyExistsException e)
		{
			throw new AlreadyExistsException(CQLStatement, CQLStatement);
		}
		finally
		{
			localsession.close();
		}
		return true;
	}

	/*
	 * Returns: Stage = 0 on success (both Keyspace and Table exist) Stage = 1 Fail (Keyspace Not found) Stage = 2 (Table Not found)
	 */
	public static int checkIfKeyspaceExists(String Keyspace, String table) throws JSONException, AlreadyExistsException
	{
		// Names that are not all lowercase letters and not already quoted get wrapped in quotes so
		// the metadata lookup matches them case-sensitively: "MyKs" becomes "\"MyKs\"" while
		// "myks" is unchanged, and "my_ks" is quoted too because "_" is outside [a-z].
		if (!Keyspace.matches("[a-z]*") && !Keyspace.matches("\".*\""))
		{
			Keyspace = "\"" + Keyspace + "\"";
		}
		KeyspaceMetadata ks = cluster.getMetadata().getKeyspace(Keyspace);
		if (ks == null)
		{
			return 1;
		}
		// A null table means only the keyspace is checked.
		if (table == null)
			return 0;
		else
		{
			if (!table.matches("[a-z]*") && !table.matches("\".*\""))
			{
				table = "\"" + table + "\"";
			}
			TableMetadata tableMeta = ks.getTable(table);
			if (tableMeta == null)
			{
				return 2;
			}
		}
		return 0;

	}

	public static Boolean bulkLoad(JSONArray options) throws JSONException
	{
		new BulkLoader();

		return true;
	}

	/**
	 * Clearing tool makes the next connect build a fresh instance through createConnection.
	 */
	public static void close() throws IOException
	{
		if (cluster != null)
			cluster.close();
		tool = null;
	}

	/**
	 * Needs globalConfig from the injected constructor. The "directory" path must have at least
	 * two parent levels: for /data/ks/tbl the process runs in /data and receives "./ks/tbl", so
	 * the last two components reach the tool as a relative path.
	 */
	public static void loadNative(final JSONObject options, HashSet<InetAddress> ignoreNodes) throws Exception
	{
		/* Execute sstableLoader, log output of sstableloader to log file */
		final Path staging = Paths.get(options.getString("directory"));
		List<String> command = Lists.newArrayList();
		command.add(globalConfig.getSSTableLoaderLoc());

		logger.info("CQL host: " + globalConfig.getCqlHost());
		command.add("./" + staging.getParent().getParent().relativize(staging).toString());
		command.add("--nodes");
		command.add(globalConfig.getCqlHost());
		if (!globalConfig.getCqlUser().isEmpty())
		{
			command.add("--username");
			command.add(globalConfig.getCqlUser());
			command.add("--password");
			command.add(password);
		}
		// The cassandra.config property must be a URL such as a file: URL; a bare path makes the
		// URL constructor throw MalformedURLException, and only its path part is passed on.
		URL url = new URL(System.getProperty("cassandra.config"));
		command.add("--conf-path");
		command.add(url.getPath());
		if (!ignoreNodes.isEmpty())
		{
			// Builds a comma-separated list of IP literals in the set's iteration order, with no
			// trailing comma.
			String ignoreNodesStr = "";
			Boolean first = true;
			for (InetAddress ignores : ignoreNodes)
			{
				if (!first)
				{
					ignoreNodesStr += ",";
				}
				else
					first = false;
				ignoreNodesStr += ignores.getHostAddress();
			}
			command.add("--ignore");
			command.add(ignoreNodesStr);
		}
		if (!globalConfig.getDSEConfPath().isEmpty())
		{
			command.add("--dse-conf-path");
			command.add(globalConfig.getDSEConfPath());
		}
		ProcessBuilder loaderBuilder = new ProcessBuilder(command);
		loaderBuilder.directory(staging.getParent().getParent().toFile());
		loaderBuilder.redirectErrorStream(true);
		loaderBuilder.redirectOutput();

		// mask the password before logging the command line
		List<String> loggedCommand = new ArrayList<>(loaderBuilder.command());
		int passwordIndex = loggedCommand.indexOf("--password");
		if (passwordIndex >= 0 && passwordIndex + 1 < loggedCommand.size())
			loggedCommand.set(passwordIndex + 1, "****");
		logger.info("Command: " + loggedCommand);

		Process starter = loaderBuilder.start();
		logger.info("Starting SSTableLoader process ....");
		Sleeper sleeper = new ThreadSleeper();
		sleeper.sleepQuietly(1000);
		// readProcessStream reads until end of stream, so the first logProcessOutput call returns
		// only once the loader closes its output; the loop then normally exits on the next check.
		while (starter.isAlive())
		{
			logProcessOutput(starter);
			sleeper.sleepQuietly(SSTABLELOADER_EXECUTE_WAIT_TIME_MS);
		}
		// exitValue is safe to call here because isAlive has just returned false.
		int code = starter.exitValue();

		if (code == 0)
		{
			logger.info("SStableLoader successfully executed");
			// Logs anything still unread after the process finished.
			logProcessOutput(starter);
		}
		else
		{
			logger.error("Failed to execute sstableloader error: {" + code + "}");
			throw new Exception("Failed to execute sstableloader, check cvPriam.log for further details");
		}
	}

	/**
	 * For processes from loadNative the error stream is merged into standard output, so std_err
	 * normally logs empty.
	 */
	static void logProcessOutput(Process p)
	{
		try
		{
			String stdOut = readProcessStream(p.getInputStream());
			String stdErr = readProcessStream(p.getErrorStream());

			logger.info("std_out: {" + stdOut + "}");
			logger.info("std_err: {" + stdErr + "}");
		}
		catch (IOException ioe)
		{
			logger.warn("Failed to read the std out/err streams", ioe);
		}
	}

	/**
	 * Reads in 512-byte chunks until end of stream and decodes the bytes with the platform default
	 * charset.
	 */
	static String readProcessStream(InputStream inputStream) throws IOException
	{

		byte[] buffer = new byte[512];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
		int cnt = -1;

		while ((cnt = inputStream.read(buffer)) != -1)
		{
			baos.write(buffer, 0, cnt);
		}

		return baos.toString();
	}

	/**
	 * In-process alternative to loadNative: uses the Thrift port 9160, the configured storage
	 * ports and the decoded credentials, and needs "directory", "Connections" and "Progress" in
	 * options, since getString and getInt throw JSONException when a key is missing.
	 */
	public static void load(JSONObject options, HashSet<InetAddress> ignoreNodes) throws Exception
	{
		Config.setClientMode(true);
		OutputHandler handler = new OutputHandler.LogOutput();

		Set<InetAddress> hosts = new HashSet<InetAddress>();
		logger.info(" Bulk loads " + ignoreNodes.toString());
		// Names the YAML loader class so configuration loading inside the Cassandra library uses
		// YamlReaderImpl, the same class read directly below.
		System.setProperty("cassandra.config.loader", "com.netflix.priam.dse.YamlReaderImpl");
		for (String element : CONTACT_POINTS)
		{
			logger.info("Adding " + element);
			hosts.add(InetAddress.getByName(element));
		}

		Config config = new YamlReaderImpl().loadConfig();
		EncryptionOptions.ServerEncryptionOptions encoptions = config.server_encryption_options;

		ITransportFactory transportFactory = null;
		// Keystore and truststore locations and passwords come from the standard javax.net.ssl
		// system properties.
		if (Boolean.parseBoolean(System.getProperty("cql.ssl.enable")))
		{
			logger.info("Adding ssl options");
			Map<String, String> transportOptions = new HashMap<String, String>();
			transportOptions.put("enc.truststore", System.getProperty("javax.net.ssl.trustStore"));
			transportOptions.put("enc.truststore.password", System.getProperty("javax.net.ssl.trustStorePassword"));
			transportOptions.put("enc.keystore", System.getProperty("javax.net.ssl.keyStore"));
			transportOptions.put("enc.keystore.password", System.getProperty("javax.net.ssl.keyStorePassword"));
			transportOptions.put("enc.protocol", "TLS");
			transportOptions.put("enc.cipher.suites", "SunX509");
			transportFactory = new SSLTransportFactory();
			transportFactory.setOptions(transportOptions);

		}
		else
		{
			transportFactory = new TFramedTransportFactory();
		}
		loader = new SSTableLoader(new File(options.getString("directory")), new BulkLoader.ExternalClient(hosts, 9160, user, password, transportFactory, storagePort, sslstoragePort, encoptions),
				handler, options.getInt("Connections"));
		DatabaseDescriptor.setInterDCStreamThroughputOutboundMegabitsPerSec(0);

		if (indicator == null)
			indicator = new ProgressIndicator();
		try
		{
			// If user wants progress of the current bulkloaded data
			if (options.getInt("Progress") == 1)
			{
				// Only Progress == 1 attaches the indicator; any other value streams without
				// progress events or a summary.
				future = loader.stream(ignoreNodes, indicator);
			}
			else
			{
				future = loader.stream(ignoreNodes);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			if (e.getCause() != null)
			{
				logger.error(e.getCause());
			}
			e.printStackTrace(System.err);
			throw new Exception(e);

		}

		try
		{
			// Blocks until streaming finishes; on failure the hosts the loader marked as failed
			// are logged before the error is rethrown wrapped.
			future.get();
			if (options.getInt("Progress") == 1)
				indicator.printSummary(options.getInt("Connections"));
			Thread.sleep(1000L);
		}
		catch (Exception e)
		{
			logger.error("Streaming to the following hosts failed:");
			logger.error(loader.getFailedHosts());
			e.printStackTrace(System.err);
			throw new Exception(e);
		}
	}

	/**
	 * Waits on the future from the last load; since load already waited, this returns at once and,
	 * with Progress == 1, prints the summary again.
	 */
	public static void getProgress(JSONObject options) throws Exception
	{
		try
		{
			future.get();
			if (options.getInt("Progress") == 1)
				indicator.printSummary(options.getInt("Connections"));
			Thread.sleep(1000L);
		}
		catch (Exception e)
		{
			logger.error("Streaming to the following hosts failed:");
			logger.error(loader.getFailedHosts());
			e.printStackTrace(System.err);
			throw new Exception(e);
		}
	}

	/**
	 * Listens to streaming events, records prepared sessions per peer, and on each file-progress
	 * or completion event rebuilds one progress line across all known sessions.
	 */
	static class ProgressIndicator implements StreamEventHandler
	{
		private long start;
		private long lastProgress;
		private long lastTime;
		private long peak = 0;
		private int totalFiles = 0;

		/**
		 * Set-valued per host, so a session reported twice for the same peer is stored once.
		 */
		private final Multimap<InetAddress, SessionInfo> sessionsByHost = HashMultimap.create();

		public ProgressIndicator()
		{
			start = lastTime = System.nanoTime();
		}

		@Override
		public void onSuccess(StreamState finalState)
		{
		}

		@Override
		public void onFailure(Throwable t)
		{
		}

		@Override
		public synchronized void handleStreamEvent(StreamEvent event)
		{
			if (event.eventType == StreamEvent.Type.STREAM_PREPARED)
			{
				SessionInfo session = ((StreamEvent.SessionPreparedEvent) event).session;
				sessionsByHost.put(session.peer, session);
			}
			else if (event.eventType == StreamEvent.Type.FILE_PROGRESS || event.eventType == StreamEvent.Type.STREAM_COMPLETE)
			{
				ProgressInfo progressInfo = null;
				if (event.eventType == StreamEvent.Type.FILE_PROGRESS)
					progressInfo = ((StreamEvent.ProgressEvent) event).progress;

				long time = System.nanoTime();
				long deltaTime = time - lastTime;

				StringBuilder sb = new StringBuilder();
				sb.append("\rprogress: ");

				long totalProgress = 0;
				long totalSize = 0;

				// avoid recomputing
				boolean updateTotalFiles = totalFiles == 0;
				// totalFiles is summed only during the first event that finds it zero, so it
				// reflects the sessions known at that moment.
				for (InetAddress peer : sessionsByHost.keySet())
				{
					sb.append("[").append(peer).append("]");
					for (SessionInfo session : sessionsByHost.get(peer))
					{
						long size = session.getTotalSizeToSend();
						long current = 0;
						int completed = 0;

						// Only the session matching the event's peer and session index absorbs the
						// new progress; the others are reported from their stored state.
						if (progressInfo != null && session.peer.equals(progressInfo.peer) && session.sessionIndex == progressInfo.sessionIndex)
						{
							session.updateProgress(progressInfo);
						}
						for (ProgressInfo progress : session.getSendingFiles())
						{
							if (progress.isCompleted())
								completed++;
							current += progress.currentBytes;
						}
						totalProgress += current;
						totalSize += size;
						sb.append(session.sessionIndex).append(":");
						sb.append(completed).append("/").append(session.getTotalFilesToSend());
						// Per-session percentage, e.g. 250 of 1000 bytes shows 25; a session with
						// nothing to send shows 100.
						sb.append(" ").append(String.format("%-3d", size == 0 ? 100L : current * 100L / size)).append("% ");

						if (updateTotalFiles)
							totalFiles += session.getTotalFilesToSend();
					}
				}
				lastTime = time;
				// The difference since the previous event gives the instantaneous rate shown next.
				long deltaProgress = totalProgress - lastProgress;
				lastProgress = totalProgress;

				sb.append("total: ").append(totalSize == 0 ? 100L : totalProgress * 100L / totalSize).append("% ");
				sb.append(String.format("%-3d", mbPerSec(deltaProgress, deltaTime))).append("MB/s");
				// The average runs from indicator creation to now, and peak keeps the highest of
				// these averages, not of the instantaneous rates.
				int average = mbPerSec(totalProgress, time - start);
				if (average > peak)
					peak = average;
				sb.append("(avg: ").append(average).append(" MB/s)");

				logger.info(sb.toString());
			}
		}

		/**
		 * Bytes per nanosecond scaled to bytes per second, then divided by 1048576: 104857600
		 * bytes over 2,000,000,000 ns gives 50. A zero duration gives 0 for zero bytes (NaN casts
		 * to 0) and Integer.MAX_VALUE otherwise.
		 */
		private int mbPerSec(long bytes, long timeInNano)
		{
			double bytesPerNano = ((double) bytes) / timeInNano;
			return (int) ((bytesPerNano * 1000 * 1000 * 1000) / (1024 * 1024));
		}

		/**
		 * Duration and average run from indicator creation, and byte totals come from the last
		 * progress event, so the figures cover every load since the indicator was created.
		 */
		private void printSummary(int connectionsPerHost)
		{
			long end = System.nanoTime();
			long durationMS = (end - start) / 1000000;

			int average = mbPerSec(lastProgress, end - start);

			StringBuilder sb = new StringBuilder();
			sb.append("\nSummary statistics: \n");
			sb.append(String.format("   %-30s: %-10d%n", "Connections per host: ", connectionsPerHost));
			sb.append(String.format("   %-30s: %-10d%n", "Total files transferred: ", totalFiles));
			sb.append(String.format("   %-30s: %-10d%n", "Total bytes transferred: ", lastProgress));
			sb.append(String.format("   %-30s: %-10d%n", "Total duration (ms): ", durationMS));
			sb.append(String.format("   %-30s: %-10d%n", "Average transfer rate (MB/s): ", average));
			sb.append(String.format("   %-30s: %-10d%n", "Peak transfer rate (MB/s): ", peak));
			logger.info(sb.toString());

		}

	}

}
