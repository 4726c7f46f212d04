package DalraNix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a component's log files into a log folder. Each log has one base name, made from the
 * file name pattern when the log begins; write adds an extension (".log", ".dat", ".err") to it
 * and appends to that file. With no folder set nothing is written.
 */
public class LogWriter {
  private final VariableResolver resolver;
  private String folder = "";
  private String filename = "";
  private String currentName = null;

  /**
   * @param resolver gives the %Name% variables of the file name other than %Timestamp%
   */
  public LogWriter(VariableResolver resolver) {
    this.resolver = resolver;
  }

  public String getFolder() {
    return folder;
  }

  public void setFolder(String folder) {
    this.folder = folder == null ? "" : folder;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  /** Begins a new log: the file name pattern is resolved now and the folder is created. */
  public void beginLog() {
    currentName = resolveName(filename);
    new File(folder).mkdirs();
  }

  /** Ends the current log; the next write begins a new one. */
  public void resetLog() {
    currentName = null;
  }

  public void write(String extension, String text) {
    write(extension, text.getBytes(StandardCharsets.UTF_8));
  }

  public void write(String extension, byte[] data) {
    if (folder.equals("")) {
      return;
    }
    if (currentName == null) {
      beginLog();
    }
    try (FileOutputStream out = new FileOutputStream(new File(folder, currentName + extension), true)) {
      out.write(data);
    } catch (IOException ex) {
      throw new CodecException(ex);
    }
  }

  /** Replaces %Timestamp% with the current time and other %Name% variables through the resolver. */
  private String resolveName(String pattern) {
    StringBuilder name = new StringBuilder();
    int pos = 0;
    int start;
    while ((start = pattern.indexOf('%', pos)) != -1) {
      int end = pattern.indexOf('%', start + 1);
      if (end == -1) {
        break;
      }
      name.append(pattern, pos, start);
      String variable = pattern.substring(start + 1, end);
      StringBuffer value = new StringBuffer();
      if (variable.equalsIgnoreCase("Timestamp")) {
        name.append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
      }
      else if (resolver != null && resolver.resolveVariable(value, variable)) {
        name.append(value);
      }
      else {
        name.append(pattern, start, end + 1);
      }
      pos = end + 1;
    }
    return name.append(pattern.substring(pos)).toString();
  }
}
