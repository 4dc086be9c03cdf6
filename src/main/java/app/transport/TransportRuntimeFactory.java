package app.transport;

/**
 * Each get() builds a new TransportRuntime, reading all five providers at that moment.
 */
public final class TransportRuntimeFactory implements o3.b_2<TransportRuntime> {

    private final p6.a_2<  r3.e_2> engineProvider;
    private final p6.a_2<  s3.p_2> configProvider;
    private final p6.a_2<  v3.a_2> uptimeClockProvider;
    private final p6.a_2<  s3.l_2> eventStoreProvider;
    private final p6.a_2<  v3.a_2> wallClockProvider;

    public TransportRuntimeFactory(
            p6.a_2<  v3.a_2> wallClock,
            p6.a_2<  v3.a_2> uptimeClock,
            p6.a_2<  r3.e_2> engine,
            p6.a_2<  s3.l_2> eventStore,
            p6.a_2<  s3.p_2> config) {

        this.wallClockProvider = wallClock;
        this.uptimeClockProvider = uptimeClock;
        this.engineProvider = engine;
        this.eventStoreProvider = eventStore;
        this.configProvider = config;

    }

    /**
     * Arguments follow constructor order: wall clock, uptime clock, engine, event store, stepper.
     * Swapping the two clocks still compiles, since both are v3.a_2.
     */
    static public TransportRuntimeFactory create(
            p6.a_2<  v3.a_2> provider,
            p6.a_2<  v3.a_2> provider2,
            p6.a_2<  r3.e_2> provider3,
            p6.a_2<  s3.l_2> provider4,
            p6.a_2<  s3.p_2> provider5) {

        return new TransportRuntimeFactory(provider, provider2, provider3, provider4, provider5);
    }

    @Override
    public TransportRuntime get() {

        // configProvider feeds the runtime's stepper parameter, whose c() runs during
        // construction.
        return TransportRuntimeFactory.newInstance(this.wallClockProvider.get(), this.uptimeClockProvider.get(), this.engineProvider.get(), this.eventStoreProvider.get(), this.configProvider.get());

    }

    static public TransportRuntime newInstance(
            v3.a_2 wallClock,
            v3.a_2 uptimeClock,
            r3.e_2 engine,
            s3.l_2 eventStore,
            s3.p_2 config) {

        return new TransportRuntime(wallClock, uptimeClock, engine, eventStore, config);


    }
}
