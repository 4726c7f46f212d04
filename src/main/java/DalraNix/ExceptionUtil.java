package DalraNix;

/**
 * Helpers for exceptions.
 */
final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The first message along the exception's causes, or the exception's class name when none has
   * one.
   */
  public static String getMessage(Throwable ex) {
    for (Throwable t = ex; t != null; t = t.getCause()) {
      if (!StringUtil.isNullOrEmpty(t.getMessage())) {
        return t.getMessage();
      }
    }
    return ex.getClass().getSimpleName();
  }
}
