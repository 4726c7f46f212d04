package DalraNix;

/**
 * Combines the sync and DDL listener interfaces.
 */
interface ExtendedListener extends SyncListener,
    DdlListener
{
}
