package DalraNix;

/**
 * Holds the context of the web application that hosts the library, when one registered it.
 */
class WebContextHolder {
  private static volatile WebContext current = null;

  /**
   * The context the hosting web application registered, or null outside a web application.
   */
  public static WebContext current() {
    return current;
  }

  /**
   * Called by the hosting web application as it starts (with null as it stops).
   */
  public static void register(WebContext context) {
    current = context;
  }
}
