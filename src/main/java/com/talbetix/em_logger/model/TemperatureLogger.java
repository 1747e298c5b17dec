/*
 * Collects temperature readings in memory, each stamped with the time it was added, and writes
 * them to a CSV file when finished. The constructor records the start time and notes,
 * addTemperature appends rows, and finish computes the elapsed logging time, writes a block of
 * metadata lines followed by one row per reading, and keeps the file for getFile. getFile returns
 * null until finish succeeds, and again after any exception during writing.
 */
package com.talbetix.em_logger.model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbetix.em_logger.util.Conversion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The main logic for temperature logger:
 *  - storing temperature data
 *  - writing and returning file
 */
public class TemperatureLogger {
    /**
     * String for end of line.
     */
    private static final String END_OF_LINE = "\r\n";

    /**
     * String for the .csv file type ending.
     */
    private static final String FILE_TYPE_CSV = ".csv";

    /**
     * Constant in a .csv file who separates the columns.
     */
    private static final String COLUMN_SEPARATOR = ",";

    @Nullable
    private File mFile;

    @NonNull
    private List<TemperatureData> mList;
    private long startTime;
    private @NonNull String mNotes;

    /**
     * Constructor.
     */
    public TemperatureLogger(@NonNull String notes) {
        mList = new ArrayList<>();
        mNotes = notes;
        startTime = System.currentTimeMillis();
    }

    /**
     * Add a temperature row to the list.
     */
    public void addTemperature(double temperature) {
        mList.add(new TemperatureData(temperature));
    }

    private String getTimeStamp(long time) {
        // Builds a new formatter on each call and gives 24-hour wall-clock time, such as 14:05:09.
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * Writes and save the file.
     */
    public void finish(@NonNull Context context, int disconnectedTime, @Nullable FootPodPeripheral peripheral) {
        // Elapsed milliseconds are truncated to whole seconds, so 90500 ms becomes 90.
        int loggingTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        String date =new SimpleDateFormat("yyyy.MM.dd",Locale.ENGLISH).format(new Date());
        String time =new SimpleDateFormat("HH.mm.ss",Locale.ENGLISH).format(new Date());
        // Files go under the app's private files directory, in LOGGER_DATA and then a folder per
        // day named like 2024.03.01.
        String dir = context.getFilesDir().getAbsolutePath() + "/LOGGER_DATA";

        File directory = new File(dir + "/" + date);
        // The return value is ignored; if the folder cannot be created, opening the stream throws
        // and the catch clears mFile.
        directory.mkdirs();
        mFile = new File(directory, "BMi_temperature_LOG_" + date + "_" + time + FILE_TYPE_CSV);
        // Try-with-resources closes the writer and the stream even when a write throws; the writer
        // uses the platform's default charset.
        try (FileOutputStream fos = new FileOutputStream(mFile);
             OutputStreamWriter osw = new OutputStreamWriter(fos)) {
            osw.append("Notes").append(COLUMN_SEPARATOR).append(mNotes).append(END_OF_LINE);
            osw.append("Logging time").append(COLUMN_SEPARATOR).append(Conversion.secondsToTimeFormat(loggingTime)).append(END_OF_LINE);
            osw.append("Disconnected time").append(COLUMN_SEPARATOR).append(Conversion.secondsToTimeFormat(disconnectedTime)).append(END_OF_LINE);
            osw.append("Number of samples").append(COLUMN_SEPARATOR).append(String.format(Locale.ENGLISH, "%d", mList.size())).append(END_OF_LINE);
            osw.append(END_OF_LINE);
            // Writes "na" in place of a firmware string when no peripheral is given.
            osw.append("Sensor firmware").append(COLUMN_SEPARATOR).append(peripheral != null ? peripheral.getFirmware() : "na").append(END_OF_LINE);
            osw.append(END_OF_LINE);
            osw.append("Device model").append(COLUMN_SEPARATOR).append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(END_OF_LINE);
            osw.append("Device system").append(COLUMN_SEPARATOR).append(Build.VERSION.RELEASE).append(END_OF_LINE);
            osw.append(END_OF_LINE);
            osw.append("Timestamp").append(COLUMN_SEPARATOR).append("Temperature").append(END_OF_LINE);

            // Rows are written in the order they were added and already end with END_OF_LINE.
            for (TemperatureData obj: mList) {
                osw.append(obj.getRow());
            }
        } catch (Exception e) {
            // The file may already exist on disk with partial content, but callers see no file.
            mFile = null;
        }
    }

    @Nullable
    public File getFile() {
        return mFile;
    }

    @NonNull
    public List<TemperatureData> getList() {
        // Returns the internal list itself, so changes made through it affect what finish writes.
        return mList;
    }

    /**
     * Single row storing a temperature value together with a timestamp.
     */
    class TemperatureData {
        private long timestamp;
        private double temperature;
        private String row;

        TemperatureData(double temperature) {
            this.timestamp = System.currentTimeMillis();
            this.temperature = temperature;
            // The CSV row is built once at creation; a reading of 36.64 taken at 14:05:09 becomes
            // "14:05:09,36.6" followed by END_OF_LINE.
            row = getTimeStamp(timestamp) + COLUMN_SEPARATOR + String.format(Locale.ENGLISH, "%.1f", temperature) + END_OF_LINE;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public double getTemperature() {
            return temperature;
        }

        String getRow() {
            return row;
        }
    }

}
