/*
 * Tests untrunc-based repair: one test calls the repair and rename steps directly with a reference
 * clip, and two tests run main programs through Media.runMain inside a JUnit temporary directory.
 * Broken inputs are made by Media.cutMoov from a longer clip, and each result is checked to play.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlatec.video.repair.Media;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UntruncProgramsTest {

    static final Path STUB = Media.PROJECT.resolve("stubs/untrunc");

    @TempDir
    Path dir;

    @Test
    void repairsWithAReferenceThenRenamesTheOutput() throws Exception {
        Path reference = Media.clip(dir.resolve("720(1).MP4"), 3);
        Path broken = Media.cutMoov(Media.clip(dir.resolve("whole.MP4"), 5), dir.resolve("720.MP4"));

        untrunc.repairVideo("./bin/untrunc.exe", reference.toString(), broken.toString(), dir.toString());
        // renameFile with 0 returns 720_fixed.mp4 beside the input, while with 1 it returns the
        // original path unchanged, as the last assertion checks.
        Path renamed = new untrunc().renameFile(0, broken);

        assertEquals(dir.resolve("720_fixed.mp4"), renamed);
        assertTrue(Media.plays(renamed));
        assertEquals(broken, new untrunc().renameFile(1, broken));
    }

    @Test
    void repairMissingMoovRunsUntruncOnItsFixedPaths() throws Exception {
        Files.createDirectories(dir.resolve("bin"));
        Files.createSymbolicLink(dir.resolve("bin/untrunc.exe"), STUB);
        // The reference keeps an .avi name but is written as MP4 through -f mp4. The expected
        // output name appends _fixed.avi to the whole file name, giving 720.avi_fixed.avi.
        Media.clip(dir.resolve("D:\\DebugTest\\Sources\\sample video files\\720.avi"), 3, "-f", "mp4");
        Media.cutMoov(Media.clip(dir.resolve("whole.mp4"), 4),
                dir.resolve("D:\\DebugTest\\Sources\\sample video files - Corrupt\\720.avi"));

        Media.Result run = Media.runMain(repairMissingMoov.class, dir);

        assertTrue(run.output().contains("Untrunc successfully fixed the video!"), run.output());
        assertTrue(Media.plays(dir.resolve("D:\\DebugTest\\Sources\\sample video files - Corrupt\\720.avi_fixed.avi")));
    }

    @Test
    void untruncWithoutReferenceUsesTheStreamsOwnParameterSets() throws Exception {
        Files.createSymbolicLink(dir.resolve("D:\\DebugTest\\Sources\\bin\\untrunc.exe"), STUB);
        Path broken = dir.resolve("D:\\DebugTest\\Sources\\Corrupt video\\Corrupted____VID00001a.MP4");
        // repeat-headers=1 makes x264 write its SPS and PPS ahead of every keyframe, so the
        // parameter sets remain in the stream after the moov is cut.
        Media.cutMoov(Media.clip(dir.resolve("whole.mp4"), 4, "-x264-params", "repeat-headers=1"), broken);

        Media.Result run = Media.runMain(UntruncNoReferenceRepair.class, dir);

        assertTrue(run.output().contains("SUCCESS: File repaired successfully"), run.output());
        // The fixed file is expected in the temporary directory itself, not beside the input, and
        // is named after the broken file plus _fixed_WR.mp4.
        Path fixed = dir.resolve(broken.getFileName() + "_fixed_WR.mp4");
        assertTrue(Media.plays(fixed));
        assertTrue(Media.probe(fixed, "stream=nb_read_frames", "-count_frames").contains("nb_read_frames=100"));
    }
}
