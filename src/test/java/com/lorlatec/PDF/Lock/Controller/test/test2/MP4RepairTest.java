/*
 * Checks the MP4 rebuilder on QuickTime recordings made by ffmpeg, then inspects the boxes of the
 * result and has ffmpeg decode and count it. The first test damages a recording by hand, runs main
 * against the fixed sample folder and checks the file main writes there. The second test drives
 * buildMoovAtom directly. It calls it twice: once to learn the moov length and once with the real
 * mdat payload offset. It then splices the reference ftyp, the new moov and the cut file's mdat
 * into one file. Offsets from the reference mdat carry over because the cut file keeps that mdat's
 * bytes.
 */
package com.lorlatec.PDF.Lock.Controller.test.test2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlatec.PDF.Lock.Controller.test.test2.MP4Repair.BlueprintSample;
import com.lorlatec.PDF.Lock.Controller.test.test2.MP4Repair.Box;
import com.lorlatec.video.repair.Media;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MP4RepairTest {

    /** The folder main reads and writes; the test removes what it puts there. */
    static final Path SAMPLES = Path.of("/Users/user/Downloads/copy sample");

    @TempDir
    Path dir;

    /**
     * Walks from the trak box down to its sample table; findPath is given the trak inside a
     * one-item list, so the path starts with trak itself.
     */
    static Box stbl(Box trak) {
        return MP4Repair.findPath(List.of(trak), "trak/mdia/minf/stbl");
    }

    /**
     * One entry per sample, in blueprint order, holding the sample's byte size from the reference
     * index.
     */
    static long[] sizes(List<BlueprintSample> samples) {
        return samples.stream().mapToLong(s -> s.refSize).toArray();
    }

    /**
     * Offsets are made relative to the start of the mdat payload, so they can be moved onto a file
     * whose mdat begins elsewhere by adding that file's payload start.
     */
    static long[] offsets(List<BlueprintSample> samples, Box mdat) {
        return samples.stream().mapToLong(s -> s.refOffset - mdat.dataOffset()).toArray();
    }

    /** A QuickTime recording of 50 frames, whose first holds x264's SEI ahead of the IDR slice. */
    static Path recording(Path output, String... extra) throws Exception {
        // Two seconds of a 25 fps test pattern make 50 video frames; the sine source adds 16-bit
        // PCM audio, and -f mov forces the QuickTime container whatever the output name.
        List<String> args = new ArrayList<>(List.of("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine", "-t", "2", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "pcm_s16le",
                "-f", "mov"));
        // Extra options land after -f mov and before the output file that Media.ffmpeg appends, so
        // they act as output options.
        args.addAll(List.of(extra));
        return Media.ffmpeg(output, args.toArray(new String[0]));
    }

    @Test
    void mainRebuildsARecordingWithoutFtypBehindAWideMdatHeader() throws Exception {
        // Only a folder this test created is removed again in the finally block; an existing
        // folder is kept.
        boolean made = !Files.isDirectory(SAMPLES);
        Path reference = SAMPLES.resolve("Reference__VID00001.MP4");
        Path broken = SAMPLES.resolve("Corrupted____VID00001a.MP4");
        Path repaired = SAMPLES.resolve("c_720_out.MP4");
        try {
            recording(reference);
            // The recording cut off before its moov, without its 20-byte ftyp, and with its wide
            // and mdat boxes written as one mdat with a 16-byte header.
            byte[] data = Files.readAllBytes(reference);
            try (FileChannel ch = FileChannel.open(reference)) {
                List<Box> boxes = MP4Repair.parseBoxes(ch, 0, ch.size());
                Box mdat = MP4Repair.find(boxes, "mdat");
                assertEquals(20, MP4Repair.find(boxes, "ftyp").size);
                // The buffer is mdat.size + 8 bytes: a 16-byte header (size field 1, then a 64-bit
                // size) plus the mdat.size - 8 payload bytes. For a 1000-byte mdat that is 1008
                // bytes, with 1008 as the declared size.
                ByteBuffer damaged = ByteBuffer.allocate((int) (mdat.size + 8)).putInt(1).put("mdat".getBytes())
                        .putLong(mdat.size + 8).put(data, (int) mdat.dataOffset(), (int) mdat.dataSize());
                Files.write(broken, damaged.array());
            }

            // main gets no arguments, so the names written above are the ones it has to find and
            // produce in the folder.
            MP4Repair.main(new String[0]);

            try (FileChannel ch = FileChannel.open(repaired)) {
                List<Box> boxes = MP4Repair.parseBoxes(ch, 0, ch.size());
                // The rebuilt file must have exactly these three top-level boxes in this order,
                // and must begin with the reference's 20 ftyp bytes.
                assertEquals(List.of("ftyp", "moov", "mdat"), boxes.stream().map(b -> b.type).toList());
                assertTrue(Arrays.equals(Arrays.copyOf(data, 20), MP4Repair.readBytes(ch, 0, 20)));
                // The mdat must run to the very end of the file, with nothing trailing after it.
                assertEquals(ch.size(), boxes.get(2).offset + boxes.get(2).size);
            }
            assertTrue(Media.plays(repaired));
            String streams = Media.probe(repaired, "stream=codec_type,nb_read_frames", "-count_frames");
            assertTrue(streams.contains("nb_read_frames=50") && streams.contains("codec_type=audio"), streams);
        } finally {
            for (Path file : List.of(reference, broken, repaired)) Files.deleteIfExists(file);
            if (made) {
                for (Path folder = SAMPLES; !folder.equals(Path.of("/")); folder = folder.getParent()) {
                    Files.deleteIfExists(folder);
                }
            }
        }
    }

    @Test
    void rebuildsEachTrackWithOneSamplePerChunkAndNoSamplesForAThirdTrack() throws Exception {
        // The -timecode option makes ffmpeg add a third, timecode track beside video and audio.
        Path reference = recording(dir.resolve("reference.mov"), "-timecode", "01:00:00:00");
        Path broken = Media.cutMoov(reference, dir.resolve("broken.mov"));
        Path repaired = dir.resolve("repaired.mov");

        try (FileChannel refCh = FileChannel.open(reference); FileChannel brokenCh = FileChannel.open(broken)) {
            List<Box> refBoxes = MP4Repair.parseBoxes(refCh, 0, refCh.size());
            Box refMoov = MP4Repair.find(refBoxes, "moov");
            Box refMdat = MP4Repair.find(refBoxes, "mdat");
            Box ftyp = MP4Repair.find(refBoxes, "ftyp");
            Box brokenMdat = MP4Repair.find(MP4Repair.parseBoxes(brokenCh, 0, brokenCh.size()), "mdat");
            List<Box> traks = MP4Repair.findAllTraks(refMoov.children);
            List<BlueprintSample> video = MP4Repair.getTrackBlueprint(refCh, stbl(traks.get(0)), 1);
            List<BlueprintSample> audio = MP4Repair.getTrackBlueprint(refCh, stbl(traks.get(1)), 2);
            // Three traks are expected, and the video blueprint must hold one sample per frame: 2
            // s at 25 fps.
            assertEquals(3, traks.size());
            assertEquals(50, video.size());

            // The mdat payload starts after the ftyp, the moov and an 8-byte mdat header. The
            // first build with start 0 only measures the moov length, so that length must not
            // change with start.
            long start = ftyp.size + MP4Repair.buildMoovAtom(refCh, refMoov, traks, 0, sizes(video), sizes(audio),
                    offsets(video, refMdat), offsets(audio, refMdat)).length + 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MP4Repair.readBytes(refCh, ftyp.offset, ftyp.size));
            out.write(MP4Repair.buildMoovAtom(refCh, refMoov, traks, start, sizes(video), sizes(audio),
                    offsets(video, refMdat), offsets(audio, refMdat)));
            // The whole mdat box of the cut file is copied, header included, so its payload lands
            // exactly at start.
            out.write(MP4Repair.readBytes(brokenCh, brokenMdat.offset, brokenMdat.size));
            Files.write(repaired, out.toByteArray());
        }

        try (FileChannel ch = FileChannel.open(repaired)) {
            Box moov = MP4Repair.find(MP4Repair.parseBoxes(ch, 0, ch.size()), "moov");
            List<Long> counts = new ArrayList<>();
            for (Box trak : MP4Repair.findAllTraks(moov.children)) {
                Box stbl = stbl(trak);
                Box stscBox = MP4Repair.find(stbl.children, "stsc");
                List<MP4Repair.StscEntry> stsc = MP4Repair.parseStsc(MP4Repair.readBytes(ch, stscBox.offset, stscBox.size));
                // Every rebuilt track must have one stsc entry from chunk 1 with one sample per
                // chunk. Then chunk count equals sample count, which the stco check below relies
                // on.
                assertEquals(1, stsc.size());
                assertEquals(1, stsc.get(0).firstChunk);
                assertEquals(1, stsc.get(0).samplesPerChunk);
                Box stsz = MP4Repair.find(stbl.children, "stsz");
                Box stco = MP4Repair.find(stbl.children, "stco");
                counts.add(MP4Repair.parseStsz(MP4Repair.readBytes(ch, stsz.offset, stsz.size)).sampleCount);
                assertEquals(counts.get(counts.size() - 1),
                        MP4Repair.parseChunkOffsets(MP4Repair.readBytes(ch, stco.offset, stco.size), false).length);
            }
            // 50 video frames, 88200 audio samples (2 s of 44100 Hz PCM), and no samples for the
            // timecode track.
            assertEquals(List.of(50L, 88200L, 0L), counts);
        }
        assertTrue(Media.plays(repaired));
        String streams = Media.probe(repaired, "stream=codec_type");
        assertTrue(streams.contains("codec_type=video") && streams.contains("codec_type=audio"), streams);
    }
}
