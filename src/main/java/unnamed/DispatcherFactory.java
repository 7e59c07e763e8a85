package unnamed;

import java.util.concurrent.Executor;

public final class DispatcherFactory implements Factory {
    public final Provider dispatcherA;
    public final Provider runnerB;
    public final Provider providerC;
    public final Provider providerD;

    public DispatcherFactory(final Provider dispatcher, final Provider runner, final Provider storage, final Provider clock) {
        super();
        this.dispatcherA = dispatcher;
        this.runnerB = runner;
        this.providerC = storage;
        this.providerD = clock;
    }

    public static DispatcherFactory of(final Provider dispatcher, final Provider runner, final Provider storage, final Provider clock) {
        return new DispatcherFactory(dispatcher, runner, storage, clock);
    }

    public static Dispatcher create(final Executor dispatcher, final Runner runner, final Storage storage, final Clock clock) {
        return new Dispatcher(dispatcher, runner, storage, clock);
    }

    @Override
    public Dispatcher get() {
        return create((Executor) this.dispatcherA.get(), (Runner) this.runnerB.get(), (Storage) this.providerC.get(), (Clock) this.providerD.get());
    }
}
