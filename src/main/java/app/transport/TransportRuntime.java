package app.transport;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import app.transport.e_2;
import app.transport.f_2;
import app.transport.g_2;
import app.transport.h_2;
import app.transport.l_2;
import app.transport.m_2;
import app.transport.n_2;
import app.transport.q_2;

/**
 * Process-wide runtime: getInstance works only after initialize has stored a component.
 */
public class TransportRuntime implements q_2 {

    /**
     * volatile so the double-checked lock in initialize publishes a fully built component to other
     * threads.
     */
    private static volatile TransportComponentBase instance;
    private final v3.a_2 wallClock;
    private final v3.a_2 uptimeClock;
    private final r3.e_2 transportEngine;
    private final s3.l_2 eventStore;


    TransportRuntime(
            v3.a_2 wallClock,
            v3.a_2 uptimeClock,
            r3.e_2 transportEngine,
            s3.l_2 eventStore,
            s3.p_2 eventStepper) {

        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.transportEngine = transportEngine;
        this.eventStore = eventStore;
        // c() runs once for every runtime constructed, before any event is sent.
        eventStepper.c();
    }

    private h_2 createEventInternal(l_2 eventParam) {

        // Both clocks are read when the event is sent through a, not when the caller made the
        // parameter.
        return h_2.a()
                .i(this.wallClock.a())
                .k(this.uptimeClock.a())
                .j(eventParam.g())
                .h(new g_2(eventParam.b(), eventParam.d()))
                .g(eventParam.c().a())
                .d();

    }

    public s3.l_2 getEventStore() {
        return this.eventStore;
    }


    /**
     * Throws IllegalStateException until initialize has run.
     */
    static public TransportRuntime getInstance() {

        TransportComponentBase component = TransportRuntime.instance;

        if (component == null) {
            throw new IllegalStateException("Not initialized!");
        }

        return component.getTransportRuntime();
    }

    /**
     * Destinations that are not f_2 get only the "proto" encoding; an f_2 set is returned
     * read-only.
     */
    private static Set<k3.b_2> getSupportedEncodings(e_2 destination) {

        if (destination instanceof  f_2) {
            return Collections.unmodifiableSet(((f_2) destination).a());
        } else {
           return Collections.singleton( k3.b_2.b("proto") );
        }

    }

    /**
     * Only the first call builds the component; later calls, with any context, change nothing.
     */
    static public void initialize(Context context) {

        if (instance == null) {

            synchronized (TransportRuntime.class) {

                if (instance == null) {
                    instance = DaggerTransportComponent.builder().setApplicationContext(context).build();

                }
            }
        }
    }

    @Override
    public void a(l_2 eventParam, k3.h_2 callback) {

        this.transportEngine.a(eventParam.f().e(eventParam.c().c()), createEventInternal(eventParam), callback);

    }

    public k3.g_2 getTransport(e_2 destination) {

        Set<k3.b_2> encodings = getSupportedEncodings(destination);

        return new n_2(
               encodings,
               m_2.a().b(destination.getName()).c(destination.getExtras()).a(),
               this);

    }

}
