package com.lorlatec.PDF.Lock.Controller.test.test2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlatec.PDF.Lock.Controller.test.test2.MP4Repair.BlueprintSample;
import com.lorlatec.PDF.Lock.Controller.test.test2.MP4Repair.Box;
import com.lorlatec.video.repair.Media;

import java.io.ByteArrayOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MP4RepairTest {

    @TempDir
    Path dir;

    static Box stbl(Box trak) {
        return MP4Repair.findPath(List.of(trak), "trak/mdia/minf/stbl");
    }

    static long[] sizes(List<BlueprintSample> samples) {
        return samples.stream().mapToLong(s -> s.refSize).toArray();
    }

    static long[] offsets(List<BlueprintSample> samples, Box mdat) {
        return samples.stream().mapToLong(s -> s.refOffset - mdat.dataOffset()).toArray();
    }

    @Test
    void rebuildsTheIndexWithOneSamplePerChunk() throws Exception {
        Path reference = Media.ffmpeg(dir.resolve("reference.mov"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine", "-t", "2", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-bsf:v",
                "filter_units=remove_types=6", "-c:a", "pcm_s16le");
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
            assertEquals(50, video.size());

            long start = ftyp.size + MP4Repair.buildMoovAtom(refCh, refMoov, traks, 0, sizes(video), sizes(audio),
                    offsets(video, refMdat), offsets(audio, refMdat)).length + 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MP4Repair.readBytes(refCh, ftyp.offset, ftyp.size));
            out.write(MP4Repair.buildMoovAtom(refCh, refMoov, traks, start, sizes(video), sizes(audio),
                    offsets(video, refMdat), offsets(audio, refMdat)));
            out.write(MP4Repair.readBytes(brokenCh, brokenMdat.offset, brokenMdat.size));
            Files.write(repaired, out.toByteArray());
        }

        try (FileChannel ch = FileChannel.open(repaired)) {
            Box moov = MP4Repair.find(MP4Repair.parseBoxes(ch, 0, ch.size()), "moov");
            for (Box trak : MP4Repair.findAllTraks(moov.children)) {
                Box stbl = stbl(trak);
                Box stscBox = MP4Repair.find(stbl.children, "stsc");
                List<MP4Repair.StscEntry> stsc = MP4Repair.parseStsc(MP4Repair.readBytes(ch, stscBox.offset, stscBox.size));
                assertEquals(1, stsc.size());
                assertEquals(1, stsc.get(0).firstChunk);
                assertEquals(1, stsc.get(0).samplesPerChunk);
                Box stsz = MP4Repair.find(stbl.children, "stsz");
                Box stco = MP4Repair.find(stbl.children, "stco");
                assertEquals(MP4Repair.parseStsz(MP4Repair.readBytes(ch, stsz.offset, stsz.size)).sampleCount,
                        MP4Repair.parseChunkOffsets(MP4Repair.readBytes(ch, stco.offset, stco.size), false).length);
            }
        }
        assertTrue(Media.plays(repaired));
        String streams = Media.probe(repaired, "stream=codec_type");
        assertTrue(streams.contains("codec_type=video") && streams.contains("codec_type=audio"), streams);
    }
}
