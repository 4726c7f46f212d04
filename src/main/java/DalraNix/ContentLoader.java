package DalraNix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads content named by a request: source type 1 is the text itself, 2 a file path or file: URI.
 */
public class ContentLoader {
  public static byte[] loadBytes(RequestParams params, String source, int sourceType) throws ConnectorException {
    if (sourceType == 1) {
      return source.getBytes(StandardCharsets.UTF_8);
    }
    if (sourceType != 2) {
      throw new ConnectorException("Unsupported source type: " + sourceType);
    }
    try {
      return Files.readAllBytes(Paths.get(StringUtil.toFilePath(source)));
    } catch (IOException | RuntimeException e) {
      throw Errors.create("IOException", "Unable to read the file '{0}'.", new Object[] { source });
    }
  }
}
