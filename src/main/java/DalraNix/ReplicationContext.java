package DalraNix;

/**
 * The state of one replication run, handed to the status table it uses.
 */
class ReplicationContext {
}
