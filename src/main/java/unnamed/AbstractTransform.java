package unnamed;

public abstract class AbstractTransform {
    public abstract Object transform(Object obj);

    @Override
    public String toString() {
        return ObjectFormat.simpleName(this) + '@' + ObjectFormat.identityHex(this);
    }
}
