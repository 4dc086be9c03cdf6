/*
 * Turns text into a QR code bit matrix through the ZXing Writer interface. encode checks the text
 * and format and takes the error correction level (default L) and margin (default 4 modules) from
 * the hints. It then lets ZXing's Encoder build the module matrix, and renderResult scales that
 * matrix into an output at least as large as requested. A 0x0 request still gets the full code at
 * one pixel per module.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import java.util.Map;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public final class QrCodeWriter implements Writer {

    // Scales the module matrix up to the requested size, centred with the quiet zone around it.
    private static BitMatrix renderResult(QRCode code, int width, int height, int margin) {

        ByteMatrix input = code.getMatrix();

        if(input != null) {

            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            // The margin is added on both sides, so a 21-module code with margin 4 needs 29
            // modules across.
            int qrWidth = inputWidth + (margin << 1);
            int qrHeight = inputHeight + (margin << 1);

            int outputWidth = Math.max(width, qrWidth);
            int outputHeight = Math.max(height, qrHeight);

            // Example: with 21 modules, margin 4 and 200x200 requested, multiple = 200/29 = 6 and
            // leftPadding = (200 - 21*6)/2 = 37, so the quiet zone grows to take up the leftover
            // pixels.
            int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

            int leftPadding = (outputWidth - inputWidth * multiple) / 2;
            int outputY = (outputHeight - inputHeight * multiple) / 2;
            int inputY = 0;
            BitMatrix output = new BitMatrix(outputWidth, outputHeight);

            while(inputY < inputHeight) {

                int inputX = 0;
                int outputX = leftPadding;
                while(inputX < inputWidth) {

                    // Each dark module becomes a multiple-by-multiple square, and light modules
                    // are left unset.
                    if(input.get(inputX, inputY) == 1) {
                        output.setRegion(outputX, outputY, multiple, multiple);
                    }

                    ++inputX;
                    outputX += multiple;
                }

                ++inputY;
                outputY += multiple;
            }

            return output;

        }

        // Reached only when code.getMatrix() returns null.
        throw new IllegalStateException();
    }

    @Override
    public BitMatrix encode(String str, BarcodeFormat format, int width, int height) throws WriterException {
        // Same as passing null hints: level L and margin 4.
        return encode(str, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String str, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        // A null str throws NullPointerException here instead.
        if(str.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if(format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        if(width >= 0 && height >= 0) {

            ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
            int marginValue = 4;

            if (hints != null) {
                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    // The hint's toString must be a level name such as "H", so an
                    // ErrorCorrectionLevel or its name as a string both work, and anything else
                    // throws IllegalArgumentException.
                    errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    // Accepts an Integer or a numeric string, and other text throws
                    // NumberFormatException.
                    marginValue = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }
            }

            return QrCodeWriter.renderResult(Encoder.encode(str, errorCorrectionLevel, hints), width, height, marginValue);

        }else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }
    }

}
