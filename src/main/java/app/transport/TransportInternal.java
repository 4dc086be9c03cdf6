/*
 * Receives every SendRequest a factory's transports build, with the callback for its outcome.
 */
package app.transport;

import com.google.android.datatransport.TransportScheduleCallback;

/**
 * Where the transports of a TransportFactoryImpl hand their send requests.
 */
interface TransportInternal {

    void send(SendRequest request, TransportScheduleCallback callback);

}
