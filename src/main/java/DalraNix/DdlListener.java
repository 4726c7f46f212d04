package DalraNix;

/**
 * A listener type with no members of its own.
 */
interface DdlListener {
}
