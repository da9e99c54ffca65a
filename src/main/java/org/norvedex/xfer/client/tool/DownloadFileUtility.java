package org.norvedex.xfer.client.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import util.IOFactory;

/**
 * Helpers for checking written download files.
 */
public class DownloadFileUtility {

    /**
     * @return the number of rows in the file; a last row without a line ending counts too
     */
    public static int getRowCount(File file) throws IOException {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(IOFactory.createFileReader(file))) {
            while (reader.readLine() != null) {
                count++;
            }
        }
        return count;
    }

    private DownloadFileUtility() {
    }
}
