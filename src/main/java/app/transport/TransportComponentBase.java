package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing the component closes the object from getTransportContext.
 */
abstract class TransportComponentBase implements Closeable {

    abstract TransportRuntime getTransportRuntime();

    abstract EventStore getTransportContext();

    @Override
    public void close() throws IOException {
        this.getTransportContext().close();
    }

    interface Builder {

        Builder setApplicationContext(Context representation);
        TransportComponentBase build();

    }

}
