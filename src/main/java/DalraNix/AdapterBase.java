package DalraNix;

/**
 * The base of adapters; it adds no members.
 */
class AdapterBase {
}
