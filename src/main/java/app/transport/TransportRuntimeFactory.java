/*
 * Dagger-style factory for TransportRuntime. create and the constructor store five providers, and
 * get() pulls one value from each and passes them to newInstance. Nothing is cached here, so each
 * get() builds a new runtime, and DaggerTransportComponent wraps this factory in DoubleCheck to
 * keep one runtime.
 */
package app.transport;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class TransportRuntimeFactory implements Factory<TransportRuntime> {

    /**
     * Providers are read only in get(), so their objects are made when a runtime is built, not
     * when the factory is.
     */
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<WorkInitializer> workInitializerProvider;
    private final Provider<Clock> uptimeClockProvider;
    private final Provider<Uploader> uploaderProvider;
    private final Provider<Clock> wallClockProvider;

    public TransportRuntimeFactory(
            Provider<Clock> wallClock,
            Provider<Clock> uptimeClock,
            Provider<Scheduler> scheduler,
            Provider<Uploader> uploader,
            Provider<WorkInitializer> workInitializer) {

        this.wallClockProvider = wallClock;
        this.uptimeClockProvider = uptimeClock;
        this.schedulerProvider = scheduler;
        this.uploaderProvider = uploader;
        this.workInitializerProvider = workInitializer;

    }

    /**
     * Arguments follow constructor order: wall clock, uptime clock, scheduler, uploader, work
     * initializer.
     * Swapping the two clocks still compiles, since both are Clock.
     */
    static public TransportRuntimeFactory create(
            Provider<Clock> wallClockProvider,
            Provider<Clock> uptimeClockProvider,
            Provider<Scheduler> schedulerProvider,
            Provider<Uploader> uploaderProvider,
            Provider<WorkInitializer> workInitializerProvider) {

        return new TransportRuntimeFactory(wallClockProvider, uptimeClockProvider, schedulerProvider, uploaderProvider, workInitializerProvider);
    }

    @Override
    public TransportRuntime get() {

        // The work initializer's ensureContextsScheduled() runs during construction.
        return TransportRuntimeFactory.newInstance(this.wallClockProvider.get(), this.uptimeClockProvider.get(), this.schedulerProvider.get(), this.uploaderProvider.get(), this.workInitializerProvider.get());

    }

    /**
     * Builds a runtime straight from ready objects, with no providers, in the same argument order
     * as create.
     */
    static public TransportRuntime newInstance(
            Clock wallClock,
            Clock uptimeClock,
            Scheduler scheduler,
            Uploader uploader,
            WorkInitializer workInitializer) {

        return new TransportRuntime(wallClock, uptimeClock, scheduler, uploader, workInitializer);


    }
}
