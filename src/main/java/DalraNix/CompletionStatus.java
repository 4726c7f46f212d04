package DalraNix;

/**
 * How far an evaluation got: Complete when it handled every element, Partial otherwise.
 */
enum CompletionStatus {
  Complete,
  Partial
}
