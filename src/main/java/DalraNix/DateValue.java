package DalraNix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A point in time parsed from text: an ISO date (2024-01-15), a date and time (with a T or a
 * space between them, 2024-01-15T10:30:00), with or without an offset (Z, +02:00).
 */
class DateValue {
  private final ZonedDateTime value;

  private DateValue(ZonedDateTime value) {
    this.value = value;
  }

  /**
   * Parses the text. With dateOnly the time of day is dropped. A value without an offset is in
   * UTC when utc is set, else in this machine's zone. Text that is no date is an error.
   */
  public static DateValue parse(String text, boolean dateOnly, boolean utc) throws ConnectorException {
    if (text == null) {
      throw new ConnectorException("The value is not a date: null");
    }
    String s = text.trim().replace(' ', 'T');
    ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    ZonedDateTime result;
    try {
      if (s.length() <= 10) {
        result = LocalDate.parse(s).atStartOfDay(zone);
      } else if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
        result = OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).atZoneSameInstant(zone);
      } else {
        result = LocalDateTime.parse(s).atZone(zone);
      }
    } catch (DateTimeParseException ex) {
      throw new ConnectorException("The value is not a date: " + text);
    }
    if (dateOnly) {
      result = result.toLocalDate().atStartOfDay(zone);
    }
    return new DateValue(result);
  }

  /**
   * The value written with a java.time pattern (yyyy-MM-dd'T'HH:mm:sszzz gives
   * 2024-01-15T10:30:00Z for UTC).
   */
  public String format(String pattern) {
    return DateTimeFormatter.ofPattern(pattern).format(this.value);
  }
}
