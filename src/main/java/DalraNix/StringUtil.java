package DalraNix;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for text.
 */
class StringUtil {
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * The local path that a file: URI names. Other text is a path already and stays as it is, and so
   * does a file: URI that names no local path.
   */
  public static String toFilePath(String uri) {
    if (!uri.regionMatches(true, 0, "file:", 0, 5)) {
      return uri;
    }
    try {
      return new File(new URI(uri)).getPath();
    } catch (URISyntaxException | IllegalArgumentException ex) {
      return uri;
    }
  }
}
