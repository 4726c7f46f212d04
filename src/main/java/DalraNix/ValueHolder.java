package DalraNix;

/**
 * Represents a content value that may be null.
 */
interface ValueHolder {
/**
 * Returns true when the holder is empty.
 */
boolean isEmpty();
/**
 * Returns the value that may be null.
 */
Object getValue();
}
