/*
 * Builds the transport runtime's object graph from one application context. initialize creates a
 * provider for each part in dependency order, and the two getters hand out the runtime and the
 * event store from them. Providers wrapped in DoubleCheck make their object once and return it on
 * every later get(), while the others make a new object each time. Factories keep the providers
 * passed to them, so a provider must be assigned before any later line hands it on.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory;
import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

final class DaggerTransportComponent extends TransportComponentBase {

    /**
     * Cached, so the scheduler, uploader, work initializer, getEventStore and close all reach one
     * SQLiteEventStore.
     */
    private Provider<SQLiteEventStore> eventStore;
    private Provider<Executor> executor;
    private Provider<Context> applicationContext;
    private Provider backendRegistry;
    private Provider schemaManager;
    private Provider creationContextFactory;
    private Provider<WorkInitializer> workInitializer;
    private Provider<WorkScheduler> workScheduler;
    private Provider<TransportRuntime> runtime;
    private Provider<Uploader> uploader;
    private Provider<DefaultScheduler> scheduler;
    private Provider<SchedulerConfig> schedulerConfig;

    /**
     * Reached through Builder.build(), after it has checked that a context was set.
     */
    private DaggerTransportComponent(Context context) {

        initialize(context);

    }

    private void initialize(Context context) {

        // One executor, shared by the scheduler, uploader and work initializer.
        this.executor = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());

        // Returns the same given context on every get().
        this.applicationContext = InstanceFactory.create(context);

        // Not cached, but its only reader, the backend registry, is cached, so it is used once.
        this.creationContextFactory = CreationContextFactory_Factory.create(this.applicationContext, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());

        this.backendRegistry = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(this.applicationContext, this.creationContextFactory));

        // Not cached either, but only the event store reads it, and that store is made once.
        this.schemaManager = SchemaManager_Factory.create(this.applicationContext, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());

        // getEventStore, and through it close, also read this provider. The store is also the
        // synchronization guard, so it fills both of those argument slots below.
        this.eventStore = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), this.schemaManager));

        this.schedulerConfig = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());


        // Not cached, so the scheduler, uploader and work initializer each get their own
        // WorkScheduler when they are created. The raw casts are needed because in Java generics a
        // Provider of SQLiteEventStore is not a Provider of any other type argument.
        this.workScheduler = SchedulingModule_WorkSchedulerFactory.create(this.applicationContext, (Provider) this.eventStore, this.schedulerConfig, TimeModule_UptimeClockFactory.create());

        // The same event store provider fills two argument slots here and again in the next two
        // lines.
        this.scheduler = DefaultScheduler_Factory.create(this.executor, this.backendRegistry, this.workScheduler, (Provider) this.eventStore, (Provider) this.eventStore);

        // The uploader receives the same executor, backend registry and event store as the
        // scheduler.
        this.uploader = Uploader_Factory.create(this.applicationContext, this.backendRegistry, (Provider) this.eventStore, this.workScheduler, this.executor, (Provider) this.eventStore, TimeModule_EventClockFactory.create());

        this.workInitializer = WorkInitializer_Factory.create(this.executor, (Provider) this.eventStore, this.workScheduler, (Provider) this.eventStore);

        // Assigned last because it needs the scheduler, uploader and work initializer providers
        // built above.
        this.runtime = DoubleCheck.provider(TransportRuntimeFactory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) this.scheduler, this.uploader, this.workInitializer));

    }


    @Override
    TransportRuntime getTransportRuntime() {
        // The first call builds the runtime and, through it, the scheduler, uploader and work
        // initializer; later calls return that same runtime.
        return this.runtime.get();
    }

    @Override
    EventStore getEventStore() {
        // Creates the store on first use if nothing has asked for it yet.
        return this.eventStore.get();
    }

    /**
     * Entry point: set the context, then call build().
     */
    static public TransportComponentBase.Builder builder() {
        return new DaggerTransportComponent.Builder();
    }

    static private final class Builder implements TransportComponentBase.Builder {

        private Context context;

        @Override
        public DaggerTransportComponent.Builder setApplicationContext(Context context) {

            // Preconditions.checkNotNull throws NullPointerException for a null context.
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public TransportComponentBase build() {

            // Throws IllegalStateException when setApplicationContext was never called.
            Preconditions.checkBuilderRequirement(this.context, Context.class);

            return new DaggerTransportComponent(this.context);

        }
    }
}
