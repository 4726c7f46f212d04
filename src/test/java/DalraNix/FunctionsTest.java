/*
 * Tests several connector pieces on their own. The FILESIZE function is checked for the size it
 * returns and for its exact error messages. The file listing adapter walks a small tree in a temp
 * folder through its path filter, and the filter's prefix and wildcard rules are tested directly.
 * A node visitor is checked for which parse nodes it enters, the sender proxy for how it clones
 * and shares its store, and an SQLite text column for how it quotes a table name. Each test builds
 * its own inputs, so tests share nothing but the per-test temp folder.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FunctionsTest {
  /**
   * JUnit gives each test method a fresh temporary folder here and removes it afterwards, so files
   * written by one test never reach another.
   */
  @TempDir
  Path dir;

  /**
   * Calls FILESIZE with a null first argument and the given arguments, expects a
   * ConnectorException and returns its message, so tests can compare the exact wording.
   */
  private static String fileSizeError(Object... args) {
    return assertThrows(ConnectorException.class,
        () -> new FileSizeFunction().evaluate(null, args)).getMessage();
  }

  @Test
  void fileSizeGivesTheSizeOfThePathOrFileUri() throws Exception {
    // The space in the file name is encoded as %20 in the file URI, so the two calls check that a
    // plain path and its encoded URI reach the same 1234-byte file.
    Path file = Files.write(dir.resolve("a b.txt"), new byte[1234]);
    assertEquals(1234L, new FileSizeFunction().evaluate(null, new Object[] {file.toString()}));
    assertEquals(1234L, new FileSizeFunction().evaluate(null, new Object[] {file.toUri().toString()}));
  }

  @Test
  void fileSizeRefusesEmptyMissingAndFolderUris() {
    assertEquals("The URI is invalid ''.", fileSizeError(""));
    String missing = dir.resolve("none.txt").toString();
    assertEquals("The URI is invalid '" + missing + "'.", fileSizeError(missing));
    // For a folder passed as a file URI, the message shows the decoded folder path rather than the
    // URI text the caller gave.
    assertEquals("The URI is invalid '" + dir + "'.", fileSizeError(dir.toUri().toString()));
    // A file URI that names a host is refused just like a missing file.
    assertEquals("The URI is invalid 'file://host/x'.", fileSizeError("file://host/x"));
  }

  @Test
  void fileSizeRefusesAWrongNumberOfArguments() {
    // The message states a range even though exactly one argument is accepted, and zero arguments
    // fails with the same wording.
    assertEquals("The function FILESIZE takes 1 to 1 arguments, not 2.", fileSizeError("a", "b"));
    assertEquals("The function FILESIZE takes 1 to 1 arguments, not 0.", fileSizeError());
  }

  /**
   * Builds a/b holding c.txt (5 bytes), d.log (7 bytes) and an empty folder, sub. It lists the
   * given directory through a connection rooted at the temp folder and records each entry as name,
   * a slash for folders, the length and the modified time. When abortAfterFirst is set, the
   * callback marks the directory aborted during the first entry.
   */
  private List<String> list(RemoteDirectory directory, boolean abortAfterFirst) throws Exception {
    Files.createDirectories(dir.resolve("a/b/sub"));
    Files.write(dir.resolve("a/b/c.txt"), new byte[5]);
    Files.write(dir.resolve("a/b/d.log"), new byte[7]);
    // 86,400,000 ms is exactly one day, so the expected text 1970-01-02 00:00 assumes the time is
    // shown in UTC.
    dir.resolve("a/b/c.txt").toFile().setLastModified(86_400_000L);
    dir.resolve("a/b/d.log").toFile().setLastModified(86_400_000L);
    List<String> entries = new ArrayList<String>();
    FileListingAdapter adapter = new FileListingAdapter(new RemoteConnection(dir.toFile()));
    adapter.list(directory, (name, isFolder, length, modified, other) -> {
      entries.add(name + (isFolder ? "/ " : " ") + length + " " + modified);
      directory.aborted = abortAfterFirst;
    });
    return entries;
  }

  @Test
  void listingGivesFilteredRelativeEntriesWithFormattedTimes() throws Exception {
    // The second argument is the date pattern for modified times. The filter keeps only .txt files
    // under a/b, and names come back relative to a/b/.
    RemoteDirectory directory = new RemoteDirectory("a/b/*.txt", "yyyy-MM-dd HH:mm");
    assertEquals(List.of("c.txt 5 1970-01-02 00:00"), list(directory, false));
    // A listing that runs to the end leaves the directory marked finished.
    assertTrue(directory.isFinished());
  }

  @Test
  void listingGivesFoldersWithoutSlashAndStopsWhenAbortedOrFinished() throws Exception {
    List<String> all = list(new RemoteDirectory("a/b/*", "yyyy"), false);
    assertEquals(List.of("c.txt 5 1970", "d.log 7 1970"), all.subList(0, 2));
    // The slash comes from the callback's isFolder formatting, so the adapter's own name is plain
    // "sub". The folder's time is not pinned, so only the start of the entry is compared.
    assertTrue(all.get(2).startsWith("sub/ 0 "), all.get(2));
    // Setting aborted inside the first callback stops the listing after that one entry.
    assertEquals(1, list(new RemoteDirectory("a/b/*", "yyyy"), true).size());
    RemoteDirectory finished = new RemoteDirectory("a/b/*", "yyyy");
    // A directory already marked finished gives no entries at all.
    finished.setFinished(true);
    assertEquals(List.of(), list(finished, false));
  }

  @Test
  void aFileEntryIsListedAsAFileOfItsLength() throws Exception {
    List<String> entries = new ArrayList<String>();
    FileListingAdapter adapter = new FileListingAdapter(new RemoteConnection(dir.toFile()));
    adapter.list(new RemoteDirectory("*.none", "yyyy"), (name, isFolder, length, modified, other) ->
        entries.add(name + (isFolder ? "/ " : " ") + length));
    // After a listing that matched nothing, onFileEntry still reaches the callback from that list
    // call. The name is unchanged and it is reported as a file of the given length, even though
    // a/c.txt does not match *.none.
    adapter.onFileEntry("localhost", "a/c.txt", "file", 5);
    assertEquals(List.of("a/c.txt 5"), entries);
  }

  @Test
  void pathFilterRules() {
    PathFilter filter = new PathFilter();
    filter.setPattern("a/b/*.txt");
    assertEquals("a/b/", filter.getPrefix());
    assertEquals(4, filter.getPrefixLength());
    assertFalse(filter.excludes("a/b/c.txt"));
    assertTrue(filter.excludes("a/b/c.log"));
    // The prefix must match too: x/b/c.txt fails even though its file name fits.
    assertTrue(filter.excludes("x/b/c.txt"));
    filter.setPattern("?.txt");
    // A pattern that starts with a wildcard has no prefix, and "?" matches exactly one character,
    // so "cc.txt" is excluded.
    assertEquals(0, filter.getPrefixLength());
    assertFalse(filter.excludes("c.txt"));
    assertTrue(filter.excludes("cc.txt"));
    filter.setPattern("");
    // An empty pattern excludes nothing.
    assertFalse(filter.excludes("anything"));
  }

  /**
   * Records the token of each node it visits and recurses into the children itself, so shouldVisit
   * decides which subtrees are walked at all.
   */
  private static final class Collector extends BaseNodeVisitor {
    final List<String> seen = new ArrayList<String>();

    Collector() {
      super(null, null, new ArrayList<Exception>());
    }

    @Override
    protected boolean shouldVisit(ParseNode node) {
      // A node is entered when either the supported-node rule or the supported-leaf rule accepts
      // it.
      return isSupportedNode(node) || isSupportedLeaf(node);
    }

    @Override
    protected void doVisit(ParseNode node) {
      seen.add(node.getToken());
      for (ParseNode child : node.getChildren()) {
        // Each child goes back through visit, and so through shouldVisit, before it is recorded.
        visit(child);
      }
    }
  }

  /**
   * Appends the children to the node's own child list and returns the node, so trees can be
   * written inline.
   */
  private static ParseNode node(ParseNode node, ParseNode... children) {
    node.getChildren().addAll(List.of(children));
    return node;
  }

  @Test
  void visitorVisitsOnlyTheNodesItShould() {
    Collector visitor = new Collector();
    visitor.visit(node(new CompositeNode("="),
        node(new ReferenceNode("col"), new ParseNode("x")), new ParameterNode("@p"),
        new ValueNode("bare"), new CompositeNode("empty")));
    // The "=" composite, the reference with a child and the parameter leaf are seen. The
    // reference's plain child "x", the bare value and the childless composite are skipped.
    assertEquals(List.of("=", "col", "@p"), visitor.seen);
  }

  @Test
  void supportedNodeAndLeafRules() {
    // A composite with a null token is rejected even with a child, and a value node is rejected as
    // a node whatever its children.
    assertFalse(BaseNodeVisitor.isSupportedNode(node(new CompositeNode(null), new ValueNode("1"))));
    assertFalse(BaseNodeVisitor.isSupportedNode(node(new ValueNode("v"), new ValueNode("1"))));
    // A parameter with a null token is not a leaf, and neither is a composite that has children.
    assertFalse(BaseNodeVisitor.isSupportedLeaf(new ParameterNode(null)));
    assertFalse(BaseNodeVisitor.isSupportedLeaf(node(new CompositeNode("c"), new ValueNode("1"))));
  }

  @Test
  void proxyBindsAStoreAndItsCloneSharesIt() {
    BooleanStore store = new BooleanStore();
    // The arguments are name, enabled flag and store. The clone keeps the name and flag and holds
    // the very same store object.
    GisbSenderProxy proxy = new GisbSenderProxy("sender", false, store);
    GisbSenderProxy copy = (GisbSenderProxy) proxy.clone();
    assertEquals("sender", copy.getName());
    assertFalse(copy.isEnabled());
    assertSame(store, copy.getStore());
    assertFalse(proxy.accepts("sender"));
    assertEquals(ValueType.defaultType(), proxy.newDefault());
    // The name-and-store constructor enables the proxy, and the store-only one leaves it unnamed
    // and disabled.
    assertTrue(new GisbSenderProxy("s", store).isEnabled());
    GisbSenderProxy unnamed = new GisbSenderProxy(store);
    assertNull(unnamed.getName());
    assertFalse(unnamed.isEnabled());
  }

  @Test
  void sqliteColumnQuotesTheTableName() throws Exception {
    SqliteTextColumn column = new SqliteTextColumn("col");
    // The closing bracket inside the name is doubled and the whole name is wrapped in brackets, so
    // "my]table" becomes "[my]]table]".
    assertEquals("[my]]table]", column.formatValue(new SchemaInfo("my]table")));
  }
}
