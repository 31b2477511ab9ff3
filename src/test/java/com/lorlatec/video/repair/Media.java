package com.lorlatec.video.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Makes the tests' clips with Debian's ffmpeg, reads them with ffprobe and runs programs. */
public final class Media {

    public static final Path PROJECT = Path.of("").toAbsolutePath();

    private Media() {
    }

    /** Runs ffmpeg with the arguments and writes the output file, read as a file whatever its name. */
    public static Path ffmpeg(Path output, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        command.add("file:" + output);
        Files.createDirectories(output.toAbsolutePath().getParent());
        assertEquals(0, run(command, PROJECT).exit, "ffmpeg " + command);
        return output;
    }

    /** A short H.264 clip of the lavfi test pattern. */
    public static Path clip(Path output, int seconds, String... extra) throws Exception {
        List<String> args = new ArrayList<>(List.of("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast"));
        args.addAll(List.of(extra));
        return ffmpeg(output, args.toArray(new String[0]));
    }

    /** ffprobe's key=value lines for the entries, e.g. "stream=width,height". */
    public static String probe(Path file, String entries, String... extra) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffprobe", "-v", "error"));
        command.addAll(List.of(extra));
        command.addAll(List.of("-show_entries", entries, "-of", "default=nw=1", "file:" + file));
        return run(command, PROJECT).output;
    }

    /** Whether ffmpeg decodes the whole file without an error. */
    public static boolean plays(Path file) throws Exception {
        Result decode = run(List.of("/usr/bin/ffmpeg", "-v", "error", "-i", "file:" + file, "-f", "null", "-"), PROJECT);
        return decode.exit == 0 && decode.output.isBlank();
    }

    /** Copies the file up to its moov box, as a recording cut off before its index was written. */
    public static Path cutMoov(Path full, Path output) throws IOException {
        byte[] data = Files.readAllBytes(full);
        int at = new String(data, StandardCharsets.ISO_8859_1).lastIndexOf("moov") - 4;
        Files.write(output, java.util.Arrays.copyOf(data, at));
        return output;
    }

    /**
     * Starts the class's main in a new JVM working in the folder and returns what it printed. The
     * folder comes first on PATH, as a Windows shell finds programs in its working folder.
     */
    public static Result runMain(Class<?> main, Path folder, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("PATH", ".:" + System.getenv("PATH"));
        return run(builder, folder);
    }

    public static Result run(List<String> command, Path folder) throws Exception {
        return run(new ProcessBuilder(command), folder);
    }

    static Result run(ProcessBuilder builder, Path folder) throws Exception {
        Process process = builder.directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    public record Result(int exit, String output) {
    }
}
