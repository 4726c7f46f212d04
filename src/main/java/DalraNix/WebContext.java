package DalraNix;

/**
 * The web application a provider runs in, as its servlet container shows it.
 */
interface WebContext {
  /**
   * The local path of a path in the application; "~" is the application's root folder.
   */
  String getRealPath(String path);
}
