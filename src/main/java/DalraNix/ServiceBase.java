/*
 * Base for service providers that hold a connection from one session factory shared by all
 * instances. Each constructor resolves the product home and temp directory, makes sure the static
 * factory exists, then opens the instance's connection with the stored settings and timeout;
 * newConnection opens further ones the same way. The factory is built from the paths of whichever
 * constructor runs first, and later paths are ignored.
 */
package DalraNix;

import java.util.Vector;

public abstract class ServiceBase {


	public static String instanceId = null;

	// Global debug flags
	public static boolean debugEnabled = false;
	public static boolean traceEnabled = false;

	// Special object used only as a NULL_SENTINEL
	public static final java.lang.Object NULL_SENTINEL = new String("\0");

	// Connection used by this provider
	public RequestParams connection = null;

	// Session Factory that creates the connections
	private static volatile SessionFactory sessionFactory = null;

	// EventSupport
	private Vector listeners = null;

	// ConnectionStatus
	private boolean connected = false;

	// Properties object
	private ProviderSettings settings = null;

	// Default connection timeout
	private int timeoutSeconds = 8;

	private void initialize(String inProductHome, String inUserTempDir,
			ProviderSettings inSettings) throws ConnectorException {

		// lazily create the shared session factory
		if (ServiceBase.sessionFactory == null) {
			// Double-checked creation: the volatile field is read again inside the lock so that
			// two first constructors cannot each build a factory.
			synchronized ("v2") {
				if (ServiceBase.sessionFactory == null) {
					ServiceBase.sessionFactory = new SessionFactory(inProductHome,
							inUserTempDir);
				}
			}
		}

		// save the settings object...
		this.settings = inSettings;
	}

	/*
	 * Retrieves the EC2 instance ID from the instance metadata service and
	 * caches it. An empty string means the machine is not running on EC2.
	 */
	public static String getEc2InstanceId() {

		// The result is cached in InstanceInfo, and a failure or empty response caches an empty
		// string, so later calls return the cached value without a request.
		if (InstanceInfo.ec2InstanceId == null) {
			try {
				WebClient http = new WebClient(null, new Object());
				http.setTimeout(10);
				// A specific SSL provider is chosen unless the client's UseManagedSecurityAPI
				// setting reads true.
				if (!StringUtil.toBoolean(http.config("UseManagedSecurityAPI"), false))
					http.setSslProvider(1);
				http.get("http://169.254.169.254/latest/meta-data/instance-id");
				String id = new String(http.getResponseBody()).trim();
				if (!StringUtil.isNullOrEmpty(id)) {
					InstanceInfo.ec2InstanceId = id;
					if (sessionFactory != null && sessionFactory.getLogger() != null)
						sessionFactory.getLogger().log("info",
								"Get EC2 instance ID: " + id);
				} else
					InstanceInfo.ec2InstanceId = "";

			} catch (Exception e) {
				InstanceInfo.ec2InstanceId = "";
				if (sessionFactory != null && sessionFactory.getLogger() != null)
					sessionFactory.getLogger().log("info",
							"This machine is not running on EC2: "
									+ e.getMessage());
			}
		}
		return InstanceInfo.ec2InstanceId;
	}

	public ServiceBase() throws ConnectorException {

		String inProductHome = ".";
		String inUserTempDir = null;
		// Inside a web context the product home is the context's real path and the temp directory
		// is its WEB-INF/lib folder; otherwise home is "." with no temp directory, and settings
		// stay null in both cases.
		WebContext ctx = WebContextHolder.current();
		if (ctx != null) {
			inProductHome = ctx.getRealPath("~");
			inUserTempDir = FileUtil.combine(
					FileUtil.combine(inProductHome, "WEB-INF"), "lib");
		}
		this.initialize(inProductHome, inUserTempDir, null);
		connection = sessionFactory.createConnection(new ConnectionOptions(null), null, null,
				this.settings, this.timeoutSeconds);
	}

	public ServiceBase(String inProductHome, String inUserTempDir,
			ProviderSettings inSettings, int defaultTimeout)
			throws ConnectorException {

		// The timeout is set before the connection is created so the new connection uses it.
		this.timeoutSeconds = defaultTimeout;
		this.initialize(inProductHome, inUserTempDir, inSettings);
		connection = sessionFactory.createConnection(new ConnectionOptions(null), null, null,
				inSettings, this.timeoutSeconds);
	}

	public RequestParams newConnection() {
		return sessionFactory.createConnection(new ConnectionOptions(null), null, null,
				this.settings, this.timeoutSeconds);
	}
	
	public RequestParams getConnection() {
		return connection;
	}

	/**
	 * Empty until some constructor has created the factory.
	 */
	public static String getProviderVersion() {
		return ServiceBase.sessionFactory == null ? "" : ServiceBase.sessionFactory.getVersion();
	}

	public static void registerEntities(ProviderConnection conn,
			EntityDefinition[] entities) {
		for (int ei = 0; ei < entities.length; ei++) {
			EntityDefinition entity = entities[ei];
			conn.metadata.entityNames.add(entity.getName());
			conn.getEntityMap().put(entity.getName(),
					new EntityHandle(entity));
		}
	}
}
