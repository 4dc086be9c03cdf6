/*
 * Hands out transports bound to one destination context and one TransportInternal. getTransport
 * checks the encoding against the destination's supported set, then returns a transport whose send
 * and schedule build a SendRequest per event and pass it on with a callback.
 */
package app.transport;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.TransportContext;

import java.util.Set;

/**
 * Gives transports for one destination; each event they get is encoded and handed to the runtime.
 */
final class TransportFactoryImpl implements TransportFactory {

    private final Set<Encoding> supportedEncodings;
    private final TransportContext transportContext;
    private final TransportInternal transportInternal;

    TransportFactoryImpl(Set<Encoding> supportedEncodings, TransportContext transportContext, TransportInternal transportInternal) {
        this.supportedEncodings = supportedEncodings;
        this.transportContext = transportContext;
        this.transportInternal = transportInternal;
    }

    @Override
    public <T> Transport<T> getTransport(String name, Class<T> payloadType, Transformer<T, byte[]> payloadTransformer) {
        // Without an explicit encoding, proto is used, so proto must also be in the supported set
        // or the overload below throws.
        return getTransport(name, payloadType, Encoding.of("proto"), payloadTransformer);
    }

    @Override
    public <T> Transport<T> getTransport(String name, Class<T> payloadType, Encoding payloadEncoding, Transformer<T, byte[]> payloadTransformer) {
        // Checked once, when the transport is made, not per event; for example, a json transport
        // for a destination that supports only proto throws here.
        if (!supportedEncodings.contains(payloadEncoding)) {
            throw new IllegalArgumentException(payloadEncoding + " is not supported by this destination, only " + supportedEncodings);
        }
        return new Transport<T>() {
            @Override
            public void send(Event<T> event) {
                // A plain send is a schedule with a callback that ignores the outcome, so any
                // failure reported to it is dropped.
                schedule(event, e -> { });
            }

            @Override
            public void schedule(Event<T> event, TransportScheduleCallback callback) {
                // The transformer runs on the caller's thread before the hand-off; if it throws,
                // the exception leaves schedule and send is never reached.
                transportInternal.send(new SendRequest(transportContext, name, event, payloadEncoding,
                        payloadTransformer.apply(event.getPayload())), callback);
            }
        };
    }
}
