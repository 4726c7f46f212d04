/*
 * Exercises ServiceBase's shared connection factory, its provider version, entity registration and
 * the EC2 instance id lookup. The factory and the instance id are static, so freshProcess clears
 * them and the registered web context before each test. It also redirects System.err into a buffer
 * that the logging tests search. restore puts System.err back and clears the proxy properties that
 * proxyTo sets. Provider only exposes ServiceBase's two constructors, and the first Provider in a
 * test fixes the factory's paths.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceBaseTest {
  static class Provider extends ServiceBase {
    Provider() throws ConnectorException {
    }

    Provider(String home, String temp, ProviderSettings settings, int timeout) throws ConnectorException {
      super(home, temp, settings, timeout);
    }
  }

  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private PrintStream err;

  @BeforeEach
  void freshProcess() throws Exception {
    // Each test starts as a new process would: no factory, no instance id, no web application.
    Field factory = ServiceBase.class.getDeclaredField("sessionFactory");
    // The field cannot be reached directly from here, so reflection opens it, and the null target
    // works because the field is static.
    factory.setAccessible(true);
    factory.set(null, null);
    InstanceInfo.ec2InstanceId = null;
    WebContextHolder.register(null);
    err = System.err;
    // Autoflush is on so that each log line reaches the buffer as it is printed.
    System.setErr(new PrintStream(log, true));
  }

  @AfterEach
  void restore() {
    System.setErr(err);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  void connectionsComeFromTheSharedFactoryMadeOnce() throws Exception {
    ProviderSettings settings = new ProviderSettings();
    settings.setProperty("region", "eu");
    Provider first = new Provider("home", "tmp", settings, 30);
    RequestParams conn = first.getConnection();
    assertEquals("eu", conn.getValue("region"));
    // The timeout passed to the constructor appears as the string 30.
    assertEquals("30", conn.getValue("timeout"));
    assertEquals("home", conn.getValue("producthome"));
    assertNotNull(conn.getObject("logger"));

    // newConnection returns a separate params object that carries the same settings.
    RequestParams other = first.newConnection();
    assertNotSame(conn, other);
    assertEquals("eu", other.getValue("region"));

    // Later callers share the first factory: their own paths are ignored.
    RequestParams later = new Provider().getConnection();
    assertEquals("home", later.getValue("producthome"));
    assertEquals("tmp", later.getValue("tempdir"));
    // Timeout and region still come from the caller, so the no-argument constructor gives 8 and no
    // region.
    assertEquals("8", later.getValue("timeout"));
    assertNull(later.getValue("region"));
  }

  @Test
  void outsideAWebApplicationTheHomeIsTheWorkingFolder() throws Exception {
    RequestParams conn = new Provider().getConnection();
    // Outside a web application the home is the working folder, written as a dot, and no temp
    // folder is set.
    assertEquals(".", conn.getValue("producthome"));
    assertNull(conn.getValue("tempdir"));
  }

  @Test
  void insideAWebApplicationTheFactoryTakesItsPaths(@TempDir File root) throws Exception {
    WebContextHolder.register(new WebAppContext(root));
    RequestParams conn = new Provider().getConnection();
    assertEquals(root.getPath(), conn.getValue("producthome"));
    // The temp folder is WEB-INF/lib under the application root.
    assertEquals(new File(new File(root, "WEB-INF"), "lib").getPath(), conn.getValue("tempdir"));
  }

  @Test
  void versionIsEmptyUntilTheFirstInstanceThenTheBuildsVersion() throws Exception {
    // Before any instance exists, the version is an empty string. Afterwards it must equal the
    // version declared for the dalranix artifact in pom.xml, read from the working folder.
    assertEquals("", ServiceBase.getProviderVersion());
    new Provider();
    Matcher pom = Pattern.compile("<artifactId>dalranix</artifactId>\\s*<version>([^<]+)</version>")
        .matcher(Files.readString(Path.of("pom.xml")));
    assertTrue(pom.find());
    assertEquals(pom.group(1), ServiceBase.getProviderVersion());
  }

  @Test
  void registerEntitiesListsNamesAndReplacesHandles() {
    ProviderConnection conn = new ProviderConnection();
    EntityDefinition account = new EntityDefinition("Account");
    EntityDefinition again = new EntityDefinition("Account");
    ServiceBase.registerEntities(conn, new EntityDefinition[] { account, new EntityDefinition("Lead") });
    ServiceBase.registerEntities(conn, new EntityDefinition[] { again });
    // Names are appended on each call, duplicates included, while the map is keyed by name, so the
    // second Account replaces the first.
    assertEquals(java.util.List.of("Account", "Lead", "Account"), conn.metadata.entityNames);
    assertEquals(2, conn.getEntityMap().size());
    assertSame(again, conn.getEntityMap().get("Account").getDefinition());
    assertEquals("Lead", conn.getEntityMap().get("Lead").getDefinition().getName());
  }

  private void proxyTo(Ec2MetadataStub stub) {
    // These standard Java system properties route plain HTTP through the given host and port, so
    // the metadata lookup reaches Ec2MetadataStub.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
  }

  @Test
  void ec2InstanceIdIsAskedOnceAndCached() throws Exception {
    new Provider();
    try (Ec2MetadataStub stub = new Ec2MetadataStub(0, "i-0abc123").start()) {
      proxyTo(stub);
      // The first lookup asks the metadata service and logs the id it gets.
      assertEquals("i-0abc123", ServiceBase.getEc2InstanceId());
    }
    // The stand-in is gone: the answer comes from the cache.
    assertEquals("i-0abc123", ServiceBase.getEc2InstanceId());
    assertTrue(log.toString().contains("info: Get EC2 instance ID: i-0abc123"), log.toString());
  }

  @Test
  void offEc2TheIdIsEmptyAndThatIsCachedAndLogged() throws Exception {
    new Provider();
    try (Ec2MetadataStub stub = new Ec2MetadataStub(0, null).start()) {
      proxyTo(stub);
      // A stub given null answers 404, and the log line shows that this yields an empty id.
      assertEquals("", ServiceBase.getEc2InstanceId());
    }
    try (Ec2MetadataStub stub = new Ec2MetadataStub(0, "i-late").start()) {
      proxyTo(stub);
      // Once the empty id is cached, the second server is never asked, even though it has an id to
      // offer.
      assertEquals("", ServiceBase.getEc2InstanceId());
    }
    assertTrue(log.toString().contains("info: This machine is not running on EC2: HTTP request failed: HTTP/1.1 404"),
        log.toString());
  }
}
