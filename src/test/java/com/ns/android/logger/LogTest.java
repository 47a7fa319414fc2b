/*
 * Checks that a file appender added through Log receives records from slf4j loggers. It also
 * checks that once the appender is removed by the same path, later records no longer reach the
 * file.
 */
package com.ns.android.logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void fileAppenderWritesUntilRemoved() throws Exception {
        // The temporary folder gives each run a new, empty path, so the file can only hold lines
        // written by this test.
        File file = new File(mFolder.getRoot(), "tms.log");
        Log.addFileAppender(file.getPath());
        LoggerFactory.getLogger(LogTest.class).info("into the file");
        Log.removeFileAppender(file.getPath());
        LoggerFactory.getLogger(LogTest.class).info("after removal");

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Passing the text as the message shows the file's contents if the check fails. The level
        // name must also appear, so the written line includes it.
        assertTrue(text, text.contains("INFO") && text.contains("into the file"));
        assertFalse(text.contains("after removal"));
    }
}
