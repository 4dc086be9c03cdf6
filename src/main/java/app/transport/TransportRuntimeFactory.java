package app.transport;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Each get() builds a new TransportRuntime, reading all five providers at that moment.
 */
public final class TransportRuntimeFactory implements Factory<TransportRuntime> {

    private final Provider<  Scheduler> engineProvider;
    private final Provider<  WorkInitializer> configProvider;
    private final Provider<  Clock> uptimeClockProvider;
    private final Provider<  Uploader> eventStoreProvider;
    private final Provider<  Clock> wallClockProvider;

    public TransportRuntimeFactory(
            Provider<  Clock> wallClock,
            Provider<  Clock> uptimeClock,
            Provider<  Scheduler> engine,
            Provider<  Uploader> eventStore,
            Provider<  WorkInitializer> config) {

        this.wallClockProvider = wallClock;
        this.uptimeClockProvider = uptimeClock;
        this.engineProvider = engine;
        this.eventStoreProvider = eventStore;
        this.configProvider = config;

    }

    /**
     * Arguments follow constructor order: wall clock, uptime clock, engine, event store, stepper.
     * Swapping the two clocks still compiles, since both are Clock.
     */
    static public TransportRuntimeFactory create(
            Provider<  Clock> provider,
            Provider<  Clock> provider2,
            Provider<  Scheduler> provider3,
            Provider<  Uploader> provider4,
            Provider<  WorkInitializer> provider5) {

        return new TransportRuntimeFactory(provider, provider2, provider3, provider4, provider5);
    }

    @Override
    public TransportRuntime get() {

        // configProvider feeds the runtime's stepper parameter, whose ensureContextsScheduled()
        // runs during construction.
        return TransportRuntimeFactory.newInstance(this.wallClockProvider.get(), this.uptimeClockProvider.get(), this.engineProvider.get(), this.eventStoreProvider.get(), this.configProvider.get());

    }

    static public TransportRuntime newInstance(
            Clock wallClock,
            Clock uptimeClock,
            Scheduler engine,
            Uploader eventStore,
            WorkInitializer config) {

        return new TransportRuntime(wallClock, uptimeClock, engine, eventStore, config);


    }
}
