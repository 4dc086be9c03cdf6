/*
 * Wraps another PrintDocumentAdapter and forwards onStart, onLayout, onWrite and onFinish to it
 * unchanged, with the same arguments; the only thing it adds is the public webView field, which
 * code creating the adapter sets and print callers can read back.
 */
package print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

/**
 * Prints a WebView by handing each call on to the adapter the WebView made for itself.
 */
public class WebViewPrintAdapter extends PrintDocumentAdapter {

    /** The WebView being printed. */
    public WebView webView;

    /**
     * All four calls go here without a null check, so a null delegate fails on the first call.
     */
    private final PrintDocumentAdapter delegate;

    public WebViewPrintAdapter(PrintDocumentAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
    }
}
