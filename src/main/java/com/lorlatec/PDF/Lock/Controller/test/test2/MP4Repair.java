/*
 * Builds a playable MP4 from a damaged file whose mdat payload is intact but whose index is
 * missing or unusable, borrowing the index layout from a similar reference file. Both files are
 * parsed into box trees. The reference track tables are expanded into per-sample positions, which
 * are merged and sorted by file offset to give an interleaving order. The damaged mdat is then
 * walked in that order to measure each sample. The measured sizes and offsets replace stsz,
 * stco/co64, stts, ctts and stss in a copy of the reference moov, with stsc set to one sample per
 * chunk, which is written between the damaged file's ftyp and its unchanged mdat payload.
 */
package com.lorlatec.PDF.Lock.Controller.test.test2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MP4Repair {

    /**
     * One parsed box. offset is its absolute file position, size includes the header, and
     * headerSize is 8, or 16 when a 64-bit size follows the type. children is filled only for
     * types in CONTAINERS and stays empty for every other type.
     */
    static class Box {
        String type;
        long offset;
        long size;
        long headerSize;
        List<Box> children = new ArrayList<>();

        /**
         * Payload bounds: a box at offset 100 with size 40 and an 8-byte header has payload from
         * 108 to 140, which is 32 bytes.
         */
        long dataOffset() { return offset + headerSize; }
        long dataSize() { return size - headerSize; }
    }

    /**
     * One sample's place in the reference file. track is the number main assigns, 1 or 2.
     * compareTo orders by refOffset only, so sorting a mixed list gives the order in which the two
     * tracks' bytes sit in the reference mdat.
     */
    static class BlueprintSample implements Comparable<BlueprintSample> {
        int track;          
        long refOffset;     
        long refSize;       
        long originalSampleIdx; 

        @Override
        public int compareTo(BlueprintSample o) {
            return Long.compare(this.refOffset, o.refOffset);
        }
    }

    /**
     * Box types whose payload parseBoxes reads as a further list of boxes; every other type is
     * kept as opaque bytes.
     */
    static final Set<String> CONTAINERS = new HashSet<>(Arrays.asList(
        "moov","trak","mdia","minf","stbl","edts","udta","meta","mvex","dinf"
    ));

    /**
     * Walks sibling boxes from start up to end, one header at a time, and advances by each box's
     * declared size. Containers are parsed recursively within their own bounds.
     */
    static List<Box> parseBoxes(FileChannel ch, long start, long end) throws IOException {
        List<Box> out = new ArrayList<>();
        for (long pos = start; pos < end;) {
            ByteBuffer h = ByteBuffer.allocate(8);
            // Fewer than 8 readable bytes means no full header is left, so the walk ends there.
            if (readFully(ch, h, pos) < 8) break;
            h.flip();
            long size = Integer.toUnsignedLong(h.getInt());
            byte[] t = new byte[4]; h.get(t);
            String type = new String(t, StandardCharsets.US_ASCII);
            long headerSize = 8;
            // A size field of 1 means a 64-bit size follows the type, which makes the header 16
            // bytes long.
            if (size == 1) {
                ByteBuffer ext = ByteBuffer.allocate(8);
                readFully(ch, ext, pos + 8);
                ext.flip();
                size = ext.getLong();
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            Box b = new Box();
            b.type = type; b.offset = pos; b.size = size; b.headerSize = headerSize;
            if (CONTAINERS.contains(type))
                b.children = parseBoxes(ch, pos + headerSize, pos + size);
            out.add(b);
            pos += size;
        }
        return out;
    }

    /**
     * Reads at absolute positions without moving the channel's own position, looping because one
     * read may return fewer bytes than requested. It returns the count read, which is less than
     * the buffer size only at end of file, so callers compare it against what they need.
     */
    static int readFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
        int total = 0;
        while (buf.hasRemaining()) {
            int n = ch.read(buf, pos + total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /**
     * Returns the first child of that type in list order, or null.
     */
    static Box find(List<Box> b, String t) {
        for (Box x : b) if (x.type.equals(t)) return x;
        return null;
    }

    /**
     * Matches each slash-separated segment against the current level, starting with the list
     * passed in. Callers therefore wrap a trak in a one-element list and begin the path with
     * "trak". It returns null as soon as a segment is missing.
     */
    static Box findPath(List<Box> b, String path) {
        List<Box> cur = b;
        Box r = null;
        for (String p : path.split("/")) {
            r = find(cur, p);
            if (r == null) return null;
            cur = r.children;
        }
        return r;
    }

    /**
     * The whole array is returned even if the file ends early, in which case the unread tail stays
     * zero. len must fit in an int.
     */
    static byte[] readBytes(FileChannel ch, long off, long len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate((int) len);
        readFully(ch, buf, off);
        return buf.array();
    }

    /**
     * Big-endian unsigned 32-bit read: bytes 00 00 01 00 give 256. Only the top byte needs the
     * long cast, because the other shifts stay below the int sign bit.
     */
    static long u32(byte[] b, int o) {
        return ((long)(b[o] & 0xFF) << 24) | ((b[o+1] & 0xFF) << 16)
             | ((b[o+2] & 0xFF) << 8)  | (b[o+3] & 0xFF);
    }

    // ---------- Table parsers ----------
    static long[] parseChunkOffsets(byte[] box, boolean is64) {
        // Full-box layout: 8 header bytes plus 4 version/flags bytes put the entry count at offset
        // 12. This assumes the table box has an 8-byte header.
        int p = 12;
        long count = u32(box, p); p += 4;
        long[] out = new long[(int) count];
        for (int i = 0; i < count; i++) {
            // co64 entries are eight big-endian bytes; stco entries are four.
            out[i] = is64
                ? (((long)(box[p] & 0xFF)) << 56) | (((long)(box[p+1]&0xFF)) << 48)
                  | (((long)(box[p+2]&0xFF)) << 40) | (((long)(box[p+3]&0xFF)) << 32)
                  | ((long)(box[p+4] & 0xFF) << 24) | ((box[p+5] & 0xFF) << 16)
                  | ((box[p+6] & 0xFF) << 8) | (box[p+7] & 0xFF)
                : u32(box, p);
            p += is64 ? 8 : 4;
        }
        return out;
    }

    /**
     * One stsc run: from chunk number firstChunk (1-based) onward, each chunk holds
     * samplesPerChunk samples until the next entry's firstChunk.
     */
    static class StscEntry {
        long firstChunk, samplesPerChunk;
    }

    static List<StscEntry> parseStsc(byte[] box) {
        List<StscEntry> list = new ArrayList<>();
        // Each stsc entry is 12 bytes: first chunk, samples per chunk, sample description index.
        int p = 12;
        long count = u32(box, p); p += 4;
        for (int i = 0; i < count; i++) {
            StscEntry e = new StscEntry();
            e.firstChunk = u32(box, p); p += 4;
            e.samplesPerChunk = u32(box, p); p += 4;
            p += 4; // Skip description index
            list.add(e);
        }
        return list;
    }

    /**
     * When sampleSize is nonzero, every sample has that size and entries stays null.
     */
    static class Stsz {
        long sampleSize;
        long sampleCount;
        long[] entries;
    }

    static Stsz parseStsz(byte[] box) {
        Stsz s = new Stsz();
        int p = 12;
        s.sampleSize = u32(box, p); p += 4;
        s.sampleCount = u32(box, p); p += 4;
        // Per-sample sizes are stored only when the shared size field is 0.
        if (s.sampleSize == 0) {
            s.entries = new long[(int) s.sampleCount];
            for (int i = 0; i < s.sampleCount; i++) {
                s.entries[i] = u32(box, p);
                p += 4;
            }
        }
        return s;
    }

    // ---------- Table builders ----------
    static void w32(byte[] b, int o, long v) {
        b[o]   = (byte)((v >>> 24) & 0xFF);
        b[o+1] = (byte)((v >>> 16) & 0xFF);
        b[o+2] = (byte)((v >>> 8)  & 0xFF);
        b[o+3] = (byte)( v         & 0xFF);
    }

    /**
     * Output layout: 8-byte header, version/flags, sample_size, count, then 4 bytes per entry. For
     * example, 3 entries give 20 + 12 = 32 bytes. The declared count always equals entries.length.
     */
    static byte[] buildStsz(byte[] origBox, long[] entries) {
        long size = 20 + (entries.length * 4L);
        byte[] out = new byte[(int) size];
        w32(out, 0, size);
        // Bytes 4 to 11 of the original are its type and version/flags, so only the size and the
        // tables change.
        System.arraycopy(origBox, 4, out, 4, 8); // Copy box type and version/flags
        w32(out, 12, 0); // Force sample_size = 0 to enable variable frame mode
        w32(out, 16, entries.length); // Overwrite total sample counts
        
        int p = 20;
        for (long entry : entries) {
            w32(out, p, entry);
            p += 4;
        }
        return out;
    }

    /**
     * Writes one entry per relative offset, each made absolute by adding absoluteMdatStart. With a
     * start of 1000, the relative offsets 0 and 512 become 1000 and 1512. The width of each entry
     * (4 or 8 bytes) follows is64, just as in the original box.
     */
    static byte[] buildChunkOffsets(byte[] origBox, long[] relativeOffsets, long absoluteMdatStart, boolean is64) {
        long entrySize = is64 ? 8 : 4;
        long size = 16 + (relativeOffsets.length * entrySize);
        byte[] out = new byte[(int) size];
        w32(out, 0, size);
        System.arraycopy(origBox, 4, out, 4, 8);
        w32(out, 12, relativeOffsets.length); // Entry count
        
        int p = 16;
        for (long relOff : relativeOffsets) {
            long targetAbsolutePos = absoluteMdatStart + relOff;
            if (is64) {
                out[p]   = (byte)((targetAbsolutePos >>> 56) & 0xFF);
                out[p+1] = (byte)((targetAbsolutePos >>> 48) & 0xFF);
                out[p+2] = (byte)((targetAbsolutePos >>> 40) & 0xFF);
                out[p+3] = (byte)((targetAbsolutePos >>> 32) & 0xFF);
                out[p+4] = (byte)((targetAbsolutePos >>> 24) & 0xFF);
                out[p+5] = (byte)((targetAbsolutePos >>> 16) & 0xFF);
                out[p+6] = (byte)((targetAbsolutePos >>> 8) & 0xFF);
                out[p+7] = (byte)( targetAbsolutePos        & 0xFF);
                p += 8;
            } else {
                // stco is used only while the absolute positions fit its 32 bits.
                w32(out, p, targetAbsolutePos);
                p += 4;
            }
        }
        return out;
    }

    /**
     * One entry: from chunk 1 on, every chunk holds one sample of sample description 1, matching
     * the one chunk offset per sample that buildChunkOffsets writes. 16 bytes of header and count,
     * then 12 bytes for the entry.
     */
    static byte[] buildStsc(byte[] origBox) {
        byte[] out = new byte[28];
        w32(out, 0, out.length);
        System.arraycopy(origBox, 4, out, 4, 8);
        w32(out, 12, 1); // Entry count
        w32(out, 16, 1); // First chunk
        w32(out, 20, 1); // Samples per chunk
        w32(out, 24, 1); // Sample description index
        return out;
    }

    /**
     * A (count, value) run, used for stts (sample count and delta) and for ctts (sample count and
     * composition offset).
     */
    static class RunEntry {
        long count;
        long value;
    }

    static List<RunEntry> parseRuns(byte[] box) {
        List<RunEntry> list = new ArrayList<>();
        int p = 12;
        long count = u32(box, p); p += 4;
        for (int i = 0; i < count; i++) {
            RunEntry e = new RunEntry();
            e.count = u32(box, p); p += 4;
            e.value = u32(box, p); p += 4;
            list.add(e);
        }
        return list;
    }

    /**
     * Keeps runs in order until newTotal samples are covered, trimming the last run kept. For
     * example, runs (10,512) and (5,1024) with a newTotal of 12 become (10,512) and (2,1024). If
     * newTotal is larger than all counts together, every run is kept unchanged.
     */
    static byte[] buildRuns(byte[] origBox, List<RunEntry> runs, long newTotal) {
        List<RunEntry> kept = new ArrayList<>();
        long remaining = newTotal;
        for (RunEntry e : runs) {
            if (remaining <= 0) break;
            long take = Math.min(remaining, e.count);
            RunEntry copy = new RunEntry();
            copy.count = take;
            copy.value = e.value;
            kept.add(copy);
            remaining -= take;
        }
        
        // 16 bytes of header and count, then 8 bytes per run.
        long size = 16 + kept.size() * 8L;
        byte[] out = new byte[(int) size];
        w32(out, 0, size);
        System.arraycopy(origBox, 4, out, 4, 8);
        w32(out, 12, kept.size());
        int p = 16;
        for (RunEntry e : kept) {
            w32(out, p, e.count); p += 4;
            w32(out, p, e.value); p += 4;
        }
        return out;
    }

    /**
     * stss holds the 1-based numbers of sync samples.
     */
    static long[] parseStss(byte[] box) {
        int p = 12;
        long count = u32(box, p); p += 4;
        long[] out = new long[(int) count];
        for (int i = 0; i < count; i++) {
            out[i] = u32(box, p); p += 4;
        }
        return out;
    }

    /**
     * Drops sync-sample numbers beyond newTotal. Because the numbers are 1-based, newTotal itself
     * is still valid: {1, 31, 61} with a newTotal of 40 gives {1, 31}.
     */
    static byte[] buildStss(byte[] origBox, long[] all, long newTotal) {
        List<Long> kept = new ArrayList<>();
        for (long v : all) if (v <= newTotal) kept.add(v);
        
        long size = 16 + kept.size() * 4L;
        byte[] out = new byte[(int) size];
        w32(out, 0, size);
        System.arraycopy(origBox, 4, out, 4, 8);
        w32(out, 12, kept.size());
        int p = 16;
        for (long v : kept) {
            w32(out, p, v); p += 4;
        }
        return out;
    }

    // ---------- Container rebuilder ----------
    static byte[] rebuildContainer(FileChannel ch, Box box, Map<String, byte[]> replacements) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Box child : box.children) {
            if (replacements.containsKey(child.type)) {
                data.write(replacements.get(child.type));
            } else {
                data.write(readBytes(ch, child.offset, child.size));
            }
        }
        byte[] body = data.toByteArray();
        byte[] out = new byte[8 + body.length];
        w32(out, 0, out.length);
        System.arraycopy(box.type.getBytes(), 0, out, 4, 4);
        System.arraycopy(body, 0, out, 8, body.length);
        return out;
    }

    // ---------- Multi-track scanner engine ----------
    static List<Box> findAllTraks(List<Box> moovChildren) {
        List<Box> out = new ArrayList<>();
        for (Box b : moovChildren) if (b.type.equals("trak")) out.add(b);
        return out;
    }

    /**
     * Turns one track's stsz, stsc and stco/co64 tables into per-sample positions. Samples within
     * a chunk are laid out back to back, starting at the chunk's offset. It returns an empty list
     * when any needed table is absent, and co64 is used whenever it is present.
     */
    static List<BlueprintSample> getTrackBlueprint(FileChannel ch, Box stbl, int trackId) throws IOException {
        List<BlueprintSample> list = new ArrayList<>();
        Box stszBox = find(stbl.children, "stsz");
        Box stcoBox = find(stbl.children, "stco");
        Box co64Box = find(stbl.children, "co64");
        Box stscBox = find(stbl.children, "stsc");
        
        if (stszBox == null || stscBox == null || (stcoBox == null && co64Box == null)) return list;

        Stsz stsz = parseStsz(readBytes(ch, stszBox.offset, stszBox.size));
        boolean is64 = co64Box != null;
        Box coBox = is64 ? co64Box : stcoBox;
        long[] chunkOffsets = parseChunkOffsets(readBytes(ch, coBox.offset, coBox.size), is64);
        List<StscEntry> stsc = parseStsc(readBytes(ch, stscBox.offset, stscBox.size));

        int sampleIdx = 0;
        int stscIdx = 0;
        for (int chunkIdx = 1; chunkIdx <= chunkOffsets.length; chunkIdx++) {
            // Moves to the next stsc entry once its firstChunk is reached. With entries (1,4) and
            // (3,2), chunks 1 and 2 each get 4 samples, and chunk 3 onward gets 2.
            while (stscIdx + 1 < stsc.size() && stsc.get(stscIdx + 1).firstChunk <= chunkIdx) {
                stscIdx++;
            }
            long samplesInChunk = stsc.get(stscIdx).samplesPerChunk;
            long currentOffset = chunkOffsets[chunkIdx - 1];

            // Stops at stsz's sample count, so chunks declared beyond the last sample produce
            // nothing.
            for (int s = 0; s < samplesInChunk && sampleIdx < stsz.sampleCount; s++, sampleIdx++) {
                BlueprintSample sample = new BlueprintSample();
                sample.track = trackId;
                sample.refOffset = currentOffset;
                // Uses the shared size when set, and the per-sample entry otherwise.
                long sSize = stsz.sampleSize != 0 ? stsz.sampleSize : stsz.entries[sampleIdx];
                sample.refSize = sSize;
                sample.originalSampleIdx = sampleIdx;
                list.add(sample);
                currentOffset += sSize;
            }
        }
        return list;
    }

    // ---------- Master Reconstructor Controller ----------
    static byte[] buildMoovAtom(FileChannel refCh, Box refMoov, List<Box> traks, long absoluteMdatStart, 
                               long[] t1Sizes, long[] t2Sizes, long[] t1RelOffsets, long[] t2RelOffsets) throws IOException {
        // Rebuilds every trak that has an stbl from the measured arrays and copies the others as
        // they are. trackIndex counts only traks with an stbl: the first gets the t1 arrays, the
        // second the t2 arrays, and any later one, whose samples were not measured, none.
        List<byte[]> rebuiltTraks = new ArrayList<>();
        int trackIndex = 1;

        for (Box trak : traks) {
            Box stbl = findPath(Collections.singletonList(trak), "trak/mdia/minf/stbl");
            if (stbl == null) {
                rebuiltTraks.add(readBytes(refCh, trak.offset, trak.size));
                continue;
            }

            // The number of samples for the stts, ctts and stss trimming is the length of these
            // sizes.
            long[] activeSizes = (trackIndex == 1) ? t1Sizes : (trackIndex == 2) ? t2Sizes : new long[0];
            long[] activeOffsets = (trackIndex == 1) ? t1RelOffsets : (trackIndex == 2) ? t2RelOffsets : new long[0];

            Map<String, byte[]> stblReplacements = new HashMap<>();

            // Rebuild variable-table arrays
            Box stszBox = find(stbl.children, "stsz");
            // stsz is rewritten even when the reference used one shared size, because it is always
            // emitted with per-sample entries.
            if (stszBox != null) {
                byte[] raw = readBytes(refCh, stszBox.offset, stszBox.size);
                stblReplacements.put("stsz", buildStsz(raw, activeSizes));
            }

            Box stcoBox = find(stbl.children, "stco");
            Box co64Box = find(stbl.children, "co64");
            boolean is64 = co64Box != null;
            Box coBox = is64 ? co64Box : stcoBox;
            // Each measured sample gets its own chunk-offset entry, and the original table width
            // is kept unless an offset passes 4 GB, when stco becomes co64; stsc is replaced to
            // match, one sample per chunk.
            if (coBox != null) {
                byte[] raw = readBytes(refCh, coBox.offset, coBox.size);
                boolean wide = is64 || (activeOffsets.length > 0
                        && absoluteMdatStart + activeOffsets[activeOffsets.length - 1] > 0xFFFFFFFFL);
                byte[] offsets = buildChunkOffsets(raw, activeOffsets, absoluteMdatStart, wide);
                if (wide) System.arraycopy("co64".getBytes(), 0, offsets, 4, 4);
                stblReplacements.put(is64 ? "co64" : "stco", offsets);
            }
            Box stscBox = find(stbl.children, "stsc");
            if (stscBox != null) {
                stblReplacements.put("stsc", buildStsc(readBytes(refCh, stscBox.offset, stscBox.size)));
            }

            // Truncate trailing duration lists, keyframes, and composition offsets
            Box sttsBox = find(stbl.children, "stts");
            if (sttsBox != null) {
                byte[] raw = readBytes(refCh, sttsBox.offset, sttsBox.size);
                // Timing runs are cut to the measured number of samples so they cover no samples
                // that were not found.
                stblReplacements.put("stts", buildRuns(raw, parseRuns(raw), activeSizes.length));
            }

            Box cttsBox = find(stbl.children, "ctts");
            if (cttsBox != null) {
                byte[] raw = readBytes(refCh, cttsBox.offset, cttsBox.size);
                stblReplacements.put("ctts", buildRuns(raw, parseRuns(raw), activeSizes.length));
            }

            Box stssBox = find(stbl.children, "stss");
            if (stssBox != null) {
                byte[] raw = readBytes(refCh, stssBox.offset, stssBox.size);
                stblReplacements.put("stss", buildStss(raw, parseStss(raw), activeSizes.length));
            }

            // Rebuild hierarchical structure from inside out
            byte[] newStbl = rebuildContainer(refCh, stbl, stblReplacements);
            
            // Each level is looked up again from the trak, since the parsed boxes still describe
            // the reference file.
            Box minf = findPath(Collections.singletonList(trak), "trak/mdia/minf");
            Map<String, byte[]> minfRepl = new HashMap<>(); minfRepl.put("stbl", newStbl);
            byte[] newMinf = rebuildContainer(refCh, minf, minfRepl);
            
            Box mdia = findPath(Collections.singletonList(trak), "trak/mdia");
            Map<String, byte[]> mdiaRepl = new HashMap<>(); mdiaRepl.put("minf", newMinf);
            byte[] newMdia = rebuildContainer(refCh, mdia, mdiaRepl);

            Map<String, byte[]> trakRepl = new HashMap<>(); trakRepl.put("mdia", newMdia);
            byte[] newTrak = rebuildContainer(refCh, trak, trakRepl);
            
            rebuiltTraks.add(newTrak);
            trackIndex++;
        }

        ByteArrayOutputStream moovData = new ByteArrayOutputStream();
        int trakI = 0;
        // moov children keep the reference order, and each trak slot takes the next rebuilt trak.
        // This works because traks was collected from these same children in the same order.
        for (Box child : refMoov.children) {
            if (child.type.equals("trak")) {
                moovData.write(rebuiltTraks.get(trakI++));
            } else {
                moovData.write(readBytes(refCh, child.offset, child.size));
            }
        }
        byte[] moovBody = moovData.toByteArray();
        byte[] newMoov = new byte[8 + moovBody.length];
        w32(newMoov, 0, newMoov.length);
        System.arraycopy("moov".getBytes(), 0, newMoov, 4, 4);
        System.arraycopy(moovBody, 0, newMoov, 8, moovBody.length);
        
        return newMoov;
    }

    // ---------- Main Executor ----------
    public static void main(String[] args) throws Exception {
        // The reference file supplies the moov and its tables; the damaged file supplies ftyp,
        // when present, and the mdat payload.
        Path refPath     = Path.of("/Users/user/Downloads/copy sample/Reference__VID00001.MP4");
        Path brokenPath  = Path.of("/Users/user/Downloads/copy sample/Corrupted____VID00001a.MP4");
        Path outPath     = Path.of("/Users/user/Downloads/copy sample/c_720_out.MP4");

        System.out.println("=== INITIALIZING BLUEPRINT CHRONO SCANNER ===");

        try (FileChannel refCh = FileChannel.open(refPath, StandardOpenOption.READ);
             FileChannel brokenCh = FileChannel.open(brokenPath, StandardOpenOption.READ)) {

            // Both box trees are parsed from offset 0 to the end of each file.
            List<Box> refBoxes = parseBoxes(refCh, 0, refCh.size());
            List<Box> brokenBoxes = parseBoxes(brokenCh, 0, brokenCh.size());

            Box refMoov = find(refBoxes, "moov");
            Box refMdat = find(refBoxes, "mdat");
            Box brokenFtyp = find(brokenBoxes, "ftyp");
            Box brokenMdat = find(brokenBoxes, "mdat");

            // Without the reference moov there are no tables to copy, and without the damaged mdat
            // there is no payload.
            if (refMoov == null || refMdat == null) throw new IllegalStateException("Reference missing moov/mdat.");
            if (brokenMdat == null) throw new IllegalStateException("Broken file missing mdat container block.");

            // Merge the sample layouts of the first two reference tracks, ordered by file offset
            List<Box> traks = findAllTraks(refMoov.children);
            Box stbl1 = findPath(Collections.singletonList(traks.get(0)), "trak/mdia/minf/stbl");
            // Only the first two traks are scanned; their samples are tagged 1 and 2.
            List<BlueprintSample> masterBlueprint = new ArrayList<>(getTrackBlueprint(refCh, stbl1, 1));
            
            if (traks.size() > 1) {
                Box stbl2 = findPath(Collections.singletonList(traks.get(1)), "trak/mdia/minf/stbl");
                masterBlueprint.addAll(getTrackBlueprint(refCh, stbl2, 2));
            }
            // After sorting, the list gives the order in which samples of both tracks are expected
            // to follow each other in the payload.
            Collections.sort(masterBlueprint);

            // Walk the broken mdat following the reference sample order
            List<Long> t1Sizes = new ArrayList<>();
            List<Long> t1RelOffsets = new ArrayList<>();
            List<Long> t2Sizes = new ArrayList<>();
            List<Long> t2RelOffsets = new ArrayList<>();

            // The walk starts at the first payload byte of the damaged mdat and must not pass its
            // end.
            long currentBrokenPos = brokenMdat.dataOffset();
            long brokenEnd = brokenMdat.dataOffset() + brokenMdat.dataSize();
            // A length prefix, the NAL header and the first byte after it.
            ByteBuffer unitStartBuf = ByteBuffer.allocate(6);

            System.out.println("Executing chronological blueprint parsing sequence...");
            for (BlueprintSample bSample : masterBlueprint) {
                // The walk stops once fewer than 8 bytes remain.
                if (currentBrokenPos + 8 > brokenEnd) break;

                // Offsets are kept relative to the payload start, so they can later be shifted to
                // wherever the payload lands in the output.
                long relativeMdatOffset = currentBrokenPos - brokenMdat.dataOffset();

                // For track 1 the sample size is read from the data itself: units of a 4-byte
                // big-endian length plus that many bytes. A prefix of 0x00001000 gives 4096, so
                // the unit is 4100 bytes. A frame takes the units up to its first slice (type 1 or
                // 5), such as parameter sets and SEI, then the further slices of that picture: the
                // same header byte, with a first_mb_in_slice above 0, so the next byte starts with
                // a 0 bit. A zero length, or one that would run past the payload, ends the frame;
                // a frame without a slice ends the walk.
                if (bSample.track == 1) {
                    // VIDEO: read the 4-byte NAL length prefixes
                    long trueSampleSize = 0;
                    int sliceHeader = -1;
                    while (true) {
                        unitStartBuf.clear();
                        long unitPos = currentBrokenPos + trueSampleSize;
                        if (readFully(brokenCh, unitStartBuf, unitPos) < 6) break;
                        unitStartBuf.flip();
                        long naluSize = Integer.toUnsignedLong(unitStartBuf.getInt());
                        int header = unitStartBuf.get() & 0xFF;
                        if (naluSize == 0 || unitPos + 4 + naluSize > brokenEnd) break;
                        if (sliceHeader >= 0 && (header != sliceHeader || (unitStartBuf.get() & 0x80) != 0)) break;
                        if (sliceHeader < 0 && ((header & 0x1F) == 1 || (header & 0x1F) == 5)) sliceHeader = header;
                        trueSampleSize += 4 + naluSize;
                    }

                    if (sliceHeader >= 0) {
                        t1RelOffsets.add(relativeMdatOffset);
                        t1Sizes.add(trueSampleSize);
                        currentBrokenPos += trueSampleSize;
                    } else {
                        break; // Corrupted!
                    }
                } else {
                    // AUDIO: use the sample size declared in the reference file
                    long trueSampleSize = bSample.refSize;
                    if (currentBrokenPos + trueSampleSize <= brokenEnd) {
                        t2RelOffsets.add(relativeMdatOffset);
                        t2Sizes.add(trueSampleSize);
                        currentBrokenPos += trueSampleSize;
                    } else {
                        break; // Corrupted!
                    }
                }
            }

            // The lists are converted to primitive arrays for the table builders; sizes and
            // offsets stay paired by index within each track.
            long[] t1SizesArr = t1Sizes.stream().mapToLong(Long::longValue).toArray();
            long[] t2SizesArr = t2Sizes.stream().mapToLong(Long::longValue).toArray();
            long[] t1OffsetsArr = t1RelOffsets.stream().mapToLong(Long::longValue).toArray();
            long[] t2OffsetsArr = t2RelOffsets.stream().mapToLong(Long::longValue).toArray();

            System.out.println("  -> Balanced Video Frames Indexed: " + t1SizesArr.length);
            System.out.println("  -> Balanced Audio Packets Indexed: " + t2SizesArr.length);

            // ftyp from the broken file, otherwise the reference's own ftyp, if it has one
            Box ftyp = brokenFtyp != null ? brokenFtyp : find(refBoxes, "ftyp");
            long ftypSize = ftyp != null ? ftyp.size : 0;
            // The mdat header takes 16 bytes when its size does not fit the 32-bit field.
            long mdatHeaderSize = 8 + brokenMdat.dataSize() > 0xFFFFFFFFL ? 16 : 8;

            // Two passes to fix the output file positions
            // Pass 1: build once to learn the size of the new moov box
            byte[] dummyMoov = buildMoovAtom(refCh, refMoov, traks, 0, t1SizesArr, t2SizesArr, t1OffsetsArr, t2OffsetsArr);
            // The payload starts after ftyp, moov and the mdat header: an ftyp of 32 bytes, a
            // moov of 5000 bytes and an 8-byte header give 5040.
            long absoluteOutputMdatStart = ftypSize + dummyMoov.length + mdatHeaderSize;

            // Pass 2: build again with chunk offsets pointing into the output mdat
            byte[] finalMoov = buildMoovAtom(refCh, refMoov, traks, absoluteOutputMdatStart, t1SizesArr, t2SizesArr, t1OffsetsArr, t2OffsetsArr);
            // Offsets past 4 GB turn stco into the longer co64, which moves the payload once more.
            if (finalMoov.length != dummyMoov.length) {
                absoluteOutputMdatStart = ftypSize + finalMoov.length + mdatHeaderSize;
                finalMoov = buildMoovAtom(refCh, refMoov, traks, absoluteOutputMdatStart, t1SizesArr, t2SizesArr, t1OffsetsArr, t2OffsetsArr);
            }

            byte[] ftypBytes = readBytes(brokenFtyp != null ? brokenCh : refCh, ftyp != null ? ftyp.offset : 0, ftypSize);

            System.out.println("Piping compiled video output stream...");
            // An existing output file is truncated, not appended to.
            try (OutputStream out = new BufferedOutputStream(
                    Files.newOutputStream(outPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
                
                out.write(ftypBytes);
                out.write(finalMoov);

                // Copy the broken file's mdat payload unchanged behind a new header, whose size
                // counts that header and the payload. The 16-byte form holds size 1, the type and
                // a 64-bit size.
                byte[] mdatHeader = new byte[(int) mdatHeaderSize];
                long mdatSize = mdatHeaderSize + brokenMdat.dataSize();
                if (mdatHeaderSize == 16) {
                    w32(mdatHeader, 0, 1);
                    w32(mdatHeader, 8, mdatSize >>> 32);
                    w32(mdatHeader, 12, mdatSize);
                } else {
                    w32(mdatHeader, 0, mdatSize);
                }
                System.arraycopy("mdat".getBytes(), 0, mdatHeader, 4, 4);
                out.write(mdatHeader);

                // The plain read(buf) below uses the channel's own position, unlike readFully, so
                // the position must be set first.
                brokenCh.position(brokenMdat.dataOffset());
                ByteBuffer buf = ByteBuffer.allocate(1048576); // 1 MiB copy buffer
                long remaining = brokenMdat.dataSize();
                while (remaining > 0) {
                    buf.clear();
                    // Limiting each read to what remains keeps the copy within the mdat payload.
                    buf.limit((int) Math.min(buf.capacity(), remaining));
                    int n = brokenCh.read(buf);
                    if (n < 0) break;
                    buf.flip();
                    // buf is heap-allocated, so array() is available, and only the n bytes just
                    // read are written.
                    out.write(buf.array(), 0, n);
                    remaining -= n;
                }
            }
            System.out.println("Success! Repaired file fully written to: " + outPath.toAbsolutePath());
        }
    }
}
