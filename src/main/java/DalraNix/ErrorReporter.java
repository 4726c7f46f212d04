package DalraNix;

/**
 * Where the problems found in parse results are reported.
 */
interface ErrorReporter {
}
