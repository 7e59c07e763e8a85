package unnamed;

import com.google.android.gms.measurement.internal.zzbb;

import java.util.Iterator;

public final class BundleKeyIterator implements Iterator {
    public final zzbb bundle;
    public Iterator keyIterator;

    public BundleKeyIterator(zzbb bundle) {
        this.bundle = bundle;
        this.keyIterator = zzbb.d(bundle).keySet().iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.keyIterator.hasNext();
    }

    @Override
    public final Object next() {
        return (String) this.keyIterator.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Remove not supported");
    }
}
