package DalraNix;

/**
 * The query engine's state, handed to a function when the engine evaluates it.
 */
public interface EvaluationContext {
}
