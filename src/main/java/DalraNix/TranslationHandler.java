package DalraNix;

/**
 * Handles the nodes of a translation. Each EdiBuilder is one: the handler getters of a builder
 * return it, and addSegment tells the handler it is given about each segment it adds.
 */
public interface TranslationHandler {
  /**
   * Additional work to perform after each node is added to the root.
   * @param segment A segment.
   */
  void afterNodeAdded(EdiNode segment);
}
