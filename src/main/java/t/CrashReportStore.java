/*
 * read parses a file's UTF-8 JSON into a CrashReport; write serializes one with the same shared
 * Gson.
 */
package t;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Crash reports as JSON files, each written whole through a temporary file. */
public final class CrashReportStore {
    private static final Gson GSON = new Gson();

    private CrashReportStore() {
    }

    public static CrashReport read(File file) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), CharsetConstants.UTF_8), CrashReport.class);
    }

    public static void write(File file, CrashReport report) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), GSON.toJson(report).getBytes(CharsetConstants.UTF_8));
        // The target is replaced only after the whole JSON is in the .tmp file, so a failed write
        // leaves any old target as it was.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
