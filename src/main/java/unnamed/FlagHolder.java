package unnamed;

public final class FlagHolder implements Lazy {
    public static FlagHolder INSTANCE;
    public final Lazy provider;

    static {
        FlagHolder.INSTANCE = new FlagHolder();
    }

    public FlagHolder() {
        super();
        this.provider = Lazies.of(new FlagSupplier());
    }

    public static boolean isPrimaryEnabled() {
        return ((FlagSettings) FlagHolder.INSTANCE.get()).isPrimary();
    }

    public static boolean isSecondaryEnabled() {
        return ((FlagSettings) FlagHolder.INSTANCE.get()).isSecondary();
    }

    @Override
    public final Object get() {
        return (FlagSettings) this.provider.get();
    }
}
