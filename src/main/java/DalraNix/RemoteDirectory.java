package DalraNix;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A remote directory to list: the pattern of the names it takes, the format of its times (UTC),
 * and whether its listing is finished or aborted.
 */
class RemoteDirectory {
  /** Set to stop taking the entries of a listing under way. */
  public boolean aborted;
  private final String filter;
  private final DateTimeFormatter timeFormat;
  private boolean finished;

  public RemoteDirectory(String filter, String timeFormat) {
    this.filter = filter;
    this.timeFormat = DateTimeFormatter.ofPattern(timeFormat).withZone(ZoneOffset.UTC);
  }

  public String getFilter() {
    return this.filter;
  }

  public boolean isFinished() {
    return this.finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   * A time in milliseconds since 1970 as text in the directory's format.
   */
  public String formatTime(long millis) {
    return this.timeFormat.format(Instant.ofEpochMilli(millis));
  }
}
