package Brinotia;

/** The view of one name of a {@link NameRegistry}: looks the name up when a catalog is wanted. */
final class NameView implements RegistryView {
    private final NameRegistry registry;
    private final String name;

    NameView(NameRegistry registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    @Override
    public Catalog create(Object[] args) {
        // The view's own name goes first, ahead of the caller's key and context.
        return registry.lookup(new Object[]{name, args[0], args[1]});
    }
}
