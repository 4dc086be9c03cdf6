package app.transport;

import android.content.Context;

import java.util.concurrent.Executor;

import app.transport.j_2;
import t3.b0_2;
import t3.c0_2;
import t3.i0_2;

/**
 * Each field holds a provider, not the object itself. Providers are wired once, in initialize,
 * when the component is constructed.
 */
final class DaggerTransportComponent extends TransportComponentBase {

    private p6.a_2<b0_2> uploader;
    private p6.a_2<  Executor> executor;
    private p6.a_2<  Context> applicationContext;
    private p6.a_2 schemaManager;
    private p6.a_2 eventStoreSettings;
    private p6.a_2 sqliteEventStore;
    private p6.a_2<  s3.p_2> eventStepper;
    private p6.a_2<  s3.r_2> scheduler;
    private p6.a_2<  TransportRuntime> runtime;
    private p6.a_2<  s3.l_2> syncWorker;
    private p6.a_2<  r3.c_2> eventDispatcher;
    private p6.a_2<  s3.f_2> workInitializer;

    private DaggerTransportComponent(Context context) {

        initialize(context);

    }

    /**
     * Order matters: each provider is built from fields assigned on earlier lines. Moving a line
     * above one it reads would pass a field that is still null.
     */
    private void initialize(Context context) {

        this.executor = o3.a_2.a(j_2.a());

        this.applicationContext = o3.c_2.a(context);

        this.sqliteEventStore = n3.j_2.a(this.applicationContext, v3.c_2.a(), v3.d_2.a());

        // Takes the store provider assigned on the line above; the cast is needed because that
        // field has a raw type.
        this.schemaManager = o3.a_2.a(n3.l_2.a(this.applicationContext, (n3.j_2) this.sqliteEventStore));

        this.eventStoreSettings = i0_2.a(this.applicationContext, t3.f_2.a(), t3.g_2.a());

        // getTransportContext, and through it close, also read this provider, so one provider
        // serves as both the context and the uploader arguments below.
        this.uploader = o3.a_2.a(c0_2.a(v3.c_2.a(), v3.d_2.a(), t3.h_2.a(), this.eventStoreSettings));

        this.workInitializer = r3.g_2.b(v3.c_2.a());


        this.scheduler = r3.i_2.a(this.applicationContext, (p6.a_2) this.uploader, (r3.g_2) this.workInitializer, v3.d_2.a());

        // The same uploader provider fills two argument slots here and again in the next two
        // lines.
        this.eventDispatcher = r3.d_2.a(this.executor, this.schemaManager, (r3.i_2) this.scheduler, (p6.a_2) this.uploader, (p6.a_2) this.uploader);

        this.syncWorker = s3.m_2.a(this.applicationContext, this.schemaManager, (p6.a_2) this.uploader, this.scheduler, this.executor, (p6.a_2) this.uploader, v3.c_2.a());

        this.eventStepper = s3.q_2.a(this.executor, (p6.a_2) this.uploader, this.scheduler, (p6.a_2) this.uploader);

        // Assigned last because it needs the dispatcher, sync worker and stepper providers built
        // above.
        this.runtime = o3.a_2.a(TransportRuntimeFactory.create(v3.c_2.a(), v3.d_2.a(), (p6.a_2) this.eventDispatcher, this.syncWorker, this.eventStepper));

    }


    @Override
    TransportRuntime getTransportRuntime() {
        return this.runtime.get();
    }

    @Override
    t3.c_2 getTransportContext() {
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

            this.context = o3.d_2.b(context);
            return this;
        }

        @Override
        public TransportComponentBase build() {

            o3.d_2.a(this.context, Context.class);

            return new DaggerTransportComponent(this.context);

        }
    }
}
