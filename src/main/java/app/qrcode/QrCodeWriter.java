package app.qrcode;

import c6.c_2;
import c6.g_2;
import c6.h_2;

import f6.b_2;

import java.util.Map;

import o6.f_2;

public final class QrCodeWriter implements g_2 {

    // Scales the module matrix up to the requested size, centred with the quiet zone around it.
    private static b_2 renderResult(f_2 code, int width, int height, int margin) {

        o6.b_2 input = code.a();

        if(input != null) {

            int inputWidth = input.e();
            int inputHeight = input.d();
            // The margin is added on both sides: 21 modules with margin 4 gives 29.
            int qrWidth = inputWidth + (margin << 1);
            int qrHeight = inputHeight + (margin << 1);

            // Sizes below the code plus margin are raised, so width 0 still yields a 29-pixel-wide
            // image for a 21-module code.
            int outputWidth = Math.max(width, qrWidth);
            int outputHeight = Math.max(height, qrHeight);

            // One whole-number scale is used for both axes so modules stay square. For example,
            // 100x100 with 29 gives 3. Padding is then (100 - 21*3) / 2 = 18, so the margin
            // appears as blank padding.
            int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

            int leftPadding = (outputWidth - inputWidth * multiple) / 2;
            int outputY = (outputHeight - inputHeight * multiple) / 2;
            int inputY = 0;
            b_2 output = new b_2(outputWidth, outputHeight);

            while(inputY < inputHeight) {

                int inputX = 0;
                int outputX = leftPadding;
                while(inputX < inputWidth) {

                    if(input.b(inputX, inputY) == 1) {
                        output.i(outputX, outputY, multiple, multiple);
                    }

                    ++inputX;
                    outputX += multiple;
                }

                ++inputY;
                outputY += multiple;
            }

            return output;

        }

        // Reached only when code.a() returns null.
        throw new IllegalStateException();
    }

    @Override
    public b_2 a(String str, c6.a_2 format, int width, int height, Map<c_2, ?> hints) throws h_2 {

        if(str.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if(format != c6.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted; only negative sizes are rejected.
        if(width >= 0 && height >= 0) {

            n6.a_2 errorCorrectionLevel = n6.a_2.L;
            // Defaults are level L and a 4-module margin, each replaced only when its hint is
            // present.
            int marginValue = 4;

            if (hints != null) {
                c_2 errorCorrectionHint = c_2.ERROR_CORRECTION;

                if (hints.containsKey(errorCorrectionHint)) {
                    // An unknown level name throws IllegalArgumentException, and a non-numeric
                    // margin throws NumberFormatException.
                    errorCorrectionLevel = n6.a_2.valueOf(hints.get(errorCorrectionHint).toString());
                }

                c_2 marginHint = c_2.MARGIN;

                if (hints.containsKey(marginHint)) {
                    marginValue = Integer.parseInt(hints.get(marginHint).toString());
                }
            }

            return QrCodeWriter.renderResult(o6.c_2.n(str, errorCorrectionLevel, hints), width, height, marginValue);

        }else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }
    }

}
