package DalraNix;

import java.io.File;

/**
 * Helpers for file paths.
 */
class FileUtil {
  /**
   * The child path under the parent path, joined with the platform's separator.
   */
  public static String combine(String parent, String child) {
    return new File(parent, child).getPath();
  }
}
