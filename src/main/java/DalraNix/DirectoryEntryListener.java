package DalraNix;

/**
 * Receives the entries and events of a remote connection's directory listing.
 */
interface DirectoryEntryListener {
  void onFileEntry(String server, String path, String Type, long length);

  void onEntry(String server, String Name, String Attributes, long Length, String AccessMode,
      long Modified, long Accessed, String Type, String Digest);

  void onLinkEntry(String server, String Name, String Type, String LinkType);

  void onEvent(int EventType, String Description, long ExpectedLength, long TransmittedLength,
      String Transmitted);
}
