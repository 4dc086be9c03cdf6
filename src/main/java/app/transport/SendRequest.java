/*
 * Carries one event from a transport to the runtime: the destination context, the transport's
 * name, the event, the encoding it was checked against and the payload bytes the transformer
 * already produced. Every field is set once in the constructor and only read back.
 */
package app.transport;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * One event on its way to the runtime, with its payload already encoded.
 */
final class SendRequest {

    private final TransportContext transportContext;
    private final String transportName;
    private final Event<?> event;
    private final Encoding encoding;
    private final byte[] payload;

    SendRequest(TransportContext transportContext, String transportName, Event<?> event, Encoding encoding, byte[] payload) {
        this.transportContext = transportContext;
        this.transportName = transportName;
        this.event = event;
        this.encoding = encoding;
        this.payload = payload;
    }

    TransportContext getTransportContext() {
        return transportContext;
    }

    String getTransportName() {
        return transportName;
    }

    Event<?> getEvent() {
        return event;
    }

    Encoding getEncoding() {
        return encoding;
    }

    /**
     * Returns the array itself, so writing into it changes what this request carries.
     */
    byte[] getPayload() {
        return payload;
    }
}
