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

/**
 * Each field holds a provider, not the object itself. Providers are wired once, in initialize,
 * when the component is constructed.
 */
final class DaggerTransportComponent extends TransportComponentBase {

    private Provider<SQLiteEventStore> uploader;
    private Provider<  Executor> executor;
    private Provider<  Context> applicationContext;
    private Provider schemaManager;
    private Provider eventStoreSettings;
    private Provider sqliteEventStore;
    private Provider<  WorkInitializer> eventStepper;
    private Provider<  WorkScheduler> scheduler;
    private Provider<  TransportRuntime> runtime;
    private Provider<  Uploader> syncWorker;
    private Provider<  DefaultScheduler> eventDispatcher;
    private Provider<  SchedulerConfig> workInitializer;

    private DaggerTransportComponent(Context context) {

        initialize(context);

    }

    /**
     * Order matters: each provider is built from fields assigned on earlier lines. Moving a line
     * above one it reads would pass a field that is still null.
     */
    private void initialize(Context context) {

        this.executor = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());

        this.applicationContext = InstanceFactory.create(context);

        this.sqliteEventStore = CreationContextFactory_Factory.create(this.applicationContext, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());

        // Takes the store provider assigned on the line above; the cast is needed because that
        // field has a raw type.
        this.schemaManager = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(this.applicationContext, (CreationContextFactory_Factory) this.sqliteEventStore));

        this.eventStoreSettings = SchemaManager_Factory.create(this.applicationContext, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());

        // getTransportContext, and through it close, also read this provider, so one provider
        // serves as both the context and the uploader arguments below.
        this.uploader = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), this.eventStoreSettings));

        this.workInitializer = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());


        this.scheduler = SchedulingModule_WorkSchedulerFactory.create(this.applicationContext, (Provider) this.uploader, (SchedulingConfigModule_ConfigFactory) this.workInitializer, TimeModule_UptimeClockFactory.create());

        // The same uploader provider fills two argument slots here and again in the next two
        // lines.
        this.eventDispatcher = DefaultScheduler_Factory.create(this.executor, this.schemaManager, (SchedulingModule_WorkSchedulerFactory) this.scheduler, (Provider) this.uploader, (Provider) this.uploader);

        this.syncWorker = Uploader_Factory.create(this.applicationContext, this.schemaManager, (Provider) this.uploader, this.scheduler, this.executor, (Provider) this.uploader, TimeModule_EventClockFactory.create());

        this.eventStepper = WorkInitializer_Factory.create(this.executor, (Provider) this.uploader, this.scheduler, (Provider) this.uploader);

        // Assigned last because it needs the dispatcher, sync worker and stepper providers built
        // above.
        this.runtime = DoubleCheck.provider(TransportRuntimeFactory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), (Provider) this.eventDispatcher, this.syncWorker, this.eventStepper));

    }


    @Override
    TransportRuntime getTransportRuntime() {
        return this.runtime.get();
    }

    @Override
    EventStore getTransportContext() {
        return this.uploader.get();
    }

    /**
     * Entry point used by TransportRuntime.initialize.
     */
    static public TransportComponentBase.Builder builder() {
        return new DaggerTransportComponent.Builder();
    }

    static private final class Builder implements TransportComponentBase.Builder {

        private Context context;

        @Override
        public DaggerTransportComponent.Builder setApplicationContext(Context context) {

            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public TransportComponentBase build() {

            Preconditions.checkBuilderRequirement(this.context, Context.class);

            return new DaggerTransportComponent(this.context);

        }
    }
}
