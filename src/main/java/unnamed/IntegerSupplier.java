package unnamed;

public final class IntegerSupplier implements ValueProvider<Integer> {
    public abstract static class InstanceHolder {
        public static final IntegerSupplier INSTANCE = new IntegerSupplier();

        public static IntegerSupplier getInstance() {
            return INSTANCE;
        }
    }

    public static IntegerSupplier getInstance() {
        return InstanceHolder.getInstance();
    }

    public static int value() {
        return IntegerSource.value();
    }

    @Override
    public Integer get() {
        return value();
    }
}
