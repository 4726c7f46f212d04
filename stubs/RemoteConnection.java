// Stand-in for the connection to a remote file store, a host that can't be reached here. It lists
// the folders of a root folder on this machine the way the store lists its directories.
package DalraNix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

/**
 * A connection to a file store whose contents are the files under a local root folder.
 */
class RemoteConnection {
  private static final String SERVER = "localhost";
  private final File root;

  public RemoteConnection(File root) {
    this.root = root;
  }

  /**
   * Lists the folder that the pattern names (its text up to the last /, relative to the root) and
   * reports each entry to the listener by its full name: a folder with a trailing / and the Type
   * "folder", a file with the Type "file"; times in milliseconds since 1970. The listener filters.
   */
  public void listDirectory(String pattern, DirectoryEntryListener listener) throws IOException {
    String path = pattern == null ? "" : pattern.substring(0, pattern.lastIndexOf('/') + 1);
    File[] files = new File(this.root, path).listFiles();
    if (files == null) {
      throw new IOException("The directory '" + path + "' does not exist.");
    }
    Arrays.sort(files);
    for (File file : files) {
      BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      boolean isFolder = attributes.isDirectory();
      listener.onEntry(SERVER, path + file.getName() + (isFolder ? "/" : ""), isFolder ? "d" : "-",
          isFolder ? 0L : attributes.size(), (file.canRead() ? "r" : "-") + (file.canWrite() ? "w" : "-"),
          attributes.lastModifiedTime().toMillis(), attributes.lastAccessTime().toMillis(),
          isFolder ? "folder" : "file", "");
    }
  }
}
