/*
 * A named element that exposes a BooleanStore as its value store and carries a fixed enabled flag.
 * It accepts no target, is never read-only and defaults to ValueType.defaultType().
 */
package DalraNix;

public final class GisbSenderProxy extends NamedElement implements StoreBinding {
    private final BooleanStore store;

    private final boolean enabled;

    /**
     * Store-only form: no name, and disabled.
     */
    public GisbSenderProxy(BooleanStore store) {
        super(null, null);
        this.store = store;
        this.enabled = false;
    }

    public GisbSenderProxy(String name, boolean enabled, BooleanStore store) {
        super(name, name);
        this.store = store;
        this.enabled = enabled;
    }

    public GisbSenderProxy(String name, BooleanStore store) {
        // A name without an explicit flag means enabled.
        this(name, true, store);
    }

    @Override
    public BooleanValue getStore() {
        return store;
    }

    @Override
    public Object clone() {
        // The copy shares the same store object. copyFrom then brings over the base element's
        // remaining state.
        GisbSenderProxy copy = new GisbSenderProxy(getName(), enabled, store);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public boolean accepts(String target) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public ValueType newDefault() {
        return ValueType.defaultType();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
