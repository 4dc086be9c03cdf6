/*
 * Entry point for sending events. initialize creates one process-wide component, getInstance
 * returns that component's runtime, and calling getInstance first throws. send stamps each request
 * with the wall and uptime clocks, gives the transport context the event's priority, and hands
 * both, with the caller's callback, to the scheduler. getTransport returns a factory bound to one
 * destination's backend name, extras and encodings.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.Destination;
import com.google.android.datatransport.runtime.EncodedDestination;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.Collections;
import java.util.Set;

public class TransportRuntime implements TransportInternal {

    /**
     * volatile so that a thread that sees a non-null value in initialize or getInstance also sees
     * the fully built component.
     */
    private static volatile TransportComponentBase instance;
    private final Clock wallClock;
    private final Clock uptimeClock;
    private final Scheduler scheduler;
    private final Uploader uploader;


    /**
     * Package-private; TransportRuntimeFactory builds it from the component's providers.
     */
    TransportRuntime(
            Clock wallClock,
            Clock uptimeClock,
            Scheduler scheduler,
            Uploader uploader,
            WorkInitializer workInitializer) {

        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.scheduler = scheduler;
        this.uploader = uploader;
        // ensureContextsScheduled() runs once for every runtime constructed, before any event is
        // sent.
        workInitializer.ensureContextsScheduled();
    }

    private EventInternal createEventInternal(SendRequest request) {

        // Both clocks are read when the event is sent through send, not when the caller made the
        // parameter.
        return EventInternal.builder()
                .setEventMillis(this.wallClock.getTime())
                .setUptimeMillis(this.uptimeClock.getTime())
                .setTransportName(request.getTransportName())
                .setEncodedPayload(new EncodedPayload(request.getEncoding(), request.getPayload()))
                .setCode(request.getEvent().getCode())
                .build();

    }

    /**
     * Returns the uploader passed in at construction, the same one for the life of this runtime.
     */
    public Uploader getUploader() {
        return this.uploader;
    }


    static public TransportRuntime getInstance() {

        // Read once into a local so the null check and the use see the same value.
        TransportComponentBase component = TransportRuntime.instance;

        if (component == null) {
            throw new IllegalStateException("Not initialized!");
        }

        return component.getTransportRuntime();
    }

    /**
     * Destinations that are not EncodedDestination get only the "proto" encoding; an
     * EncodedDestination set is returned read-only.
     */
    private static Set<Encoding> getSupportedEncodings(Destination destination) {

        if (destination instanceof  EncodedDestination) {
            return Collections.unmodifiableSet(((EncodedDestination) destination).getSupportedEncodings());
        } else {
           return Collections.singleton( Encoding.of("proto") );
        }

    }

    static public void initialize(Context context) {

        // Once the instance is set, later calls return here without taking the lock, and their
        // context is ignored.
        if (instance == null) {

            synchronized (TransportRuntime.class) {

                // Checked again under the lock because two threads may both have passed the first
                // check; only the first one builds the component.
                if (instance == null) {
                    instance = DaggerTransportComponent.builder().setApplicationContext(context).build();

                }
            }
        }
    }

    @Override
    public void send(SendRequest request, TransportScheduleCallback callback) {

        // Each call makes a new EventInternal, so two sends of one request get separate
        // timestamps.
        this.scheduler.schedule(request.getTransportContext().withPriority(request.getEvent().getPriority()), createEventInternal(request), callback);

    }

    public TransportFactory getTransport(Destination destination) {

        // A new factory is made on every call, and nothing is cached per destination.
        Set<Encoding> encodings = getSupportedEncodings(destination);

        return new TransportFactoryImpl(
               encodings,
               TransportContext.builder().setBackendName(destination.getName()).setExtras(destination.getExtras()).build(),
               this);

    }

}
