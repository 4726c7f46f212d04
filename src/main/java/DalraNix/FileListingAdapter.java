/*
 * Lists one remote directory into an EntryLister: list records the directory and lister, asks the
 * connection to list the directory's filter with this object as callback, and then marks the
 * directory finished. Entry callbacks arrive during that listing and add entries to the lister,
 * and because canProcess fails once the directory is finished, a second list call for the same
 * directory adds nothing.
 */
package DalraNix;

/** Forwards directory listing callbacks to the lister of the base class.
  */
class FileListingAdapter extends DirectoryListerBase implements DirectoryEntryListener {
  // the directory being listed
  private RemoteDirectory currentDirectory = null;
  
  public FileListingAdapter(RemoteConnection connection) {
    super(connection);
  }
  
  public void setCurrentDirectory(RemoteDirectory dir) {
    this.currentDirectory = dir;
  }

  /** Starts one listing of the directory into the lister, taken while canProcess() holds. */
  public void list(RemoteDirectory dir, EntryLister lister) throws java.io.IOException {
    setCurrentDirectory(dir);
    this.lister = lister;
    if (!canProcess())
      return;
    connection.listDirectory(dir.getFilter(), this);
    dir.setFinished(true);
  }
  
  @Override
  protected boolean canProcess() {
    return !(currentDirectory == null || currentDirectory.isFinished());
  }
  
  // implements DirectoryEntryListener
  
  @Override
  public void onFileEntry(
      String server, 
      String path, 
      String Type,
      long length
    ) {
    // Entries are dropped once the directory is aborted; this callback passes an empty
    // modification time to the lister.
    if(lister == null || currentDirectory.aborted)
      return;
    lister.addEntry(path, "folder".equals(Type), length, "", "");
  }
      
  @Override
  public void onEntry(
      String server,
      String Name, 
      String Attributes,
      long Length,
      String AccessMode,
      long Modified,
      long Accessed,
      String Type,
      String Digest
    ) {
    
    if(lister == null || currentDirectory.aborted)
      return;
    
    // A fresh filter built from the directory's pattern decides exclusion and supplies the prefix
    // that is stripped below.
    PathFilter filter = new PathFilter();
    filter.setPattern(currentDirectory.getFilter());
    if(filter.excludes(Name))
      return;
    
    boolean isFolder = Type.equals("folder");
    // strip the trailing slash from folder names
    if(isFolder) {
      if(Name.endsWith("/"))
        Name = Name.substring(0, Name.length() - 1);
    }
  
    String relative = null;
    // For example, with a prefix of length 5 such as "docs/", the name "docs/a.txt" is added as
    // "a.txt"; names that do not start with the prefix are kept whole.
    if(filter.getPrefixLength() > 0 && Name.startsWith(filter.getPrefix()))
      relative = Name.substring(filter.getPrefixLength());
    else 
      relative = Name;
    
    lister.addEntry(relative, isFolder, Length, currentDirectory.formatTime(Modified), "");
  }

  @Override
  public void onLinkEntry(
      String server,
      String Name, 
      String Type,
      String LinkType
    ) {
    // not used
  }
  
  @Override
  public void onEvent(
      int EventType, 
      String Description, 
      long ExpectedLength, 
      long TransmittedLength, 
      String Transmitted
    ) {
    // not used
  }
}
