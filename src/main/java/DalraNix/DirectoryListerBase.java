package DalraNix;

/**
 * The base of classes that read a remote connection's directory listings into a lister.
 */
abstract class DirectoryListerBase {
  protected final RemoteConnection connection;
  protected EntryLister lister;

  protected DirectoryListerBase(RemoteConnection connection) {
    this.connection = connection;
  }

  /**
   * Whether entries are taken now.
   */
  protected abstract boolean canProcess();
}
