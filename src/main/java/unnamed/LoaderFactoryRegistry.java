package unnamed;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoaderFactoryRegistry {

    public static final MultiFetcherFactory DEFAULT_FACTORY = new MultiFetcherFactory();
    public static final ModelLoader EMPTY_LOADER = new EmptyLoader();
    public final List entries = new ArrayList();
    public final Set inProgress = new HashSet();
    public final Pools.Pool pool;
    public final MultiFetcherFactory factory;

    public LoaderFactoryRegistry(final Pools.Pool pool) {
        this(pool, LoaderFactoryRegistry.DEFAULT_FACTORY);
    }

    public LoaderFactoryRegistry(final Pools.Pool pool, final MultiFetcherFactory factory) {
        super();
        this.pool = pool;
        this.factory = factory;
    }

    public static ModelLoader emptyLoader() {
        return LoaderFactoryRegistry.EMPTY_LOADER;
    }

    public final void addEntry(final Class dataClass, final Class resourceClass, final LoaderFactory loadFactory, final boolean children) {
        final LoaderEntry entry = new LoaderEntry(dataClass, resourceClass, loadFactory);
        this.entries.add(children ? this.entries.size() : 0, entry);
    }

    public synchronized void append(final Class dataClass, final Class resourceClass, final LoaderFactory loadFactory) {
        this.addEntry(dataClass, resourceClass, loadFactory, true);
    }

    public final ModelLoader buildLoader(final LoaderEntry entry) {
        return (ModelLoader) Checks.checkNotNull(entry.factory.build(this));
    }

    public synchronized ModelLoader build(final Class dataClass, final Class resourceClass) {
        boolean flag = false;
        try {

            final List loaders = new ArrayList();
            for (final Object o : this.entries) {
                final LoaderEntry entry = (LoaderEntry) o;
                if (this.inProgress.contains(entry)) {
                    flag = true;
                    continue;
                }

                if (!entry.handles(dataClass, resourceClass))
                    continue;
                this.inProgress.add(entry);
                loaders.add(this.buildLoader(entry));
                this.inProgress.remove(entry);
            }

            if (loaders.size() > 1)
                return this.factory.create(loaders, this.pool);

            if (loaders.size() == 1)
                return (ModelLoader) loaders.get(0);

            if (flag)
                return LoaderFactoryRegistry.emptyLoader();
            else
                throw new ComponentRegistry.NoLoaderFoundException(dataClass, resourceClass);

        } catch (final Throwable throwable) {
            this.inProgress.clear();
            throw throwable;
        }
    }

    public synchronized List getLoaders(final Class dataClass) {
        try {

            final List loaders = new ArrayList();
            for (final Object o : this.entries) {
                final LoaderEntry entry = (LoaderEntry) o;
                if (this.inProgress.contains(entry))
                    continue;

                if (!entry.handles(dataClass))
                    continue;

                this.inProgress.add(entry);
                loaders.add(this.buildLoader(entry));
                this.inProgress.remove(entry);
            }

            return loaders;
        } catch (final Throwable throwable) {
            this.inProgress.clear();
            throw throwable;
        }
    }

    public synchronized List getDataClasses(final Class modelClass) {
        final List loaders = new ArrayList();
        for (final Object o : this.entries) {
            final LoaderEntry entry = (LoaderEntry) o;
            if (loaders.contains(entry.resourceClass))
                continue;

            if (!entry.handles(modelClass))
                continue;
            loaders.add(entry.resourceClass);
        }

        return loaders;
    }

    public final LoaderFactory getFactory(final LoaderEntry entry) {
        return entry.factory;
    }

    public synchronized List removeEntries(final Class dataClass, final Class resourceClass) {
        final List loaders = new ArrayList();
        final Iterator loaderIterator = this.entries.iterator();
        while (loaderIterator.hasNext()) {
            final LoaderEntry entry = (LoaderEntry) loaderIterator.next();
            if (!entry.handles(dataClass, resourceClass))
                continue;
            loaderIterator.remove();
            loaders.add(this.getFactory(entry));
        }

        return loaders;
    }

    public synchronized List replace(final Class dataClass, final Class resourceClass, final LoaderFactory loadFactory) {
        final List loaders = this.removeEntries(dataClass, resourceClass);
        this.append(dataClass, resourceClass, loadFactory);
        return loaders;
    }

    public static class EmptyLoader implements ModelLoader {
        @Override
        public boolean handles(final Object model) {
            return false;
        }

        @Override
        public LoadData buildLoadData(final Object model, final int width, final int height, final LoadOptions options) {
            return null;
        }
    }

    public static class MultiFetcherFactory {
        public MultiModelLoader create(final List fetchers, final Pools.Pool pool) {
            return new MultiModelLoader(fetchers, pool);
        }
    }

    public static class LoaderEntry {
        public final Class dataClass;
        public final Class resourceClass;
        public final LoaderFactory factory;

        public LoaderEntry(final Class dataClass, final Class resourceClass, final LoaderFactory loadFactory) {
            super();
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.factory = loadFactory;
        }

        public boolean handles(final Class model) {
            return this.dataClass.isAssignableFrom(model);
        }

        public boolean handles(final Class dataClass, final Class resourceClass) {
            return this.handles(dataClass) && this.resourceClass.isAssignableFrom(resourceClass);
        }
    }
}
