package DalraNix;

/**
 * The state of a parse, handed to what reads its results.
 */
interface ParseContext {
}
