package com.zenviria.signwarpx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the mod through the stand-in launcher as the README command does (its own JVM, working
 * folder {@code dir}, server folder {@code dir/run}), types the console lines and returns what was
 * printed.
 */
public final class ConsoleHost {

    private ConsoleHost() {}

    /** Writes {@code run/config/signwarpx/settings.json} before the start; missing keys are added by the mod. */
    public static void settings(Path dir, String json) throws IOException {
        Path file = dir.resolve("run/config/signwarpx/settings.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Without settings of the test's own, the update check is pointed at a closed port on this
     * machine; settings written with {@link #settings} should set {@code update-check.api-url} too.
     */
    public static List<String> run(Path dir, String... lines) throws Exception {
        if (!Files.exists(dir.resolve("run/config/signwarpx/settings.json"))) {
            // Port 9 on this machine, so the update check makes no outside request.
            settings(dir, "{\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}}");
        }
        // Surefire's test class path when it is set, so the child JVM sees the test classes, else
        // this JVM's own.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path input = dir.resolve("console.txt");
        Path output = dir.resolve("stdout.txt");
        // One console line per argument; stdin is read from this file, so input ends after the
        // last line.
        Files.write(input, List.of(lines), StandardCharsets.UTF_8);
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, "host.Launcher")
                .directory(dir.toFile())
                .redirectInput(input.toFile())
                .redirectOutput(output.toFile())
                .redirectError(dir.resolve("stderr.txt").toFile())
                .start();
        // After 120 seconds the process is killed and the output so far goes into the failure.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the server did not stop; output:\n" + Files.readString(output));
        }
        // stderr is kept in stderr.txt and not returned.
        return Files.readAllLines(output, StandardCharsets.UTF_8);
    }

    /** The printed lines that start with {@code prefix}, e.g. {@code "[to Alex]"}. */
    public static List<String> linesOf(List<String> output, String prefix) {
        return output.stream().filter(line -> line.startsWith(prefix)).toList();
    }

    /** Each row of the query on the mod's database under {@code dir} as its columns joined by {@code |}. */
    public static List<String> rows(Path dir, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Opens the mod's database file directly, beside the running server.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("run/config/signwarpx/database/data.db"));
             ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                // JDBC columns count from 1. Each value is read as text, and a SQL NULL shows as
                // "null" in the joined row.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }
}
