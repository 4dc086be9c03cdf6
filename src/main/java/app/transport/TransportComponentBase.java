package app.transport;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing the component closes the object from getTransportContext.
 */
abstract class TransportComponentBase implements Closeable {

    abstract TransportRuntime getTransportRuntime();

    abstract t3.c_2 getTransportContext();

    @Override
    public void close() throws IOException {
        this.getTransportContext().close();
    }

    interface Builder {

        Builder setApplicationContext(Context representation);
        TransportComponentBase build();

    }

}
