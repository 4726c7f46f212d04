package DalraNix;

import java.io.IOException;

/**
 * Writes log lines ("level: message") to a character target.
 */
public class Logger {
  private final Appendable target;

  public Logger(Appendable target) {
    this.target = target;
  }

  public void log(String level, String message) {
    synchronized (this.target) {
      try {
        this.target.append(level).append(": ").append(message).append(System.lineSeparator());
      } catch (IOException e) {
        // A log target that fails does not stop the work being logged.
      }
    }
  }
}
