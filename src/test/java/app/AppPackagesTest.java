/*
 * Checks three app pieces under Robolectric: the QR code writer, by decoding what it draws; the
 * package checker, against the test app's own package data; and the transport runtime end to end,
 * through a backend found by service metadata. The transport test also reads the runtime's SQLite
 * event store and the job it scheduled.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.runtime.Destination;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendFactory;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.CreationContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.RGBLuminanceSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.permission.PackageChecker;
import app.qrcode.QrCodeWriter;
import app.transport.TransportRuntime;

@RunWith(RobolectricTestRunner.class)
public class AppPackagesTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Draws the matrix row by row, set modules black and others white, with pixel x, y at y *
     * width + x, and reads it back with the QR reader; the pure-barcode hint lets the reader treat
     * the whole image as the code, so a match proves the matrix is a readable code and not just
     * the right size.
     */
    static String decode(BitMatrix matrix) throws Exception {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void qrCodesAreScaledWholeAndCentredInTheirQuietZone() throws Exception {
        QrCodeWriter writer = new QrCodeWriter();
        // "hello" at level L is 21 modules; with the 4-module margin, 29 fit 100 three times.
        BitMatrix matrix = writer.encode("hello", BarcodeFormat.QR_CODE, 100, 100);
        assertEquals("hello", decode(matrix));
        assertEquals(100, matrix.getWidth());
        // The 29-module code at 3 pixels is 87 wide, leaving 13 pixels split as 6 per side; 6 plus
        // the 4-module quiet zone (12 pixels) puts the first dark pixel at 18, and 21 modules span
        // 63 pixels, so the last dark pixel is at 80.
        assertTrue(matrix.get(18, 18) && matrix.get(20, 20) && matrix.get(80, 18));
        assertFalse(matrix.get(17, 18) || matrix.get(18, 17) || matrix.get(81, 18));
        // A requested size of 0 falls back to the code with its margin at one pixel per module.
        assertEquals(29, writer.encode("hello", BarcodeFormat.QR_CODE, 0, 0).getWidth());

        // Hint values given as strings still work: level H by name and margin 0, so the finder
        // pattern starts at (0, 0).
        Map<EncodeHintType, Object> hints = Map.of(EncodeHintType.ERROR_CORRECTION, "H", EncodeHintType.MARGIN, 0);
        matrix = writer.encode("https://orbit.example/", BarcodeFormat.QR_CODE, 0, 0, hints);
        assertEquals("https://orbit.example/", decode(matrix));
        assertTrue(matrix.get(0, 0));

        // Empty contents, a non-QR format, a negative size and an unknown level name each throw
        // IllegalArgumentException; a margin that is not a number throws NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("", BarcodeFormat.QR_CODE, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("a", BarcodeFormat.EAN_13, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("a", BarcodeFormat.QR_CODE, -1, 10));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("a", BarcodeFormat.QR_CODE, 10, 10, Map.of(EncodeHintType.ERROR_CORRECTION, "Z")));
        assertThrows(NumberFormatException.class, () -> writer.encode("a", BarcodeFormat.QR_CODE, 10, 10, Map.of(EncodeHintType.MARGIN, "wide")));
    }

    @Test
    public void packageCheckerAnswersForThisAppAndOthers() throws Exception {
        // The checker's answers follow the shadow's grants and this app's own package data: its
        // name, label and version name come back, while camera was never granted and reads as
        // denied.
        PackageChecker checker = new PackageChecker(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(PackageManager.PERMISSION_GRANTED, checker.checkCallingPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(PackageManager.PERMISSION_DENIED, checker.checkPermission(Manifest.permission.CAMERA, "me.solnovia.disco"));

        assertEquals("me.solnovia.disco", checker.getApplicationInfo("me.solnovia.disco", 0).packageName);
        assertEquals("Disco", checker.getApplicationLabel("me.solnovia.disco").toString());
        assertEquals("7.5", checker.getPackageInfo("me.solnovia.disco", 0).versionName);
        // Unknown package names throw NameNotFoundException rather than returning null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> checker.getApplicationLabel("com.missing"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> checker.getPackageInfo("com.missing", 0));

        assertFalse(checker.isCallerInstantApp());
        assertTrue(checker.isPackageOfUid(Process.myUid(), "me.solnovia.disco"));
        assertFalse(checker.isPackageOfUid(Process.myUid(), "com.other"));
    }

    /** The caller's backend: takes every event as it is. */
    public static class Backend implements BackendFactory {
        @Override
        public TransportBackend create(CreationContext creationContext) {
            return new TransportBackend() {
                @Override public EventInternal decorate(EventInternal event) { return event; }
                // ok(0) reports success with no wait before the next request, and this backend
                // always returns it.
                @Override public BackendResponse send(BackendRequest request) { return BackendResponse.ok(0); }
            };
        }
    }

    /**
     * The runtime matches this name to a registered backend, so an unregistered name produces the
     * error checked at the end.
     */
    static Destination destination(String name) {
        return new Destination() {
            @Override public String getName() { return name; }
            @Override public byte[] getExtras() { return null; }
        };
    }

    /**
     * Schedules one event with code 7 and payload "hi" on a proto transport named t1, whose
     * transformer turns the string into its default-charset bytes, then waits up to ten seconds
     * for the callback; returns the exception the callback got, or null on success.
     */
    Exception schedule(String backend) throws Exception {
        Transport<String> transport = TransportRuntime.getInstance().getTransport(destination(backend))
                .getTransport("t1", String.class, Encoding.of("proto"), String::getBytes);
        CompletableFuture<Exception> scheduled = new CompletableFuture<>();
        transport.schedule(Event.ofData(7, "hi"), e -> scheduled.complete(e));
        return scheduled.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void transportRuntimeStoresEventsForARegisteredBackend() throws Exception {
        // getInstance throws until initialize has run, so the backend must be registered and
        // initialize called before any transport is made.
        assertEquals("Not initialized!", assertThrows(IllegalStateException.class, TransportRuntime::getInstance).getMessage());
        // A discovery service whose metadata maps "backend:" plus the factory class name to
        // "test-backend" is how initialize finds this Backend here.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = TransportBackendDiscovery.class.getName();
        discovery.metaData = new Bundle();
        discovery.metaData.putString("backend:" + Backend.class.getName(), "test-backend");
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);

        TransportRuntime.initialize(app);
        long before = System.currentTimeMillis();
        assertNull(schedule("test-backend"));
        // Reads the stored row directly: the transport name, a wall time between the test's start
        // and now, an uptime equal to elapsedRealtime because the test clock has not moved, the
        // payload bytes and the event code.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com.google.android.datatransport.events").getPath(), null, 0);
             Cursor row = db.rawQuery("SELECT transport_name, timestamp_ms, uptime_ms, payload, code FROM events", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("t1", row.getString(0));
            assertTrue(row.getLong(1) >= before && row.getLong(1) <= System.currentTimeMillis());
            assertEquals(SystemClock.elapsedRealtime(), row.getLong(2));
            assertEquals("hi", new String(row.getBlob(3)));
            assertEquals(7, row.getInt(4));
        }
        // Storing the event also queued a JobScheduler job for the runtime's job service.
        assertEquals(new ComponentName(app, "com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService"),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService());

        // An unregistered backend name comes back through the callback as IllegalArgumentException
        // instead of being thrown by schedule.
        assertTrue(schedule("unknown-backend") instanceof IllegalArgumentException);
        // json is not among this destination's supported encodings, so getTransport throws before
        // any event is made.
        assertThrows(IllegalArgumentException.class, () -> TransportRuntime.getInstance().getTransport(destination("test-backend"))
                .getTransport("t1", String.class, Encoding.of("json"), String::getBytes));
    }
}
