package DalraNix;

/**
 * An HTTP client for GET requests, on HttpComponent.
 */
class WebClient extends HttpComponent {
  private int sslProvider = 0;
  private boolean useManagedSecurityApi = false;

  public WebClient(Object listener, Object config) {
    super(listener, config);
  }

  /**
   * 0: the platform's TLS; 1: the library's own. The JDK's TLS is the only one here and serves
   * both.
   */
  public void setSslProvider(int sslProvider) {
    this.sslProvider = sslProvider;
  }

  @Override
  protected String configure(ConfigOption option) throws CodecException {
    if (option.nameIs("UseManagedSecurityAPI")) {
      if (option.isQuery()) {
        return "" + useManagedSecurityApi;
      }
      useManagedSecurityApi = option.boolValue();
      return "";
    }
    return super.configure(option);
  }

  /**
   * Gets the URL into the reply's status line, headers and body. A reply whose status is not
   * 2xx is an error.
   */
  public void get(String url) throws CodecException {
    setUrl(url);
    sendRequest("GET");
    if (getStatusLine().split(" ")[1].charAt(0) != '2') {
      throw new CodecException(0, "HTTP request failed: " + getStatusLine());
    }
  }
}
