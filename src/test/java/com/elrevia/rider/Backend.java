package com.elrevia.rider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The backend stand-in (stubs/backend) run as its own process on a free local port, for tests. */
final class Backend implements AutoCloseable {
    final Path dir;
    final String url;
    /** The lines it prints, one for each POST it took. */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    Backend() throws Exception {
        dir = Files.createTempDirectory("backend");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/backend/RiderBackend.java", "0", dir.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.contains("listening on ")) fail("backend did not start: " + first);
        url = "http://127.0.0.1:" + first.substring(first.lastIndexOf(' ') + 1);
        Thread reader = new Thread(() -> out.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
    }

    void write(String file, String content) throws Exception {
        Files.writeString(dir.resolve(file), content);
    }

    /** The first printed line that holds the text, waiting for it. */
    String awaitLine(String text) {
        String[] found = new String[1];
        await(() -> lines.stream().filter(l -> l.contains(text)).findFirst()
                .map(l -> found[0] = l).isPresent());
        return found[0];
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads do their part. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 10 s");
    }
}
