package DalraNix;

/**
 * Receives status events.
 */
interface StatusListener {
  void onStatus(int statusCode, String description);
}
