/*
 * Tests two H.264 rewrappers that turn AVI inputs into MP4. Both inputs are built once, in a
 * static temporary directory, before any test runs. One input is damaged with truncated NAL units;
 * the other has access unit delimiters and repeated headers. Each rewrapped MP4 must keep the
 * input's 320x240 size, 100 frames and 4 s duration.
 */
package com.lorlatec.PDF.Lock.Controller.test.tes1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlatec.video.repair.Media;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SEPARATE_THREAD runs each test in its own thread, so a repairer stuck on the damaged input fails
 * after 60 s instead of hanging the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RewrapTest {

    @TempDir
    static Path dir;
    static Path damaged, delimited;

    /**
     * An AVI whose SPS gives the chroma sample location, damaged by an SPS cut off after its
     * level byte in front of the real one and by a slice cut off after its header byte at the end.
     */
    @BeforeAll
    static void inputs() throws Exception {
        byte[] avi = Files.readAllBytes(avi("chromaloc.avi", "-x264-params", "chromaloc=1"));
        // The search finds the first four-byte start code followed by the SPS header byte 0x67;
        // ISO-8859-1 keeps each char index equal to its byte offset.
        int sps = new String(avi, StandardCharsets.ISO_8859_1).indexOf("\0\0\0\1\u0067");
        // The 14 extra bytes are the 8-byte truncated SPS inserted before the real one and the
        // 6-byte truncated slice appended at the end.
        ByteBuffer bytes = ByteBuffer.allocate(avi.length + 14).put(avi, 0, sps)
                .put(new byte[]{0, 0, 0, 1, 0x67, 0x58, 0, 0x1E}).put(avi, sps, avi.length - sps)
                .put(new byte[]{0, 0, 0, 1, 0x41, 0});
        damaged = Files.write(dir.resolve("damaged.avi"), bytes.array());
        delimited = avi("delimited.avi", "-x264-params", "aud=1:repeat-headers=1:keyint=25");
    }

    static Path avi(String name, String... x264) throws Exception {
        // 100 frames at 25 frames per second give the 4 s duration that assertSameVideo expects.
        String[] args = {"-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-frames:v", "100",
                "-pix_fmt", "yuv420p", "-c:v", "libx264"};
        return Media.ffmpeg(dir.resolve(name), java.util.stream.Stream.concat(
                java.util.Arrays.stream(args), java.util.Arrays.stream(x264)).toArray(String[]::new));
    }

    /** The MP4 has the input's 320x240 in its track header, 100 frames and 4 s. */
    static void assertSameVideo(Path mp4) throws Exception {
        byte[] data = Files.readAllBytes(mp4);
        // In a version 0 tkhd, width and height sit 80 bytes after the box type as 16.16
        // fixed-point values, so shifting right by 16 gives whole pixels.
        ByteBuffer tkhd = ByteBuffer.wrap(data, new String(data, StandardCharsets.ISO_8859_1).indexOf("tkhd") + 80, 8);
        assertEquals(320, tkhd.getInt() >> 16);
        assertEquals(240, tkhd.getInt() >> 16);
        String stream = Media.probe(mp4, "stream=nb_read_frames,duration", "-count_frames");
        assertTrue(stream.contains("nb_read_frames=100") && stream.contains("duration=4.000000"), stream);
    }

    @Test
    void streamingMP4RepairerRewrapsOneAccessUnitASample() throws Exception {
        StreamingMP4Repairer.main(new String[]{damaged.toString(), dir.resolve("streaming.mp4").toString()});
        assertSameVideo(dir.resolve("streaming.mp4"));

        StreamingMP4Repairer.main(new String[]{delimited.toString(), dir.resolve("streaming-delimited.mp4").toString()});
        assertSameVideo(dir.resolve("streaming-delimited.mp4"));
    }

    @Test
    void mp4RepairerRewrapsOneSliceASample() throws Exception {
        MP4Repairer.main(new String[]{damaged.toString(), dir.resolve("repairer.mp4").toString()});
        assertSameVideo(dir.resolve("repairer.mp4"));
    }
}
