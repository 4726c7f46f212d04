package DalraNix;

import java.io.InputStream;

/**
 * The EDI data to send: bytes given directly, or read from an input stream or a file, with the
 * file name sent for it and its format.
 */
public class EdiPayload {
  private byte[] data = new byte[0];
  private InputStream inputStream = null;
  private String filePath = "";
  private String fileName = "";
  private String format = "X12";

  /** Never null: no data is an empty array. */
  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data == null ? new byte[0] : data;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }
}
