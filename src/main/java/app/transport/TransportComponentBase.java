/*
 * Declares what the transport component hands out, the runtime and its event store, plus the
 * builder that creates it from an application context.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing the component closes the object from getEventStore.
 */
abstract class TransportComponentBase implements Closeable {

    abstract TransportRuntime getTransportRuntime();

    abstract EventStore getEventStore();

    @Override
    public void close() throws IOException {
        this.getEventStore().close();
    }

    /**
     * setApplicationContext must be called before build().
     */
    interface Builder {

        Builder setApplicationContext(Context representation);
        TransportComponentBase build();

    }

}
