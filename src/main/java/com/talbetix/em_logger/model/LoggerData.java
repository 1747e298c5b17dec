/*
 * Writes accelerometer packets into a dated CSV file and hands each decoded sample to an optional
 * plot callback. start opens the file and writes a header containing four placeholder keys.
 * addData splits each 20-byte packet into three X/Y/Z samples and tracks a 16-bit packet counter
 * to log lost and out-of-order packets. finish reads the first five header lines back, replaces
 * the keys with totals and overwrites those lines in place. Calls go start, then addData and
 * updateRssi as packets arrive, then finish; rows are written only while mStarted is true.
 */
package com.talbetix.em_logger.model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.talbetix.em_logger.util.Conversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerData {
    // Spare header line absorbing the extra length when the placeholders are replaced in finish()
    private static final String BYTES_HOLDER = "                                                  ";
    /**
     * Placeholder keys written into header lines two to five. finish swaps them with replaceFirst,
     * so the notes text, which comes earlier in the header, must not contain them.
     */
    private static final String KEY_LOGGING_TIME = "tm_l";
    private static final String KEY_DISCONNECT_TIME = "tm_d";
    private static final String KEY_SAMPLES_NUMBER = "sm_n";
    private static final String KEY_REAL_FREQ = "fr_r";

    private static final String COLUMN_SEPARATOR = ",";
    private static final String END_OF_LINE = "\r\n";
    private static final String FILE_TYPE_CSV = ".csv";

    public interface OnPlotData {
        void onUpdate(int x, int y, int z);
    }

    /**
     * True between start and finish. Every write helper checks it, so addData still decodes and
     * plots while it is false but writes no rows.
     */
    private boolean mStarted;
    private OutputStreamWriter mOutputWriter;
    private FileOutputStream mOutputStream;
    @Nullable
    private File mFile;

    /**
     * Latest 16-bit packet counter, in the range 0 to 65535.
     */
    private int mCounter;
    /**
     * Current sample. writeToLogFile reads these fields rather than taking the values as
     * arguments.
     */
    private int mX;
    private int mY;
    private int mZ;
    private int mRssi;

    /**
     * mOffsetCounter is the counter expected for the first packet after start. mCounterLog counts
     * packet slots since then, received plus lost. mLastCounter is the previous counter, with -1
     * meaning none yet.
     */
    private int mOffsetCounter;
    private int mCounterLog;
    private int mLastCounter;
    private long mStartTime;

    public void start(@NonNull Context context, @NonNull String notes, FootPodSettings settings, @Nullable FootPodPeripheral peripheral) {
        mStarted = true;
        mCounterLog = 0;
        mStartTime = System.currentTimeMillis();
        // Expects the packet that follows the last one seen before start. If no packet has been
        // seen yet, mCounter is 0, so the first expected counter is 1.
        mOffsetCounter = mCounter + 1;
        // Resets duplicate detection so the first packet is accepted whatever its counter.
        mLastCounter = -1;
        // Any failure here is swallowed. If it happens before the writer is created, mOutputWriter
        // stays null, later row writes throw inside their own catch blocks, and finish skips the
        // rewrite.
        try {
            String currentDate = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(new Date());
            String currentTime = new SimpleDateFormat("HH.mm.ss", Locale.ENGLISH).format(new Date());

            // Files go under the app's private files directory, in LOGGER_DATA/yyyy.MM.dd, named
            // with the date and the time to the second.
            File path = new File(context.getFilesDir().getAbsolutePath() + "/" + "LOGGER_DATA" + "/" + currentDate);
            path.mkdirs();
            mFile = new File(path, "BMi_xyz_" + "LOG_" + currentDate + "_" + currentTime + FILE_TYPE_CSV);
            mOutputStream = new FileOutputStream(mFile);
            mOutputWriter = new OutputStreamWriter(mOutputStream);
            // finish rewrites exactly the first five lines, so the order and count of these header
            // lines must match its loop.
            mOutputWriter.append("Notes").append(COLUMN_SEPARATOR).append(notes).append(END_OF_LINE);
            mOutputWriter.append("Logging time").append(COLUMN_SEPARATOR).append(KEY_LOGGING_TIME).append(END_OF_LINE);
            mOutputWriter.append("Disconnected time").append(COLUMN_SEPARATOR).append(KEY_DISCONNECT_TIME).append(END_OF_LINE);
            mOutputWriter.append("Number of samples").append(COLUMN_SEPARATOR).append(KEY_SAMPLES_NUMBER).append(END_OF_LINE);
            mOutputWriter.append("Real frequency (Hz)").append(COLUMN_SEPARATOR).append(KEY_REAL_FREQ).append(END_OF_LINE);
            mOutputWriter.append(BYTES_HOLDER).append(END_OF_LINE);
            mOutputWriter.append("Sensor frequency (Hz)").append(COLUMN_SEPARATOR).append(Float.toString(settings.acc_frequency)).append(END_OF_LINE);
            // acc_range is an int but goes through Float.toString, so 16 is written as 16.0.
            mOutputWriter.append("Sensor range (g)").append(COLUMN_SEPARATOR).append(Float.toString(settings.acc_range)).append(END_OF_LINE);
            mOutputWriter.append("Sensor firmware").append(COLUMN_SEPARATOR).append(peripheral != null ? peripheral.getFirmware() : "na").append(END_OF_LINE);
            mOutputWriter.append(END_OF_LINE);
            mOutputWriter.append("Device model").append(COLUMN_SEPARATOR).append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(END_OF_LINE);
            mOutputWriter.append("Device system").append(COLUMN_SEPARATOR).append(Build.VERSION.RELEASE).append(END_OF_LINE);
            mOutputWriter.append(END_OF_LINE);

            // Column header for data rows. Lost, error and disconnect rows keep the same six
            // columns.
            mOutputWriter.append("Time").append(COLUMN_SEPARATOR)
                    .append("Counter").append(COLUMN_SEPARATOR)
                    .append("X").append(COLUMN_SEPARATOR)
                    .append("Y").append(COLUMN_SEPARATOR)
                    .append("Z").append(COLUMN_SEPARATOR)
                    .append("RSSI").append(END_OF_LINE);
        } catch (Exception ignored) {
        }
    }

    public void addData(byte[] data, @Nullable OnPlotData onPlotDataCallback) {
        // Packets shorter than 20 bytes are dropped without touching the counters; longer ones use
        // only their first 20 bytes.
        if (data.length < 20) return;

        // Little-endian 16-bit counter from bytes 0 and 1. The mask removes the sign bits that
        // data[1] << 8 brings in for bytes of 0x80 and above; for example, bytes 0x34 and 0xF2
        // give 0xF234, which is 62004.
        mCounter = (data[0] & 255) | (data[1] << 8);
        mCounter = mCounter & 0xffff;
        // A counter not above the previous one is logged as an error row and its packet skipped.
        // The exception is 0, which passes so the counter can wrap. For example, after 120, a
        // repeated 120 or a late 119 is rejected.
        if (mCounter != 0 && mCounter <= mLastCounter) {
            writeErrorLogFile(mCounter, mLastCounter);
            return;
        } else {
            mLastCounter = mCounter;
        }

        // After 65535 the previous counter drops to -1, so whatever follows passes the check
        // above, even a 1 when 0 itself was lost.
        if (mLastCounter >= 0xffff) mLastCounter = -1;

        // add65536 counts how many times the expected counter has passed 65536, which unwraps the
        // 16-bit counter. lost is the gap between the unwrapped counter and the expected one. For
        // example, with mOffsetCounter 1 and mCounterLog 9 the expected counter is 10, and
        // receiving 13 gives lost 3.
        int add65536 = (mCounterLog + mOffsetCounter) / 65536;
        int lost = (mCounter + (add65536 * 65536)) - (mOffsetCounter + mCounterLog);
        // Each packet slot holds three samples, so the first sample index of a slot is the slot
        // number times three.
        int idx = mCounterLog * 3;
        // Each lost packet gets three LOST rows with their own indexes, and the slot count skips
        // past them so received samples keep their true indexes. For example, lost 3 at slot 9
        // writes rows 27 to 35, and this packet's samples become 36 to 38.
        if (lost > 0) {
            writeLostLogFile(idx, lost * 3);
            mCounterLog += lost;
            idx = mCounterLog * 3;
        }

        // Each sample is three little-endian 16-bit values. Unlike the counter they are not
        // masked, so they read as signed; for example, bytes 0x00 and 0xFC give -1024.
        mX = (data[2] & 255) | (data[3] << 8);
        mY = (data[4] & 255) | (data[5] << 8);
        mZ = (data[6] & 255) | (data[7] << 8);
        // The callback gets every sample even while logging is stopped.
        if (onPlotDataCallback != null) onPlotDataCallback.onUpdate(mX, mY, mZ);
        writeToLogFile(idx++, this);

        mX = (data[8] & 255) | (data[9] << 8);
        mY = (data[10] & 255) | (data[11] << 8);
        mZ = (data[12] & 255) | (data[13] << 8);
        if (onPlotDataCallback != null) onPlotDataCallback.onUpdate(mX, mY, mZ);
        writeToLogFile(idx++, this);

        mX = (data[14] & 255) | (data[15] << 8);
        mY = (data[16] & 255) | (data[17] << 8);
        mZ = (data[18] & 255) | (data[19] << 8);
        if (onPlotDataCallback != null) onPlotDataCallback.onUpdate(mX, mY, mZ);
        writeToLogFile(idx++, this);

        // Counts this packet's slot. finish multiplies the count by three for the sample total,
        // which therefore includes lost rows.
        mCounterLog++;
    }

    /**
     * Goes into the RSSI column of every later sample row until it is updated again.
     */
    public void updateRssi(int rssi) {
        mRssi = rssi;
    }

    private void writeErrorLogFile(int received, int previous) {
        if (!mStarted) return;

        try {
            String tm = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
            String error = String.format(Locale.ENGLISH, "Error(Received_package_%d_/_prev_package_%d)", received, previous);
            mOutputWriter.append(tm).append(COLUMN_SEPARATOR).append(error).append(COLUMN_SEPARATOR).append(COLUMN_SEPARATOR).append(COLUMN_SEPARATOR).append(COLUMN_SEPARATOR).append(END_OF_LINE);
        } catch (Exception ignored) {
        }
    }

    private void writeLostLogFile(int idx, int nLost) {
        // nLost is a row count that the caller has already multiplied by three.
        if (nLost == 0) return;

        if (mStarted) {
            try {
                String tm = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
                // All rows of one gap share a single timestamp.
                while (nLost-- > 0) {
                    mOutputWriter.append(tm).append(COLUMN_SEPARATOR).append(Integer.toString(idx++)).append(COLUMN_SEPARATOR).append("LOST").append(COLUMN_SEPARATOR).append("LOST").append(COLUMN_SEPARATOR).append("LOST").append(COLUMN_SEPARATOR).append("LOST").append(END_OF_LINE);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void writeToLogFile(int idx, LoggerData data) {
        if (mStarted) {
            try {
                String tm = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
                mOutputWriter.append(tm).append(COLUMN_SEPARATOR).append(Integer.toString(idx)).append(COLUMN_SEPARATOR).append(Integer.toString(data.mX)).append(COLUMN_SEPARATOR).append(Integer.toString(data.mY)).append(COLUMN_SEPARATOR).append(Integer.toString(data.mZ)).append(COLUMN_SEPARATOR).append(Integer.toString(data.mRssi)).append(END_OF_LINE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Marks a gap in the log with a row of NA values. Unlike the other writers, this one also
     * checks the writer for null.
     */
    public void writeDisconnectToLogFile() {
        if (mStarted && mOutputWriter != null) {
            try {
                String tm = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
                mOutputWriter.append(tm).append(COLUMN_SEPARATOR).append("NA").append(COLUMN_SEPARATOR).append("NA").append(COLUMN_SEPARATOR).append("NA").append(COLUMN_SEPARATOR).append("NA").append(COLUMN_SEPARATOR).append("NA").append(END_OF_LINE);
            } catch (Exception ignored) {
            }
        }
    }

    public void finish(@NonNull Context context, int disconnectTime) {
        long finish = System.currentTimeMillis();
        // Cleared first, so later row writes do nothing even if the rewrite below fails.
        mStarted = false;
        if (mOutputWriter != null && mOutputStream != null) {
            try {
                // Whole seconds of wall-clock time since start. Connected time is forced to at
                // least 1 so the frequency division never divides by zero.
                int loggingTime = (int) (finish - mStartTime) / 1000;
                int connectedTime = loggingTime - disconnectTime;
                if (connectedTime <= 0) connectedTime = 1;
                int nSamples = mCounterLog * 3;

                // Make sure the header is on disk before reading it back
                mOutputWriter.flush();

                FileInputStream dIn = new FileInputStream(mFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(dIn));
                StringBuilder sb = new StringBuilder();
                // Reads only the five lines from Notes to Real frequency, which hold all four
                // keys; the rest of the file stays as it is on disk.
                for (int i = 0; i < 5; i++) {
                    sb.append(br.readLine()).append(END_OF_LINE);
                }
                br.close();
                String tmLogging = Conversion.secondsToTimeFormat(loggingTime);
                String tmDisconnect = Conversion.secondsToTimeFormat(disconnectTime);
                String smSamples = String.format(Locale.ENGLISH, "%d", nSamples);
                // Samples per connected second, to one decimal. For example, 30000 samples over
                // 300 s with 20 s disconnected give 30000 / 280 = 107.1.
                String frReal = String.format(Locale.ENGLISH, "%.1f", (double) nSamples / connectedTime);
                // Each key is four characters, so the block grows by the extra length of each
                // value; for example, 30000 adds 1 and 107.1 adds 0. The overwrite spills that
                // many bytes into the spare line.
                String line = sb.toString().replaceFirst(KEY_LOGGING_TIME, tmLogging).replaceFirst(KEY_DISCONNECT_TIME, tmDisconnect).replaceFirst(KEY_SAMPLES_NUMBER, smSamples).replaceFirst(KEY_REAL_FREQ, frReal);

                // Overwrites from offset 0 through a second handle. The writer was flushed above,
                // and it is closed only after this.
                RandomAccessFile txtAppend = new RandomAccessFile(mFile, "rw");
                txtAppend.seek(0);
                txtAppend.write(line.getBytes());
                txtAppend.close();

                mOutputWriter.close();
                mOutputStream.close();
                mOutputWriter = null;
                mOutputStream = null;
            } catch (IOException e) {
                // On an I/O failure the message is shown as a toast, and the writer and stream
                // stay open and non-null.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Reset even when no file was open, ready for the next start.
        mCounterLog = 0;
    }

    /**
     * Zeroes only the current sample; the counters and the file are unchanged.
     */
    public void clear() {
        mX = 0;
        mY = 0;
        mZ = 0;
    }

    /**
     * Null before the first start, or when start failed before creating the file. Otherwise this
     * is the latest file, even after finish.
     */
    @Nullable
    public File getFile() {
        return mFile;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getZ() {
        return mZ;
    }

    public boolean isWriting() {
        return mStarted;
    }

    @NonNull
    @Override
    public String toString() {
        return "LoggerData{" +
                "mX=" + mX +
                ", mY=" + mY +
                ", mZ=" + mZ +
                ", mCounter=" + mCounter +
                '}';
    }
}
