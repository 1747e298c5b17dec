/*
 * Exercises the acceleration and temperature loggers under Robolectric, writing real files into
 * the app's files directory and reading them back. Each test feeds data, finishes the logger,
 * checks that the file lands in today's dated folder, and compares its rows with the time column
 * stripped.
 */
package com.talbetix.em_logger.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoggersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both loggers are expected to write into LOGGER_DATA plus today's date as yyyy.MM.dd.
     */
    private final File today = new File(context.getFilesDir(),
            "LOGGER_DATA/" + new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(new Date()));

    /** A packet with its counter and three samples of X 1, Y -2, Z 3. */
    private static byte[] packet(int counter) {
        byte[] data = new byte[20];
        data[0] = (byte) counter;
        // Samples start at offsets 2, 8 and 14, six bytes each read as little-endian 16-bit X, Y,
        // Z; 0xFE,0xFF gives -2, and unset high bytes leave X at 1 and Z at 3.
        for (int i = 2; i < 20; i += 6) {
            data[i] = 1;
            data[i + 2] = (byte) 0xFE;
            data[i + 3] = (byte) 0xFF;
            data[i + 4] = 3;
        }
        return data;
    }

    /** The file's lines, each without its leading time column. */
    private static List<String> rows(File file) throws Exception {
        List<String> rows = new ArrayList<>();
        // Keeps the text after the first comma; a line with no comma has indexOf -1, so
        // substring(0) keeps it whole.
        for (String line : Files.readAllLines(file.toPath())) rows.add(line.substring(line.indexOf(',') + 1));
        return rows;
    }

    @Test
    public void loggerDataNumbersLostPacketsOnceAndFillsHeader() throws Exception {
        LoggerData logger = new LoggerData();
        int[] plotted = {0};
        logger.start(context, "run", new FootPodSettings(), null);
        logger.updateRssi(-70);

        // Counter 2 is skipped and then arrives after 4: rows 3-5 become LOST, the three in-order
        // packets give 9 plotted samples and 12 rows, and the late packet yields one error row
        // instead of data.
        for (int counter : new int[]{1, 3, 4, 2}) logger.addData(packet(counter), (x, y, z) -> plotted[0]++);
        // The disconnect shows up as the final NA row.
        logger.writeDisconnectToLogFile();
        logger.finish(context, 0);

        File file = logger.getFile();
        assertEquals(today, file.getParentFile());
        List<String> rows = rows(file);
        assertTrue(rows.contains("00:00:00"));
        assertTrue(rows.contains("12"));
        assertTrue(rows.contains("12.0"));
        // Data rows follow the column header line, and every received row carries the last RSSI,
        // -70.
        List<String> data = rows.subList(rows.indexOf("Counter,X,Y,Z,RSSI") + 1, rows.size());
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) expected.add(i >= 3 && i < 6 ? i + ",LOST,LOST,LOST,LOST" : i + ",1,-2,3,-70");
        expected.addAll(Arrays.asList("Error(Received_package_2_/_prev_package_4),,,,", "NA,NA,NA,NA,NA"));
        assertEquals(expected, data);
        assertEquals(9, plotted[0]);
    }

    @Test
    public void temperatureLoggerWritesFileOnFreshInstall() throws Exception {
        TemperatureLogger logger = new TemperatureLogger("walk");
        logger.addTemperature(36.66);
        logger.addTemperature(-1.04);

        // 125 seconds appears as 00:02:05 in the header, after the name and a zero start time and
        // before the reading count of 2.
        logger.finish(context, 125, null);

        File file = logger.getFile();
        assertEquals(today, file.getParentFile());
        assertTrue(file.getName().startsWith("BMi_temperature_LOG_"));
        List<String> rows = rows(file);
        assertEquals(Arrays.asList("walk", "00:00:00", "00:02:05", "2"), rows.subList(0, 4));
        // Readings are written with one decimal, so 36.66 becomes 36.7 and -1.04 becomes -1.0.
        assertEquals(Arrays.asList("36.7", "-1.0"), rows.subList(rows.size() - 2, rows.size()));
    }
}
