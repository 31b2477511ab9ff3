/*
 * Rebuilds a playable MP4 from a damaged file by treating its bytes as a raw H.264 Annex-B stream
 * and wrapping every slice in a new single-track container. repair runs four steps in order.
 * scanNalPositions finds every start code and sizes each NAL; extractVideoParams parses the first
 * plausible SPS for frame size and rate. buildMdat copies slices into a temporary file as
 * length-prefixed samples while recording sizes, keyframes and the first SPS and PPS. writeMp4
 * builds ftyp and moov from that MdatIndex, fills in chunk offsets, then streams ftyp, moov and
 * the temporary mdat to the output, with every box builder returning a complete size-prefixed
 * array that its parent concatenates.
 */
package com.lorlatec.PDF.Lock.Controller.test.tes1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no instance state; every method works only on its arguments, so one instance can repair
 * several files in turn.
 */
public class MP4Repairer {

    /**
     * Default input and output locations, used only when main receives fewer than one or two
     * arguments.
     */
    private static final String TEST_DIR = "D:\\DebugTest\\Sources\\Corrupt video\\";
    private static final String CORRUPT_FILE = TEST_DIR + "Corrupted____VID00001a.MP4";
    private static final String OUTPUT_FILE = TEST_DIR + "repaired_.mp4";
    /**
     * Used when no SPS parses to a plausible size and rate; the 30/1 rate also seeds parseSps when
     * an SPS carries no timing info.
     */
    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;
    private static final int DEFAULT_FPS_NUM = 30;
    private static final int DEFAULT_FPS_DEN = 1;
    /**
     * An SPS NAL longer than this is neither parsed nor kept; MAX_PPS_BYTES plays the same role
     * for PPS in buildMdat.
     */
    private static final int MAX_SPS_BYTES = 512;
    private static final int MAX_PPS_BYTES = 256;

    // 16 MB cap on a single NAL read
    private static final int MAX_NAL_READ = 16 * 1024 * 1024;

    // slices smaller than this are dropped
    private static final int MIN_SLICE_BYTES = 16;

    /**
     * Used in the avcC box only when no SPS NAL was kept; its bytes 1 to 3 fill the profile and
     * level fields there, as for a recovered SPS.
     */
    private static final byte[] FALLBACK_SPS = {
            0x67, 0x64, 0x00, 0x28, (byte) 0xAC, (byte) 0xD9, 0x40, 0x50,
            0x05, (byte) 0xBB, 0x01, 0x10, 0x00, 0x00, 0x03, 0x00,
            0x10, 0x00, 0x00, 0x03, 0x00, 0x78, (byte) 0x8F, 0x16,
            0x2D, (byte) 0x96
    };
    /**
     * Used in avcC only when the scan kept no PPS NAL.
     */
    private static final byte[] FALLBACK_PPS = {
            0x68, (byte) 0xEB, (byte) 0xEC, (byte) 0xB2, 0x2C
    };

    public static void main(String[] args) throws Exception {
        // Optional arguments: first the damaged input, then the output path.
        String corrupt = args.length > 0 ? args[0] : CORRUPT_FILE;
        String output = args.length > 1 ? args[1] : OUTPUT_FILE;
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("  MP4 Repairer  v4 — full recovery            ");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        new MP4Repairer().repair(corrupt, output);
    }

    public void repair(String corruptPath, String outputPath) throws Exception {

        System.out.println("\n[1/4] Scanning NAL positions...");
        List<NalEntry> entries = scanNalPositions(corruptPath);
        // An empty list means the file has no start code at all; nothing is written then, not even
        // an output file.
        if (entries.isEmpty()) {
            System.err.println("FATAL: No NALs found.");
            return;
        }
        // Types 1 and 5 are the slices buildMdat turns into samples; this count can exceed the
        // samples written, since slices under MIN_SLICE_BYTES are dropped.
        long sliceCount = entries.stream().filter(e -> e.type == 1 || e.type == 5).count();
        System.out.printf("      Total NALs : %d  (slice NALs: %d)%n", entries.size(), sliceCount);

        System.out.println("\n[2/4] Extracting video parameters...");
        VideoParams vp = extractVideoParams(corruptPath, entries);
        System.out.printf("      Resolution : %d x %d  @ %d/%d fps%n", vp.width, vp.height, vp.fpsNum, vp.fpsDen);

        System.out.println("\n[3/4] Building mdat (1 slice = 1 sample)...");
        // The payload goes to a temp file first because all sample sizes must be known before
        // moov, which precedes mdat in the output, can be built.
        Path tempMdat = Files.createTempFile("mp4repair_", ".bin");
        // deleteOnExit covers an exception thrown before the explicit delete after writeMp4.
        tempMdat.toFile().deleteOnExit();
        MdatIndex idx = buildMdat(corruptPath, entries, tempMdat, vp);
        System.out.printf("      Samples written : %d%n", idx.sampleSizes.size());
        System.out.printf("      mdat size       : %.2f MB%n", Files.size(tempMdat) / 1048576.0);

        System.out.println("\n[4/4] Writing repaired MP4...");
        writeMp4(outputPath, vp, idx, tempMdat);
        Files.deleteIfExists(tempMdat);
        System.out.println("\n✓  Done → " + outputPath);
    }

    // =========================================================================
    // 1. NAL POSITION SCANNER
    // =========================================================================

    static class NalEntry {
        int type;   // nal_unit_type (0-31)
        long absStart;  // absolute byte offset of NAL header byte

        /**
         * Set only by the sizing pass after the scan; capped at MAX_NAL_READ, never below 1, and
         * excludes the next NAL's start code.
         */
        int size;   // bytes from absStart to next NAL / EOF

        /**
         * Lets the sizing pass find where the next start code begins so it is not counted in the
         * previous NAL's size.
         */
        int scLen;  // start-code length (3 or 4)

        /**
         * size stays 0 here until the sizing pass at the end of scanNalPositions fills it in.
         */
        NalEntry(int type, long start, int sc) {
            this.type = type;
            this.absStart = start;
            this.scLen = sc;
        }
    }

    /**
     * Reads the file in 4 MB blocks and records every start code (00 00 01 or 00 00 00 01) with
     * the type taken from the low five bits of the byte after it, then sizes each NAL from the gap
     * to the next one.
     */
    private List<NalEntry> scanNalPositions(String path) throws IOException {
        List<NalEntry> list = new ArrayList<>(65536);
        final int BUF = 4 * 1024 * 1024;
        final int CARRY = 4;
        byte[] buf = new byte[BUF + CARRY]; // +4 guarantees we never read OOB
        long absBase = 0;

        try (InputStream in = new BufferedInputStream(new FileInputStream(path), BUF)) {
            int carry = 0;
            while (true) {
                // Reading at offset carry keeps the previous block's last bytes in front of the
                // new ones, so a start code split across two reads is still found; at most BUF
                // bytes are asked for, which with carry of at most 4 fits the array.
                int read = in.read(buf, carry, BUF);
                if (read < 0 && carry == 0) break;
                int valid = carry + (read > 0 ? read : 0);
                // i runs only up to valid - 5, so buf[i + 3] and the header byte at i + 4 always
                // lie inside valid data; the last four bytes are left for the next round through
                // the carry.
                int scanEnd = valid - 4; // need 4 bytes: sc + header

                for (int i = 0; i < scanEnd; i++) {
                    if (buf[i] != 0 || buf[i + 1] != 0) {
                        continue;
                    }
                    // The four-byte form is tested first; example: bytes 00 00 00 01 65 at i to i
                    // + 4 give scLen 4 and type 0x65 & 0x1F = 5 at offset absBase + i + 4.
                    if (buf[i + 2] == 0 && buf[i + 3] == 1) {
                        int hi = i + 4;
                        if (hi < valid && (list.isEmpty() || list.get(list.size() - 1).absStart < absBase + hi)) {
                            list.add(new NalEntry(buf[hi] & 0x1F, absBase + hi, 4));
                            // Jumping to the header byte, plus the loop's own increment, resumes
                            // the search just past the header, so the header byte is never taken
                            // as the start of another code.
                            i += 4;
                        }
                    } else if (buf[i + 2] == 1) {
                        int hi = i + 3;
                        if (hi < valid && (list.isEmpty() || list.get(list.size() - 1).absStart < absBase + hi)) {
                            list.add(new NalEntry(buf[hi] & 0x1F, absBase + hi, 3));
                            i += 3;
                        }
                    }
                }

                if (read < 0) break;
                // The last four bytes were not scanned this round, so they move to the front;
                // absBase grows by the bytes dropped, keeping absBase + index a true file offset.
                // A header among them that was already recorded is not recorded again above.
                carry = Math.min(CARRY, valid);
                System.arraycopy(buf, valid - carry, buf, 0, carry);
                absBase += (valid - carry);
            }
        }

        // ── Diagnostic: count NAL types so we know what's available ───────────
        int[] hist = new int[32];
        // Types come from a five-bit mask, so every value indexes the 32-entry histogram.
        for (NalEntry e : list) if (e.type < 32) hist[e.type]++;
        System.out.println("      NAL type breakdown:");
        // Empty names stand for types this listing leaves unlabelled.
        String[] names = {"", "Non-IDR slice", "Slice-A", "Slice-B", "Slice-C",
                "IDR slice", "SEI", "SPS", "PPS", "AUD", "End-seq", "End-stream",
                "Filler", "", "", "", "", "", "", "MVC-slice" , "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int t = 0; t < 32; t++) {
            if (hist[t] > 0) {
                System.out.printf("        type %2d %-18s : %d%n",
                        t, t < names.length ? names[t] : "", hist[t]);
            }
        }

        // ── Compute NAL sizes: capped at MAX_NAL_READ, minimum 1 byte ─────────
        long fileSize = new File(path).length();
        for (int i = 0; i < list.size(); i++) {
            NalEntry cur = list.get(i);
            // A NAL ends where the next NAL's start code begins, or at end of file; example: a
            // header at offset 100 and a next header at 204 behind a 4-byte start code give 204 -
            // 4 - 100 = 100 bytes, with any zero bytes before that start code included.
            long nextStart = (i + 1 < list.size()) ? list.get(i + 1).absStart - list.get(i + 1).scLen : fileSize;
            // The cap keeps every later read inside the single MAX_NAL_READ buffer of buildMdat,
            // so a longer NAL is cut short; the floor of 1 keeps every read non-empty.
            cur.size = (int) Math.min(nextStart - cur.absStart, MAX_NAL_READ);
            if (cur.size < 1) cur.size = 1;
        }

        return list;
    }

    // =========================================================================
    // 2. SPS / ANNEX-B → VIDEO PARAMS
    // =========================================================================

    static class VideoParams {
        int width;
        int height;
        int fpsNum;
        int fpsDen;
        /**
         * Raw SPS bytes from the NAL header byte on, set only for an SPS that passed the range
         * checks; left null for the fallback defaults, so buildMdat then keeps the first SPS it
         * meets.
         */
        byte[] spsNalData;

        VideoParams(int w, int h, int fn, int fd) {
            width = w;
            height = h;
            fpsNum = fn;
            fpsDen = fd;
        }
    }

    /**
     * Tries SPS NALs in file order and returns the first whose parsed size and rate are plausible.
     */
    private VideoParams extractVideoParams(String path, List<NalEntry> entries) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            for (NalEntry e : entries) {
                // Type 7 is SPS; oversized candidates are skipped before any read.
                if (e.type != 7 || e.size > MAX_SPS_BYTES) continue;
                byte[] raw = new byte[e.size];
                raf.seek(e.absStart);
                raf.readFully(raw);
                try {
                    // Emulation-prevention bytes are removed only for parsing, as StreamingMP4Repairer
                    // does; the raw bytes are what avcC keeps.
                    byte[] unescaped = StreamingMP4Repairer.unescapeNAL(raw, 0, e.size);
                    VideoParams vp = parseSps(unescaped, 0, unescaped.length);
                    // Width must be 32 to 7680, height 32 to 4320 and rate 1 to 240 fps, which
                    // screens out SPS bytes that parse but give implausible values.
                    if (vp.width < 32 || vp.width > 7680) continue;
                    if (vp.height < 32 || vp.height > 4320) continue;
                    double fps = (double) vp.fpsNum / vp.fpsDen;
                    if (fps < 1 || fps > 240) continue;
                    vp.spsNalData = raw;
                    System.out.printf("      Valid SPS: %dx%d @ %.2f fps%n", vp.width, vp.height, fps);
                    return vp;
                } catch (Exception ex) { /* try next */ }
            }
        }
        System.out.println("      No valid SPS found — using fallback defaults.");
        // spsNalData stays null here.
        return new VideoParams(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS_NUM, DEFAULT_FPS_DEN);
    }

    // =========================================================================
    // 3. BUILD MDAT  — one AVCC sample per VCL NAL
    // =========================================================================

    static class MdatIndex {
        /**
         * One size per sample, in the order samples were written to the temporary mdat; stsz and
         * the stco offsets are both derived from it.
         */
        List<Integer> sampleSizes = new ArrayList<>();
        /**
         * 1-based sample numbers of IDR slices in ascending order, as stss lists them.
         */
        List<Integer> keyFrames   = new ArrayList<>();
        /**
         * After buildMdat each list holds at most one NAL, and only that first entry is used for
         * avcC.
         */
        List<byte[]>  spsNals     = new ArrayList<>();
        List<byte[]>  ppsNals     = new ArrayList<>();
        /**
         * Set by writeMp4 when a chunk offset may pass 4 GB, so the offsets go in co64, not stco.
         */
        boolean co64;
    }

    /**
     * Copies the file's NALs into the temporary mdat as one sample per kept slice: SEI and AUD
     * NALs seen since the previous slice are put in front of it, and every NAL gets a 4-byte
     * length prefix in place of its start code.
     */
    private MdatIndex buildMdat(String srcPath, List<NalEntry> entries, Path tempMdat, VideoParams vp) throws IOException {

        MdatIndex idx = new MdatIndex();

        // nalBuf is allocated once at MAX_NAL_READ — covers any NAL
        byte[] nalBuf = new byte[MAX_NAL_READ];

        List<byte[]> spsList = new ArrayList<>();
        List<byte[]> ppsList = new ArrayList<>();
        // An SPS validated in step 2 takes the only slot, so the scan below keeps a raw SPS only
        // when none passed validation.
        if (vp.spsNalData != null) spsList.add(vp.spsNalData);

        // Pre-slice buffer: collects SEI / AUD NAL units before their VCL slice
        // Flushed into the final sample when the VCL arrives.
        ByteArrayOutputStream preSliceBuf = new ByteArrayOutputStream(4096);

        // Also counts the samples written: after the loop it equals sampleSizes.size() + 1.
        int sampleIndex = 1; // 1-based, for stss
        int progressEvery = 5_000;

        try (RandomAccessFile raf = new RandomAccessFile(srcPath, "r"); BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMdat.toFile()), 8 * 1024 * 1024)) {

            for (int i = 0; i < entries.size(); i++) {
                NalEntry e = entries.get(i);

                if (i % progressEvery == 0) {
                    System.out.printf("      Processing NAL %d / %d (samples so far: %d)  %n", i, entries.size(), sampleIndex - 1);
                }

                // Clamp to actual buffer size
                int readLen = Math.min(e.size, MAX_NAL_READ);
                if (readLen < 1) continue;

                raf.seek(e.absStart);
                // The seek lands on the header byte, so start codes are never copied; the shared
                // buffer is overwritten by each read, which is why SPS and PPS are copied out with
                // Arrays.copyOf.
                raf.readFully(nalBuf, 0, readLen);

                switch (e.type) {

                    case 5: // IDR slice
                    case 1: { // non-IDR slice
                        // A slice under MIN_SLICE_BYTES is dropped together with the SEI and AUD
                        // NALs waiting for it, so they are not attached to the following slice.
                        if (readLen < MIN_SLICE_BYTES) {
                            preSliceBuf.reset(); // discard orphaned SEI
                            continue;
                        }

                        // Sized for the pending NALs plus this slice and its 4-byte prefix.
                        ByteArrayOutputStream sample = new ByteArrayOutputStream(preSliceBuf.size() + 4 + readLen);

                        if (preSliceBuf.size() > 0) {
                            preSliceBuf.writeTo(sample);
                            preSliceBuf.reset();
                        }

                        writeAvccNal(sample, nalBuf, readLen);

                        byte[] frame = sample.toByteArray();
                        // Example: a pending 20-byte SEI and a 5000-byte slice give a sample of 4
                        // + 20 + 4 + 5000 = 5028 bytes.
                        idx.sampleSizes.add(frame.length);
                        // Only type 5 (IDR) samples are listed as sync samples in stss.
                        if (e.type == 5) idx.keyFrames.add(sampleIndex);
                        sampleIndex++;
                        bos.write(frame);
                        break;
                    }

                    case 6: // SEI
                    case 9: // AUD
                        // Collect but do NOT write yet — attach to next VCL slice
                        writeAvccNal(preSliceBuf, nalBuf, readLen);
                        break;

                    case 7: // SPS
                        // Only the first SPS and the first PPS within their size limits are kept;
                        // later ones are ignored even if they differ.
                        if (spsList.isEmpty() && readLen <= MAX_SPS_BYTES) {
                            spsList.add(Arrays.copyOf(nalBuf, readLen));
                        }
                        break;

                    case 8: // PPS
                        if (ppsList.isEmpty() && readLen <= MAX_PPS_BYTES) {
                            ppsList.add(Arrays.copyOf(nalBuf, readLen));
                        }
                        break;

                    default:
                        // Filler, end-of-sequence and other types — ignore
                        break;
                }
            }
        }

        System.out.println();
        idx.spsNals = spsList;
        idx.ppsNals = ppsList;

        // With no IDR slice found, sample 1 is still listed, so the stss box is never empty.
        if (idx.keyFrames.isEmpty()) idx.keyFrames.add(1);

        return idx;
    }

    /**
     * Writes one NAL with a 4-byte big-endian length prefix (AVCC mode).
     */
    private void writeAvccNal(OutputStream out, byte[] nal, int len) throws IOException {
        // Example: len 300 is written as 00 00 01 2C followed by the 300 NAL bytes; buildAvcC
        // declares four-byte lengths to match.
        out.write((len >> 24) & 0xFF);
        out.write((len >> 16) & 0xFF);
        out.write((len >> 8) & 0xFF);
        out.write(len & 0xFF);
        out.write(nal, 0, len);
    }

    // =========================================================================
    // 4. MP4 WRITER
    // =========================================================================

    private void writeMp4(String outputPath, VideoParams vp, MdatIndex idx, Path tempMdat) throws IOException {

        // sc is the sample count; every sample gets the same duration and no composition offsets
        // are written.
        int sc = idx.sampleSizes.size();
        int timescale = 90000;

        // Frame duration = timescale / fps  (integer)
        int fd = timescale * vp.fpsDen / vp.fpsNum;
        // Total duration in the same 90 kHz ticks, shared by mvhd, tkhd and mdhd.
        long dur = (long) sc * fd;

        byte[] ftyp = buildFtyp();
        // moov is built with zero chunk offsets because the offsets depend on moov's own length,
        // known only once it exists.
        byte[] moov = buildMoov(vp, idx, sc, timescale, fd, dur);

        // mdat
        long mdatPayloadSize = Files.size(tempMdat);
        long mdatBoxSize = 8 + mdatPayloadSize;
        byte[] mdatHeader;

        // A box over 0xFFFFFFFF bytes uses the extended form: size field 1, the type, then a
        // 64-bit size that counts the whole 16-byte header.
        if (mdatBoxSize > 0xFFFFFFFFL) {
            mdatHeader = new byte[16];
            writeBE32(mdatHeader, 0, 1);
            mdatHeader[4] = 'm';
            mdatHeader[5] = 'd';
            mdatHeader[6] = 'a';
            mdatHeader[7] = 't';
            writeBE64(mdatHeader, 8, mdatBoxSize + 8);
        } else {
            mdatHeader = new byte[8];
            writeBE32(mdatHeader, 0, (int) mdatBoxSize);
            mdatHeader[4] = 'm';
            mdatHeader[5] = 'd';
            mdatHeader[6] = 'a';
            mdatHeader[7] = 't';
        }

        // Payload starts after ftyp, moov and the 8- or 16-byte mdat header; patching only
        // overwrites placeholder entries, so moov's length and this offset stay valid.
        long mdatPayloadStart = ftyp.length + moov.length + mdatHeader.length;
        // An offset past 4 GB does not fit stco, so moov is built again with co64.
        if (mdatPayloadStart + mdatPayloadSize > 0xFFFFFFFFL) {
            idx.co64 = true;
            moov = buildMoov(vp, idx, sc, timescale, fd, dur);
            mdatPayloadStart = ftyp.length + moov.length + mdatHeader.length;
        }
        patchStco(moov, idx.sampleSizes, mdatPayloadStart);

        System.out.printf("      moov size : %.1f KB%n", moov.length / 1024.0);
        System.out.printf("      mdat size : %.2f MB%n", mdatPayloadSize / 1048576.0);

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputPath), 8 * 1024 * 1024)) {
            bos.write(ftyp);
            bos.write(moov);
            // The order ftyp, moov, mdat header, payload matches the offsets just written, and the
            // temporary payload is copied byte for byte.
            bos.write(mdatHeader);
            byte[] copyBuf = new byte[8 * 1024 * 1024];
            try (InputStream mis = new BufferedInputStream(new FileInputStream(tempMdat.toFile()), 8 * 1024 * 1024)) {
                int n;
                while ((n = mis.read(copyBuf)) != -1) bos.write(copyBuf, 0, n);
            }
        }
    }

    // ── ftyp ──────────────────────────────────────────────────────────────────
    private byte[] buildFtyp() {
        // Major brand isom, minor version 0, compatible brands isom and avc1.
        byte[] b = new byte[24];
        writeBE32(b, 0, 24);
        writeCC4(b, 4, "ftyp");
        writeCC4(b, 8, "isom");
        writeBE32(b, 12, 0);
        writeCC4(b, 16, "isom");
        writeCC4(b, 20, "avc1");
        return b;
    }

    // ── moov ──────────────────────────────────────────────────────────────────
    private byte[] buildMoov(VideoParams vp, MdatIndex idx, int sc, int ts, int fd, long dur) throws IOException {
        // Each builder returns a whole box; parents collect their children and pass them to
        // boxWrap, which prepends the total size and type.
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildMvhd(dur, ts));
        m.write(buildTrak(vp, idx, sc, ts, fd, dur));
        return boxWrap("moov", m.toByteArray());
    }

    /**
     * Fixed 108-byte version-0 mvhd: times, timescale, duration, rate 1.0, volume 1.0, a unity
     * matrix, and next track ID 2 because the only track is 1.
     */
    private byte[] buildMvhd(long dur, int ts) {
        byte[] b = new byte[108];
        int p = 0;
        writeBE32(b, p, 108);
        p += 4;
        writeCC4(b, p, "mvhd");
        p += 4;
        // Version 0 and three zero flag bytes, so the time and duration fields are 32 bits wide.
        b[p++] = 0;
        p += 3;
        writeBE32(b, p, nowSecs());
        p += 4;
        writeBE32(b, p, nowSecs());
        p += 4;
        writeBE32(b, p, ts);
        p += 4;
        // Duration is cast to 32 bits, the width version 0 allows.
        writeBE32(b, p, (int) dur);
        p += 4;
        writeBE32(b, p, 0x00010000);
        p += 4;
        writeBE16(b, p, 0x0100);
        p += 2;
        p += 10;
        writeBE32(b, p, 0x00010000);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0x00010000);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0x40000000);
        p += 4;
        p += 24;
        writeBE32(b, p, 2);
        return b;
    }

    // ── trak ──────────────────────────────────────────────────────────────────
    private byte[] buildTrak(VideoParams vp, MdatIndex idx, int sc, int ts, int fd, long dur) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(buildTkhd(vp.width, vp.height, dur));
        t.write(buildMdia(vp, idx, sc, ts, fd, dur));
        return boxWrap("trak", t.toByteArray());
    }

    /**
     * Version-0 tkhd for track 1; flags 3 mark the track enabled and in the movie, and width and
     * height go in 16.16 fixed point, so 1920 becomes 1920 << 16.
     */
    private byte[] buildTkhd(int w, int h, long dur) {
        byte[] b = new byte[92];
        int p = 0;
        writeBE32(b, p, 92);
        p += 4;
        writeCC4(b, p, "tkhd");
        p += 4;
        b[p++] = 0;
        b[p++] = 0;
        b[p++] = 0;
        b[p++] = 3;
        writeBE32(b, p, nowSecs());
        p += 4;
        writeBE32(b, p, nowSecs());
        p += 4;
        writeBE32(b, p, 1);
        p += 4;
        p += 4;
        writeBE32(b, p, (int) dur);
        p += 4;
        // Reserved bytes, layer, alternate group, volume and a reserved field, all left zero.
        p += 8;
        p += 2;
        p += 2;
        p += 2;
        p += 2;
        writeBE32(b, p, 0x00010000);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0x00010000);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0);
        p += 4;
        writeBE32(b, p, 0x40000000);
        p += 4;
        writeBE32(b, p, w << 16);
        p += 4;
        writeBE32(b, p, h << 16);
        return b;
    }

    // ── mdia ──────────────────────────────────────────────────────────────────
    private byte[] buildMdia(VideoParams vp, MdatIndex idx, int sc, int ts, int fd, long dur) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildMdhd(dur, ts));
        m.write(buildHdlr());
        m.write(buildMinf(vp, idx, sc, fd));
        return boxWrap("mdia", m.toByteArray());
    }

    /**
     * Version-0 mdhd with the same timescale and duration as mvhd; bytes 8 to 11 (version and
     * flags) stay zero.
     */
    private byte[] buildMdhd(long dur, int ts) {
        byte[] b = new byte[32];
        writeBE32(b, 0, 32);
        writeCC4(b, 4, "mdhd");
        writeBE32(b, 12, nowSecs());
        writeBE32(b, 16, nowSecs());
        writeBE32(b, 20, ts);
        writeBE32(b, 24, (int) dur);
        b[28] = (byte) 0x55;
        b[29] = (byte) 0xC4;
        return b;
    }

    /**
     * Payload: version/flags and pre_defined as eight zero bytes, handler type vide, twelve
     * reserved bytes, then a zero-terminated name.
     */
    private byte[] buildHdlr() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[8]);
        b.write("vide".getBytes());
        b.write(new byte[12]);
        b.write("VideoHandler\0".getBytes());
        return boxWrap("hdlr", b.toByteArray());
    }

    // ── minf ──────────────────────────────────────────────────────────────────
    private byte[] buildMinf(VideoParams vp, MdatIndex idx, int sc, int fd) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildVmhd());
        m.write(buildDinf());
        m.write(buildStbl(vp, idx, sc, fd));
        return boxWrap("minf", m.toByteArray());
    }

    /**
     * Only the flags byte is set, to 1; graphics mode and colour stay zero.
     */
    private byte[] buildVmhd() {
        byte[] b = new byte[20];
        writeBE32(b, 0, 20);
        writeCC4(b, 4, "vmhd");
        b[11] = 1;
        return b;
    }

    /**
     * One data reference whose url entry has flag 1, meaning the media data is in this same file.
     */
    private byte[] buildDinf() throws IOException {
        byte[] url = new byte[12];
        writeBE32(url, 0, 12);
        writeCC4(url, 4, "url ");
        url[11] = 1;
        ByteArrayOutputStream dref = new ByteArrayOutputStream();
        dref.write(new byte[4]);
        be32s(dref, 1);
        dref.write(url);
        return boxWrap("dinf", boxWrap("dref", dref.toByteArray()));
    }

    // ── stbl ──────────────────────────────────────────────────────────────────
    private byte[] buildStbl(VideoParams vp, MdatIndex idx, int sc, int fd) throws IOException {
        // stss is added only for a non-empty keyframe list; patchStco later finds stco by
        // searching moov for its type bytes.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(buildStsd(vp, idx));
        s.write(buildStts(sc, fd));
        if (!idx.keyFrames.isEmpty()) {
            s.write(buildStss(idx.keyFrames));
        }
        s.write(buildStsc());
        s.write(buildStsz(idx.sampleSizes));
        s.write(buildStcoPlaceholder(sc, idx.co64));
        return boxWrap("stbl", s.toByteArray());
    }

    /**
     * One avc1 sample entry: data reference index 1, the SPS-derived size, 72 dpi (0x48 in 16.16)
     * both ways, one frame per sample, depth 0x18 and pre_defined -1, followed by avcC.
     */
    private byte[] buildStsd(VideoParams vp, MdatIndex idx) throws IOException {
        byte[] avcC = buildAvcC(idx);
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(new byte[6]);
        be16s(a, 1);
        a.write(new byte[16]);
        be16s(a, vp.width);
        be16s(a, vp.height);
        be32s(a, 0x00480000);
        be32s(a, 0x00480000);
        be32s(a, 0);
        be16s(a, 1);
        a.write(new byte[32]);
        be16s(a, 0x0018);
        be16s(a, 0xFFFF);
        a.write(avcC);
        ByteArrayOutputStream sd = new ByteArrayOutputStream();
        sd.write(new byte[4]);
        be32s(sd, 1);
        sd.write(boxWrap("avc1", a.toByteArray()));
        return boxWrap("stsd", sd.toByteArray());
    }

    private byte[] buildAvcC(MdatIndex idx) throws IOException {
        // The recovered SPS is preferred; bytes 1 to 3 after its header byte are copied into avcC,
        // so the chosen array must hold at least four bytes.
        byte[] sps = !idx.spsNals.isEmpty() ? idx.spsNals.get(0) : FALLBACK_SPS;
        byte[] pps = !idx.ppsNals.isEmpty() ? idx.ppsNals.get(0) : FALLBACK_PPS;
        System.out.printf("      avcC: %s SPS (%d B)  %s PPS (%d B)%n", sps == FALLBACK_SPS ? "FALLBACK" : "recovered", sps.length, pps == FALLBACK_PPS ? "FALLBACK" : "recovered", pps.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(sps[1]);
        b.write(sps[2]);
        b.write(sps[3]);
        // 0xFF sets the reserved bits and a length size of four bytes, matching writeAvccNal; 0xE1
        // sets reserved bits and a count of one SPS.
        b.write(0xFF);
        b.write(0xE1);
        be16s(b, sps.length);
        b.write(sps);
        b.write(1);
        be16s(b, pps.length);
        b.write(pps);
        return boxWrap("avcC", b.toByteArray());
    }

    /**
     * A single stts entry: all sc samples last fd ticks each.
     */
    private byte[] buildStts(int sc, int fd) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        be32s(b, 1);
        be32s(b, sc);
        be32s(b, fd);
        return boxWrap("stts", b.toByteArray());
    }

    private byte[] buildStss(List<Integer> kf) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        be32s(b, kf.size());
        for (int k : kf) be32s(b, k);
        return boxWrap("stss", b.toByteArray());
    }

    /**
     * One entry: from chunk 1 on, one sample per chunk with sample description 1, so every sample
     * is its own chunk and stco needs one offset per sample.
     */
    private byte[] buildStsc() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        be32s(b, 1);
        be32s(b, 1);
        be32s(b, 1);
        be32s(b, 1);
        return boxWrap("stsc", b.toByteArray());
    }

    /**
     * sample_size 0 means each sample's size is listed, in mdat order.
     */
    private byte[] buildStsz(List<Integer> sizes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        be32s(b, 0);
        be32s(b, sizes.size());
        for (int s : sizes) be32s(b, s);
        return boxWrap("stsz", b.toByteArray());
    }

    /**
     * Zero entries reserve room of the final size; patchStco fills them once the mdat position is
     * known. A co64 entry takes eight bytes, an stco entry four.
     */
    private byte[] buildStcoPlaceholder(int count, boolean co64) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);
        be32s(b, count);
        for (int i = 0; i < (co64 ? 2 * count : count); i++) be32s(b, 0);
        return boxWrap(co64 ? "co64" : "stco", b.toByteArray());
    }

    /**
     * Finds the first stco or co64 type bytes in moov, reads its entry count and writes running
     * offsets: with payload at 5000 and sample sizes 300 and 120, the offsets are 5000 and 5300.
     */
    private void patchStco(byte[] moov, List<Integer> sizes, long mdatStart) {
        for (int i = 0; i < moov.length - 4; i++) {
            boolean co64 = moov[i] == 'c' && moov[i + 1] == 'o' && moov[i + 2] == '6' && moov[i + 3] == '4';
            if (!co64 && (moov[i] != 's' || moov[i + 1] != 't' || moov[i + 2] != 'c' || moov[i + 3] != 'o')) continue;
            int countOff = i + 8; // skip type and ver+flags to reach entry_count
            int count = readBE32(moov, countOff);
            int entOff = countOff + 4;
            long cum = mdatStart;
            for (int k = 0; k < count && k < sizes.size(); k++) {
                // co64 keeps all 64 bits; stco, used only while offsets fit, keeps the low 32.
                if (co64) writeBE64(moov, entOff + k * 8, cum);
                else writeBE32(moov, entOff + k * 4, (int) cum);
                cum += sizes.get(k);
            }
            return;
        }
        System.err.println("WARNING: stco not found!");
    }

    // =========================================================================
    // 5. SPS PARSER
    // =========================================================================

    private VideoParams parseSps(byte[] data, int offset, int size) {
        // Skips the NAL header byte and reads SPS fields in H.264 order, keeping only size and
        // timing values and reading past everything else.
        BitReader br = new BitReader(data, offset + 1, size - 1);
        int profileIdc = (int) br.readBits(8);
        br.readBits(8);
        int levelIdc = (int) br.readBits(8);
        ueGolomb(br);

        // These profiles carry chroma format, bit depths and optional scaling lists before the
        // common fields.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128) {
            int cf = ueGolomb(br);
            if (cf == 3) br.readBits(1);
            ueGolomb(br);
            ueGolomb(br);
            br.readBits(1);
            if (br.readBits(1) == 1) {
                // Eight scaling-list flags, or twelve when cf is 3; the first six lists have 16
                // entries, the rest 64.
                int cnt = (cf != 3) ? 8 : 12;
                for (int i = 0; i < cnt; i++)
                    if (br.readBits(1) == 1) skipSL(br, i < 6 ? 16 : 64);
            }
        }
        ueGolomb(br);
        int poc = ueGolomb(br);
        // The value read into poc decides which fields follow: one Exp-Golomb value for 0, an
        // offset cycle for 1, nothing for other values.
        if (poc == 0) {
            ueGolomb(br);
        } else if (poc == 1) {
            br.readBits(1);
            seGolomb(br);
            seGolomb(br);
            int n = ueGolomb(br);
            for (int i = 0; i < n; i++) seGolomb(br);
        }
        // Reference frame count and a gap flag, then width and height in 16-pixel macroblock units
        // minus one.
        ueGolomb(br);
        br.readBits(1);
        int pw = ueGolomb(br) + 1;
        int ph = ueGolomb(br) + 1;
        int fmo = (int) br.readBits(1);
        if (fmo == 0) br.readBits(1);
        br.readBits(1);
        int w = pw * 16;
        // When fmo is 0 each height unit covers two macroblock rows and one more flag was read;
        // example: pw 120, ph 68, fmo 1 gives 1920 x 1088 before cropping.
        int h = ph * 16 * (2 - fmo);
        if (br.readBits(1) == 1) {
            int cl = ueGolomb(br);
            int cr = ueGolomb(br);
            int ct = ueGolomb(br);
            int cb = ueGolomb(br);
            // Each crop unit removes two pixels, and vertically twice that when fmo is 0; example:
            // cb 4 turns 1088 into 1080.
            w -= (cl + cr) * 2;
            h -= (ct + cb) * (2 * (2 - fmo));
        }
        // Without VUI timing info the defaults 30/1 remain.
        int fn = DEFAULT_FPS_NUM, fd = DEFAULT_FPS_DEN;
        if (br.readBits(1) == 1) {
            // Aspect ratio index 255 is followed by an explicit width and height, read here as one
            // 32-bit value.
            if (br.readBits(1) == 1) {
                int ar = (int) br.readBits(8);
                if (ar == 255) br.readBits(32);
            }
            if (br.readBits(1) == 1) br.readBits(1);
            if (br.readBits(1) == 1) {
                br.readBits(4);
                if (br.readBits(1) == 1) br.readBits(24);
            }
            // chroma_loc_info: two ue(v) sample location types.
            if (br.readBits(1) == 1) {
                ueGolomb(br);
                ueGolomb(br);
            }
            // Frame rate is tsc / (2 * nut) reduced by their gcd; example: nut 1001 and tsc 60000
            // give gcd 2 and 30000/1001, about 29.97 fps.
            if (br.readBits(1) == 1) {
                int nut = (int) br.readBits(32);
                int tsc = (int) br.readBits(32);
                br.readBits(1);
                // Zero or negative values, including 32-bit fields that turn negative in the int
                // cast, keep the defaults.
                if (nut > 0 && tsc > 0) {
                    int g = gcd(tsc, 2 * nut);
                    fn = tsc / g;
                    fd = (2 * nut) / g;
                }
            }
        }
        return new VideoParams(w, h, fn, fd);
    }

    /**
     * Reads past one scaling list of sz entries: while n is nonzero each entry reads a signed
     * delta and n becomes (l + delta + 256) % 256; once n is 0 the rest read nothing.
     */
    private void skipSL(BitReader br, int sz) {
        int l = 8, n = 8;
        for (int i = 0; i < sz; i++) {
            if (n != 0) n = (l + seGolomb(br) + 256) % 256;
            l = n == 0 ? l : n;
        }
    }

    // =========================================================================
    // 6. UTILITIES
    // =========================================================================

    static class BitReader {
        private final byte[] d;
        /**
         * bp is the byte index, bit the bit position within it counted from the most significant
         * bit, and max the index just past readable data.
         */
        private int bp, bit, max;

        BitReader(byte[] data, int start, int len) {
            d = data;
            bp = start;
            bit = 0;
            max = start + len;
        }

        /**
         * Returns n bits, most significant first; at max it stops and returns what was gathered so
         * far, so a read past the end yields zero bits rather than an exception.
         */
        long readBits(int n) {
            long v = 0;
            for (int i = 0; i < n; i++) {
                if (bp >= max) return v;
                v = (v << 1) | ((d[bp] >> (7 - bit)) & 1);
                if (++bit == 8) {
                    bit = 0;
                    bp++;
                }
            }
            return v;
        }
    }

    /**
     * Counts zero bits up to a 1, then reads that many more bits; example: bits 00101 give lz 2
     * and suffix 01, so (1 << 2) - 1 + 1 = 4. The count stops where the data ends, since reads
     * past it return zeros.
     */
    private int ueGolomb(BitReader br) {
        int lz = 0;
        while (br.readBits(1) == 0 && br.bp < br.max) lz++;
        if (lz == 0) return 0;
        return (1 << lz) - 1 + (int) br.readBits(lz);
    }


    /**
     * Maps unsigned codes 1, 2, 3, 4 to 1, -1, 2, -2: 4 is even so -(4 >> 1) = -2, and 3 gives (3
     * + 1) >> 1 = 2.
     */
    private int seGolomb(BitReader br) {
        int v = ueGolomb(br);
        return (v & 1) == 0 ? -(v >> 1) : (v + 1) >> 1;
    }

    /**
     * The size field counts the 8-byte header plus payload; example: a 16-byte payload gives a
     * 24-byte box.
     */
    private byte[] boxWrap(String fc, byte[] p) {
        byte[] b = new byte[8 + p.length];
        writeBE32(b, 0, b.length);
        writeCC4(b, 4, fc);
        System.arraycopy(p, 0, b, 8, p.length);
        return b;
    }

    /**
     * Fills from the last byte back so the most significant byte lands at o.
     */
    private void writeBE64(byte[] b, int o, long v) {
        for (int i = 7; i >= 0; i--) {
            b[o + i] = (byte) (v & 0xFF);
            v >>= 8;
        }
    }

    private void writeBE32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    private void writeBE16(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 8);
        b[o + 1] = (byte) v;
    }

    /**
     * Each char is cast to one byte, so s must have at least four chars.
     */
    private void writeCC4(byte[] b, int o, String s) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) s.charAt(i);
    }

    /**
     * Stream form of writeBE32, used while boxes are assembled in ByteArrayOutputStreams.
     */
    private void be32s(OutputStream o, int v) throws IOException {
        o.write((v >>> 24) & 0xFF);
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);

    }

    private void be16s(OutputStream o, int v) throws IOException {
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);
    }

    private int readBE32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    private int nowSecs() {
        return (int) (System.currentTimeMillis() / 1000 + 2082844800L);
    }

    /**
     * Euclid's algorithm; parseSps calls it only with positive values.
     */
    private int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
