// Stand-in for the servlet container that hosts the library in a web application, which can't be
// had here: the context of an application whose root is a local folder. A host registers it with
// WebContextHolder.register(new WebAppContext(rootFolder)). It is a class, not a server.
package DalraNix;

import java.io.File;

/**
 * A web application's context over its root folder.
 */
class WebAppContext implements WebContext {
  private final File root;

  public WebAppContext(File root) {
    this.root = root;
  }

  /**
   * "~" is the root folder; "~/a/b" and "a/b" are paths under it.
   */
  @Override
  public String getRealPath(String path) {
    String relative = path.startsWith("~") ? path.substring(1) : path;
    return relative.isEmpty() ? this.root.getPath() : new File(this.root, relative).getPath();
  }
}
