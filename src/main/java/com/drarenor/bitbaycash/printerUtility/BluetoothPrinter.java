/*
 * Wraps one paired device as a byte-stream receipt printer. connectPrinter must report onConnected
 * before any formatting or print call, because every write goes straight to the outputStream it
 * opens. Later calls stream in order, with no buffering in this class. The int-varargs write packs
 * short command sequences into bytes, and the byte-array write sends text and images. finish
 * flushes and closes the stream and the socket.
 */
package com.drarenor.bitbaycash.printerUtility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An ESC/POS receipt printer reached over an RFCOMM socket. Each call writes its command to the
 * socket at once; finish flushes and closes it.
 */
public class BluetoothPrinter {

    // Serial Port Profile: the service that Bluetooth receipt printers offer
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * setAlign maps this value to centring; any other value gives the left alignment byte 0.
     */
    public static final int ALIGN_CENTER = 100;
    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    private final BluetoothDevice printer;
    /**
     * Written on the connect thread and read by later calls; the main-thread callback is what
     * orders the two.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public interface PrinterConnectListener {
        void onConnected();

        void onFailed();
    }

    public BluetoothPrinter(BluetoothDevice printer) {
        this.printer = printer;
    }

    /**
     * Connects off the main thread, then calls the listener back on the main thread.
     */
    public void connectPrinter(final PrinterConnectListener listener) {
        // Bound to the main looper, so the listener runs on the UI thread whichever thread called
        // connectPrinter.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                try {
                    // Assigned before connect so that, on failure, closeSocket can close the
                    // half-open socket.
                    socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    connected = true;
                } catch (IOException e) {
                    Log.e("BluetoothPrinter", "connection failed", e);
                    closeSocket();
                    connected = false;
                }
                // connected is not effectively final, so a final copy is passed to the inner
                // Runnable.
                final boolean result = connected;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            listener.onConnected();
                        } else {
                            listener.onFailed();
                        }
                    }
                });
            }
        }).start();
    }

    public void setAlign(int alignment) {
        write(ESC, 'a', alignment == ALIGN_CENTER ? 1 : 0);
    }

    public void setBold(boolean bold) {
        write(ESC, 'E', bold ? 1 : 0);
    }

    public void setLargeFont() {
        write(GS, '!', 0x11);
    }

    public void setNormalFont() {
        // Also resets the ESC M selection that setSmallFont sets, so normal undoes both size
        // commands.
        write(GS, '!', 0x00);
        write(ESC, 'M', 0);
    }

    public void setSmallFont() {
        write(ESC, 'M', 1);
    }

    public void printText(String text) {
        // No line feed is added; callers end lines with addNewLine.
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void addNewLine() {
        write(LF);
    }

    /**
     * Sends the bitmap as a raster image (GS v 0), one bit per pixel, set for each dark pixel.
     */
    public void printImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a width of 250 gives (250+7)/8 = 32 bytes per row, with the
        // last 6 bits unused.
        int bytesPerRow = (width + 7) / 8;
        // 8 header bytes, then zeroed pixel data, so only dark pixels need setting.
        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = GS;
        command[1] = 'v';
        command[2] = '0';
        command[3] = 0;
        // Width in bytes and height in dots are sent low byte first; a height of 300 gives 0x2C
        // then 0x01.
        command[4] = (byte) bytesPerRow;
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Weighted RGB scaled by 1000, ranging 0–255; pure red (255,0,0) gives 76, so it
                // prints dark.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Pixels with alpha 127 or less stay blank whatever their colour.
                if (Color.alpha(pixel) > 127 && luminance < 128) {
                    // Bits fill from the top: x = 9 sets 0x40 in byte 1 of the row.
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        write(command);
    }

    public void finish() {
        try {
            // Null when connecting never succeeded; the socket is closed either way.
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e("BluetoothPrinter", "flush failed", e);
        }
        closeSocket();
    }

    private void write(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            // Only the low 8 bits of each int are kept.
            bytes[i] = (byte) command[i];
        }
        write(bytes);
    }

    private void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            // Failures are only logged, so later calls carry on with the same stream.
            Log.e("BluetoothPrinter", "write failed", e);
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothPrinter", "close failed", e);
            }
        }
    }
}
