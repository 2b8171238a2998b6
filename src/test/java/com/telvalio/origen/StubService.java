package com.telvalio.origen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts stubs/OrigenService.java as a child process, once per JVM, serving a copy of stubs/data that
 * tests may change. The child exits when this JVM ends and its input closes. Its folder and process
 * id are kept in system properties, which every Robolectric sandbox of this JVM shares.
 */
public final class StubService {
    private StubService() {
    }

    /** Starts the service unless it runs; returns its folder: data/ is served, state/ was sent. */
    public static synchronized Path start() throws Exception {
        String pid = System.getProperty("origen.stub.pid");
        if (pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false)) {
            return Paths.get(System.getProperty("origen.stub.root"));
        }
        Path root = Paths.get(System.getProperty("origen.stub.root", Files.createTempDirectory("origen-stub").toString()));
        Path source = Paths.get("stubs/data");
        if (!Files.exists(root.resolve("data"))) {
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, root.resolve("data").resolve(source.relativize(file).toString()));
                }
            }
        }
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OrigenService.java", "target/tls/server.p12",
                root.resolve("data").toString(), root.resolve("state").toString())
                .redirectErrorStream(true)
                .start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = output.readLine();
        if (!"ready".equals(line)) {
            StringBuilder error = new StringBuilder(String.valueOf(line));
            while ((line = output.readLine()) != null) error.append('\n').append(line);
            throw new IllegalStateException("stub service did not start: " + error);
        }
        System.setProperty("origen.stub.root", root.toString());
        System.setProperty("origen.stub.pid", String.valueOf(process.pid()));
        return root;
    }

    /** Takes the service down, as an unreachable server; start() brings it back on the same folder. */
    public static synchronized void stop() throws Exception {
        ProcessHandle process = ProcessHandle.of(Long.parseLong(System.getProperty("origen.stub.pid"))).orElseThrow();
        process.destroy();
        process.onExit().get();
    }
}
