/*
 * Tests two FFmpeg-based repair programs by running their main methods through Media.runMain
 * against files laid out inside a JUnit temporary directory. The first test checks that the
 * rebuilt MP4's sample tables hold one sample for each four-byte start code in the broken H.264
 * file. The second test checks that the multiplexed output keeps the video of the first input and
 * the audio of the second.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlatec.video.repair.Media;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FFmpegProgramsTest {

    static final Path FFMPEG_STUB = Media.PROJECT.resolve("stubs/ffmpeg.exe");

    @TempDir
    Path dir;

    @Test
    void rawVideoRepairKitIndexesOneSamplePerStartCode() throws Exception {
        Files.createDirectories(dir.resolve("D:/PROJECTS/Kernel-PDF-Lock/bin"));
        Files.createDirectories(dir.resolve("D:/DebugTest/Destination/video"));
        // ffmpeg.exe is a symbolic link to the project's stubs/ffmpeg.exe, placed in the bin
        // folder this test lays out.
        Files.createSymbolicLink(dir.resolve("D:/PROJECTS/Kernel-PDF-Lock/bin/ffmpeg.exe"), FFMPEG_STUB);
        Media.clip(dir.resolve("D:/DebugTest/Sources/Corrupt video/Reference__VID00001.MP4"), 2);
        Path broken = Media.clip(dir.resolve("D:/DebugTest/Sources/Corrupt video/Corrupted____VID00001a.MP4"), 2, "-f", "h264");

        Media.Result run = Media.runMain(RawVideoRepairKit.class, dir);

        byte[] raw = Files.readAllBytes(broken);
        // Only the four-byte start code 00 00 00 01 is counted, so a three-byte 00 00 01 adds
        // nothing; the loop stops three bytes before the end so that raw[i + 3] stays in range.
        int startCodes = 0;
        for (int i = 0; i + 3 < raw.length; i++) {
            if (raw[i] == 0 && raw[i + 1] == 0 && raw[i + 2] == 0 && raw[i + 3] == 1) startCodes++;
        }
        byte[] fixed = Files.readAllBytes(dir.resolve("D:/DebugTest/Destination/video/Raw_Fixed.mp4"));
        // ISO-8859-1 maps each byte to exactly one char, so indexOf on this string gives byte
        // offsets into fixed.
        String boxes = new String(fixed, StandardCharsets.ISO_8859_1);
        assertTrue(run.output().contains("Located " + startCodes + " recoverable media frames."), run.output());
        // The four-byte stsz type is followed by four bytes of version and flags and four of
        // default sample size, so offset 12 is the sample count.
        assertEquals(startCodes, ByteBuffer.wrap(fixed, boxes.indexOf("stsz") + 12, 4).getInt());
        // Version and flags, then one run of startCodes samples, and one sample in every chunk.
        ByteBuffer stts = ByteBuffer.wrap(fixed, boxes.indexOf("stts") + 4, 12);
        assertEquals(List.of(0, 1, startCodes), List.of(stts.getInt(), stts.getInt(), stts.getInt()));
        ByteBuffer stsc = ByteBuffer.wrap(fixed, boxes.indexOf("stsc") + 4, 20);
        assertEquals(List.of(0, 1, 1, 1, 1), List.of(stsc.getInt(), stsc.getInt(), stsc.getInt(), stsc.getInt(), stsc.getInt()));
        assertTrue(Media.plays(dir.resolve("D:/DebugTest/Destination/video/Raw_Fixed_ffmpeg.mp4")));
    }

    @Test
    void videoRepairTakesVideoFromTheFirstInputAndAudioFromTheSecond() throws Exception {
        Files.createDirectories(dir.resolve("bin"));
        Files.createSymbolicLink(dir.resolve("bin/ffmpeg.exe"), FFMPEG_STUB);
        Files.createSymbolicLink(dir.resolve("bin/ffprobe.exe"), FFMPEG_STUB);
        // Each entry is name:size:rate, so 720.mp4 gets 160x120 video with 44100 Hz audio and
        // 720(1).mp4 gets 320x240 video with 8000 Hz audio; these differences let the probe tell
        // which input each output stream came from.
        for (String input : new String[]{"720.mp4:160x120:44100", "720(1).mp4:320x240:8000"}) {
            String[] name = input.split(":");
            Media.ffmpeg(dir.resolve("D:\\DebugTest\\Sources\\sample video files - Corrupt\\" + name[0]),
                    "-f", "lavfi", "-i", "testsrc=size=" + name[1], "-f", "lavfi", "-i", "sine=sample_rate=" + name[2],
                    "-t", "2", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac");
        }

        Media.Result run = Media.runMain(VideoRepair.class, dir);

        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("FFmpeg multiplexing task completed successfully."), run.output());
        String streams = Media.probe(dir.resolve("D:\\DebugTest\\Sources\\sample video files - Corrupt\\fixed_hfmapped.mp4"),
                "stream=width,sample_rate");
        assertTrue(streams.contains("width=160") && streams.contains("sample_rate=8000"), streams);
    }
}
