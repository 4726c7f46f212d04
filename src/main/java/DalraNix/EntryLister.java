package DalraNix;

/**
 * Takes the entries of a directory listing, one call an entry.
 */
interface EntryLister {
  void addEntry(String name, boolean isFolder, long length, String modified, String other);
}
