/*
 * Adds nothing to AdapterBase; its body is empty, so all behavior is inherited.
 */
package DalraNix;

class DefaultAdapter extends AdapterBase {
}
