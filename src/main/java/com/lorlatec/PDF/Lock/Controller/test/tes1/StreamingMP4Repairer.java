/*
 * Recovers H.264 video from a damaged file and rewraps it as a single-track MP4. A byte scan finds
 * every Annex B start code and records each NAL's type, position and size. The first usable SPS
 * supplies resolution and frame rate. The NALs are then re-read by seeking, grouped into access
 * units, and streamed in 4-byte length-prefixed form to a temp file while sample sizes and
 * keyframes are collected in an MdatIndex. Finally moov is built in memory, its stco offsets are
 * patched once ftyp and moov lengths are known, and ftyp, moov, the mdat header and the temp
 * payload are written in that order.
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
 * ═══════════════════════════════════════════════════════════════════════════
 *  MP4 Repairer — Streaming Edition
 *  손상된 파일에서 H.264 NAL 단위를 찾아 새 MP4 컨테이너로 다시 감싸는 복구기
 * ═══════════════════════════════════════════════════════════════════════════
 *
 * 특징
 *  • RAF 랜덤 액세스 → seek + read 방식으로 파일 전체를 로드 안 함
 *  • mdat를 임시 파일에 스트리밍 작성
 *  • 2단계 처리: 파싱(NAL 위치 스캔) → 쓰기(데이터 스트리밍)
 *  • B프레임 없음 가정, 프레임⟺샘플 1:1 매핑
 */
public class StreamingMP4Repairer {

    // ═══════════ 파일 경로 ═══════════
    private static final String CORRUPT_FILE =
            "D:\\DebugTest\\Sources\\Corrupt video\\Sample Clip 1.avi";
    /**
     * Default output path, used when no second argument is given.
     */
    private static final String OUTPUT_FILE  =
            "D:\\DebugTest\\Sources\\Corrupt video\\New folder (2)\\repaired_outputSampleClip1.avi.mp4";

    // ═══════════ 기본 비디오 파라미터 (SPS 파싱 실패 시 폴백) ═══════════
    private static final int DEFAULT_WIDTH   = 2704;
    /**
     * Fallback picture size and frame rate. They apply when no SPS parses, or when a parsed SPS
     * fails the plausibility check. The rate is NUM/DEN, so 30/1 means 30 frames per second.
     */
    private static final int DEFAULT_HEIGHT  = 1520;
    private static final int DEFAULT_FPS_NUM = 30;
    private static final int DEFAULT_FPS_DEN = 1;

    // ═══════════ 처리 상수 ═══════════
    private static final int SCAN_BUF    = 2 * 1024 * 1024; // 스캔 버퍼 2MB
    /**
     * Only the first 4 KB of an SPS NAL is read, because the parser needs just the leading fields.
     */
    private static final int SPS_READ_LIMIT = 4 * 1024;     // SPS 파싱할 최대 바이트
    /**
     * Caps both each NAL size computed by the scan and the single reusable read buffer in step 3.
     * A longer NAL is read only up to this length.
     */
    private static final int MAX_NAL_BYTES  = 8 * 1024 * 1024; // 단일 NAL 최대 8MB

    // ══════════════════════════════════════════════════════════════════════

    public static void main(String[] args) throws Exception {
        // Both arguments are optional: the first is the input path and the second the output path,
        // and each missing one falls back to its constant.
        String corrupt = args.length > 0 ? args[0] : CORRUPT_FILE;
        String output  = args.length > 1 ? args[1] : OUTPUT_FILE;

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("  MP4 Repairer  —  streaming, low-memory     ");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        new StreamingMP4Repairer().repair(corrupt, output);
    }

    // ══════════════════════════════════════════════════════════════════════
    // 메인
    // ══════════════════════════════════════════════════════════════════════
    public void repair(String corruptPath, String outputPath) throws Exception {

        // ── 1단계: NAL 위치 스캔 ───────────────────────────────────────────
        System.out.println("\n[1/4] Scanning NAL positions from: " + corruptPath);
        // Entries come back in file order, each with its type, the offset of its header byte and
        // its size. An empty list means no start code was found, so nothing is written.
        List<NalEntry> entries = scanNalPositions(corruptPath);
        if (entries.isEmpty()) {
            System.err.println("FATAL: No H.264 NAL units found.");
            return;
        }
        System.out.println("      Found " + entries.size() + " NAL units.");

        // ── 2단계: 비디오 파라미터 추출 ────────────────────────────────────
        System.out.println("\n[2/4] Extracting video parameters from SPS...");
        // Always returns parameters, either parsed or defaulted. spsNalData is set only when an
        // SPS was accepted, and ppsNalData is never filled here, so the PPS is taken from the
        // stream in step 3.
        VideoParams vp = extractVideoParams(corruptPath, entries);
        System.out.printf("      Resolution  : %d x %d%n", vp.width, vp.height);
        System.out.printf("      Frame-rate  : %d/%d fps%n", vp.fpsNum, vp.fpsDen);

        // ── 3단계: mdat 스트리밍 작성 (임시 파일) ─────────────────────────
        System.out.println("\n[3/4] Building mdat (streaming to temp file)...");
        // The mdat payload goes to a temp file so that only one access unit is held in memory.
        // deleteOnExit still removes it if an exception stops the run before the explicit delete.
        Path tempMdat = Files.createTempFile("mp4repair_mdat_", ".bin");
        tempMdat.toFile().deleteOnExit();

        // idx receives per-sample sizes in write order, 1-based keyframe sample numbers, and the
        // SPS/PPS lists used for avcC.
        MdatIndex idx = buildMdatStreaming(corruptPath, entries, tempMdat,
                                           vp.spsNalData, vp.ppsNalData);
        System.out.printf("      Frames       : %d%n", idx.sampleSizes.size());
        System.out.printf("      mdat payload : %.2f MB%n", Files.size(tempMdat) / 1048576.0);

        // ── 4단계: MP4 컨테이너 작성 ──────────────────────────────────────
        System.out.println("\n[4/4] Writing repaired MP4...");
        // Must run after the temp file is complete, because writeMp4 reads its size for the mdat
        // header and copies its bytes.
        writeMp4(outputPath, vp, idx, tempMdat);

        Files.deleteIfExists(tempMdat);
        System.out.println("\n✓  Done → " + outputPath);
        System.out.println("   Open with VLC / MPC-HC / ffplay.");
    }

    // ══════════════════════════════════════════════════════════════════════
    // 1단계: NAL 위치 스캔 — 파일을 전부 읽지 않고 위치만 파악
    // ══════════════════════════════════════════════════════════════════════
    private List<NalEntry> scanNalPositions(String path) throws IOException {
        List<NalEntry> list = new ArrayList<>(32768);
        // Four spare bytes let up to 4 carried bytes plus a full SCAN_BUF read fit in the buffer.
        byte[] buf = new byte[SCAN_BUF + 4]; // 크로스버퍼 패턴용 오버랩
        long  filePos = 0;

        try (InputStream in = new BufferedInputStream(new FileInputStream(path), SCAN_BUF)) {
            // carry counts the bytes from the previous chunk's tail copied to buf[0..carry). Each
            // new read fills the buffer after them.
            int carry = 0; // 이전 버퍼 끝 오버랩 바이트 수
            while (true) {
                int read = in.read(buf, carry, SCAN_BUF);
                // The loop ends when the stream is exhausted and nothing is carried. At EOF with
                // carry > 0, the carried bytes are scanned once more before the break further
                // down.
                if (read <= 0 && carry == 0) break;
                int valid = carry + (read > 0 ? read : 0);

                // Positions stop 3 bytes short because the 4-byte test reads buf[i+3]. The 4-byte
                // pattern is tested first, so 00 00 00 01 is reported once with scLen 4 at the
                // first zero, not as a 3-byte code one byte later.
                for (int i = 0; i < valid - 3; i++) {
                    int scLen = 0;
                    if (buf[i]==0 && buf[i+1]==0 && buf[i+2]==0 && buf[i+3]==1) scLen=4;
                    else if (buf[i]==0 && buf[i+1]==0 && buf[i+2]==1)            scLen=3;
                    if (scLen > 0) {
                        int nalHeaderIdx = i + scLen;
                        // If the start code ends exactly at the chunk's last valid byte, its
                        // header byte is not yet in the buffer and no entry is recorded from this
                        // position. A header already recorded from the previous chunk's tail,
                        // seen again in the carried bytes, is not recorded twice.
                        if (nalHeaderIdx < valid && (list.isEmpty() || list.get(list.size() - 1).absStart < filePos + nalHeaderIdx)) {
                            // nal_unit_type is the low 5 bits of the header byte; for example 0x65
                            // & 0x1F = 5 and 0x67 & 0x1F = 7.
                            int    nalType   = buf[nalHeaderIdx] & 0x1F;
                            // buf[0] sits at absolute offset filePos, so the header's file offset
                            // is filePos plus its index. For example, filePos 2097148 and index 10
                            // give 2097158.
                            long   nalAbsStart = filePos + nalHeaderIdx;
                            list.add(new NalEntry(nalType, nalAbsStart, scLen));
                        }
                        // 4바이트 시작코드 안의 3바이트 패턴을 다시 검출하지 않도록 건너뜀
                        i += scLen - 1;
                    }
                }

                // A read of zero or less means end of file, so the carried bytes just scanned were
                // the last.
                if (read <= 0) break;
                // 마지막 4바이트를 다음 버퍼 앞으로 복사 (시작코드 경계 처리)
                carry = Math.min(4, valid);
                // The last min(4, valid) bytes move to the front so a start code split across two
                // reads is seen whole in the next chunk.
                System.arraycopy(buf, valid - carry, buf, 0, carry);
                // filePos advances only by the bytes that will not reappear, keeping buf[0] mapped
                // to the right offset. For example, valid 2097152 with carry 4 advances filePos by
                // 2097148.
                filePos += valid - carry;
            }
        }

        // NAL 크기 계산: 시작코드 직후 ~ 다음 시작코드 직전
        long fileSize = new File(path).length();
        // Each size runs from a NAL's header byte to the byte before the next start code; the last
        // NAL runs to end of file. Example: header at 100, next header at 504 with scLen 4, so the
        // next code starts at 500 and the size is 400.
        for (int i = 0; i < list.size(); i++) {
            NalEntry cur = list.get(i);
            long nextPos = (i + 1 < list.size())
                    ? list.get(i+1).absStart - list.get(i+1).scLen   // 다음 NAL 시작코드 전
                    : fileSize;
            // The size is capped at MAX_NAL_BYTES and raised to at least 1, so later reads never
            // request zero or negative lengths.
            cur.size = (int) Math.min(nextPos - cur.absStart, MAX_NAL_BYTES);
            if (cur.size < 1) cur.size = 1;
        }
        return list;
    }

    // ══════════════════════════════════════════════════════════════════════
    // 2단계: SPS에서 해상도/프레임레이트 추출 (앞부분만 읽음)
    // ══════════════════════════════════════════════════════════════════════
    private VideoParams extractVideoParams(String path, List<NalEntry> entries) throws IOException {
        // Tries SPS entries (type 7) in file order and returns the first one that parses and has
        // an accepted profile. Rejected or failing ones are skipped.
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            for (NalEntry e : entries) {
                if (e.type != 7) continue;
                int toRead = Math.min(e.size, SPS_READ_LIMIT);
                byte[] spsData = new byte[toRead];
                raf.seek(e.absStart);
                raf.readFully(spsData);
                // Emulation-prevention bytes are removed only for bit parsing. The raw,
                // still-escaped spsData is what gets stored for avcC.
                byte[] unescaped = unescapeNAL(spsData, 0, toRead);
                try {
                    VideoParams vp = parseSps(unescaped, 0, unescaped.length);
                    // Byte 1 after the NAL header is profile_idc, the same value parseSps reads
                    // first. Only these four profiles are accepted; any other falls through to the
                    // next SPS.
                    int profileIdc = unescaped[1] & 0xFF;
                    if (profileIdc == 64 || profileIdc == 66 || profileIdc == 77 || profileIdc == 100) {
                        double fps = vp.fpsDen > 0 ? (double)vp.fpsNum / vp.fpsDen : 0.0;
                        double aspectRatio = vp.height > 0 ? (double)vp.width / vp.height : 0.0;
                        // Plausibility check: fps outside 5 to 240, height below 240, or aspect
                        // ratio outside 0.5 to 2.5 triggers the defaults. Example: 1920x540 has
                        // ratio 3.56, so height becomes 1080 and the rate becomes 30/1.
                        if (fps < 5.0 || fps > 240.0 || vp.height < 240 || aspectRatio > 2.5 || aspectRatio < 0.5) {
                            System.out.println("      SPS data warning: structural anomalies discovered. Enforcing standard drone defaults...");
                            if (vp.width == DEFAULT_WIDTH) vp.height = DEFAULT_HEIGHT;
                            else if (vp.width == 3840) vp.height = 2160;
                            else if (vp.width == 1920) vp.height = 1080;
                            else { vp.width = DEFAULT_WIDTH; vp.height = DEFAULT_HEIGHT; }
                            vp.fpsNum = DEFAULT_FPS_NUM;
                            vp.fpsDen = DEFAULT_FPS_DEN;
                        }
                        vp.spsNalData = spsData;
                        return vp;
                    }
                } catch (Exception ex) {
                    // Any exception while parsing this SPS is logged and the next SPS is tried.
                    System.out.println("      SPS parse warning: " + ex.getMessage());
                }
            }
        }
        System.out.println("      WARNING: No valid SPS — using defaults "
                + DEFAULT_WIDTH + "x" + DEFAULT_HEIGHT + " @ " + DEFAULT_FPS_NUM + "fps");
        // Fallback values carry no SPS bytes. buildMdatStreaming then keeps the first SPS seen in
        // the stream, and buildAvcC uses built-in bytes if there is none at all.
        return new VideoParams(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS_NUM, DEFAULT_FPS_DEN);
    }

    /**
     * Every 00 00 03 sequence becomes 00 00 with the 03 dropped, and scanning resumes after the
     * 03. So 00 00 03 00 00 03 yields 00 00 00 00, and bytes past offset+size are ignored.
     */
    static byte[] unescapeNAL(byte[] data, int offset, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = offset; i < offset + size; i++) {
            if (i + 2 < offset + size && data[i] == 0 && data[i+1] == 0 && data[i+2] == 3) {
                out.write(0); out.write(0); i += 2;
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    // ══════════════════════════════════════════════════════════════════════
    // 3단계: mdat 스트리밍 작성
    // ══════════════════════════════════════════════════════════════════════
    private MdatIndex buildMdatStreaming(String srcPath, List<NalEntry> entries,
                                          Path tempMdat, byte[] spsData, byte[] ppsData)
            throws IOException {
        // Re-reads each NAL by seek and appends it to an in-memory access unit in length-prefixed
        // form. Each flushed access unit becomes one sample in the temp file, so memory holds at
        // most one NAL buffer plus one unit.
        MdatIndex idx = new MdatIndex();
        List<byte[]> spsList = new ArrayList<>();
        List<byte[]> ppsList = new ArrayList<>();
        // An SPS accepted in step 2 takes precedence. SPS/PPS NALs met in the stream are kept only
        // while the matching list is still empty.
        if (spsData != null) spsList.add(spsData);
        if (ppsData != null) ppsList.add(ppsData);

        try (RandomAccessFile raf = new RandomAccessFile(srcPath, "r");
             FileOutputStream fos = new FileOutputStream(tempMdat.toFile());
             BufferedOutputStream bos = new BufferedOutputStream(fos, 4 * 1024 * 1024)) {

            ByteArrayOutputStream auBuf = new ByteArrayOutputStream(512 * 1024);
            // inAU stays false until the first slice or parameter set. Other NAL types seen before
            // then are dropped by the default case.
            boolean inAU = false;
            // auHasSlice tells whether the pending access unit already holds a slice; only such a
            // unit is flushed, so parameter sets and delimiters stay with the picture they precede.
            boolean auHasSlice = false;
            // Samples are numbered from 1 to match stss, which lists keyframes by 1-based sample
            // number.
            int  sampleIndex = 1;  // 1-based

            // NAL 데이터를 담을 재사용 버퍼 (최대 크기로 한 번만 할당)
            byte[] nalBuf = new byte[MAX_NAL_BYTES];

            for (int i = 0; i < entries.size(); i++) {
                NalEntry e = entries.get(i);
                int readLen = Math.min(e.size, MAX_NAL_BYTES);
                if (readLen <= 0) continue;

                raf.seek(e.absStart);
                raf.readFully(nalBuf, 0, readLen);

                switch (e.type) {
                    case 1: // slice
                    case 5: {
                        boolean isNewFrame = true;
                        if (readLen > 1) {
                            // The slice header starts right after the 1-byte NAL header. Its first
                            // ue(v) field is first_mb_in_slice, and 0 means the slice begins a new
                            // picture. Example: next byte 0x88 has a leading 1 bit, so ueGolomb
                            // returns 0 and a new frame starts.
                            BitReader br = new BitReader(nalBuf, 1, readLen - 1);
                            int first = ueGolomb(br);
                            if (first != 0) isNewFrame = false;
                        }
                        // A slice starting a new picture closes the open access unit once that
                        // unit holds a slice. A slice with a nonzero first_mb_in_slice is appended
                        // to the current one instead.
                        if (isNewFrame && auHasSlice) {
                            flushAU(auBuf, bos, idx, sampleIndex);
                            sampleIndex++;
                            auBuf.reset();
                        }
                        inAU = true;
                        auHasSlice = true;
                        // The IDR picture is recorded under the sample number it will have when
                        // flushed.
                        if (e.type == 5 && isNewFrame) idx.keyFrames.add(sampleIndex);
                        writeAvccNal(auBuf, nalBuf, readLen);
                        break;
                    }
                    // An SPS, PPS or delimiter (types 7, 8, 9) closes a pending access unit that
                    // holds a slice and opens a new one. The parameter set itself stays inside the
                    // sample data.
                    case 7: case 8: case 9:
                        if (auHasSlice) {
                            flushAU(auBuf, bos, idx, sampleIndex);
                            sampleIndex++;
                            auBuf.reset();
                            auHasSlice = false;
                        }
                        inAU = true;
                        // Only the first SPS/PPS from the stream is stored. It is copied because
                        // nalBuf is overwritten by the next read.
                        if (e.type == 7 && spsList.isEmpty()) spsList.add(Arrays.copyOf(nalBuf, readLen));
                        if (e.type == 8 && ppsList.isEmpty()) ppsList.add(Arrays.copyOf(nalBuf, readLen));
                        writeAvccNal(auBuf, nalBuf, readLen);
                        break;
                    default:
                        // Other types, such as SEI, are appended to the current access unit, but
                        // only once one has started.
                        if (inAU) writeAvccNal(auBuf, nalBuf, readLen);
                        break;
                }
            }
            // The last access unit has no following boundary, so it is flushed after the loop.
            if (auBuf.size() > 0) flushAU(auBuf, bos, idx, sampleIndex);
        }

        // SPS/PPS 저장
        idx.spsNals = spsList;
        idx.ppsNals = ppsList;

        // If nothing was flushed, the temp file's size is recorded as one sample and marked as a
        // keyframe.
        if (idx.sampleSizes.isEmpty()) {
            // 폴백: 전체를 하나의 샘플로
            idx.sampleSizes.add((int) Files.size(tempMdat));
            idx.keyFrames.add(1);
        }
        // stss always gets at least one entry; sample 1 is used when no IDR slice was seen.
        if (idx.keyFrames.isEmpty()) idx.keyFrames.add(1);
        return idx;
    }

    /**
     * The size is appended in the same order the bytes are written. So the i-th size, the i-th
     * stco offset and the i-th block of the temp file always match.
     */
    private void flushAU(ByteArrayOutputStream auBuf, OutputStream out,
                          MdatIndex idx, int sampleIndex) throws IOException {
        if (auBuf.size() == 0) return;
        byte[] frame = auBuf.toByteArray();
        idx.sampleSizes.add(frame.length);
        out.write(frame);
    }

    /**
     * Writes a 4-byte big-endian length and then the NAL bytes, matching the length size declared
     * in avcC. Example: len 400 is written as 00 00 01 90.
     */
    private void writeAvccNal(OutputStream out, byte[] nal, int len) throws IOException {
        out.write((len >> 24) & 0xFF);
        out.write((len >> 16) & 0xFF);
        out.write((len >>  8) & 0xFF);
        out.write( len        & 0xFF);
        out.write(nal, 0, len);
    }

    // ══════════════════════════════════════════════════════════════════════
    // 4단계: MP4 컨테이너 작성
    // 레이아웃: [ftyp][moov][mdat_header][temp file data]
    // ══════════════════════════════════════════════════════════════════════
    private void writeMp4(String outputPath, VideoParams vp, MdatIndex idx, Path tempMdat)
            throws IOException {
        // Builds the movie header, patches stco, and then streams the final file.
        final int sampleCount = idx.sampleSizes.size();
        // 90000 Hz timescale, cap at Integer.MAX_VALUE
        final int  timescale   = 90000;
        // Ticks per frame at a 90 kHz timescale: 90000 × 1 / 30 = 3000, and 90000 × 1001 / 30000 =
        // 3003. The value is clamped to at least 1 and to the int range.
        long deltaCalc = (long)timescale * vp.fpsDen / vp.fpsNum;
        final int  frameDelta  = (int)Math.max(1, Math.min(deltaCalc, Integer.MAX_VALUE));
        // Total track duration in ticks; for example, 300 samples × 3000 = 900000, which is 10
        // seconds at 90000.
        final long duration    = (long)sampleCount * frameDelta;
        final long mdatPayload = Files.size(tempMdat);

        // ── moov 및 mdat 헤더 생성 ────────────────────────────────────────
        byte[] ftyp  = buildFtyp();
        // moov is built while every stco entry is still zero; the offsets depend on moov's own
        // length and are filled in afterwards.
        byte[] moov  = buildMoov(vp, idx, sampleCount, timescale, frameDelta, duration);

        // mdat 박스 헤더
        long   mdatBoxSize = 8L + mdatPayload; // header(8) + payload
        // The box size counts the 8-byte header plus the payload. Past the 32-bit size field the
        // header takes 16 bytes: size 1, the type, then a 64-bit size counting those 16 bytes.
        byte[] mdatHeader  = new byte[mdatBoxSize > 0xFFFFFFFFL ? 16 : 8];
        if (mdatHeader.length == 16) {
            writeBE32(mdatHeader, 0, 1);
            writeBE32(mdatHeader, 8, (int)((mdatBoxSize + 8) >>> 32));
            writeBE32(mdatHeader, 12, (int)(mdatBoxSize + 8));
        } else {
            writeBE32(mdatHeader, 0, (int)mdatBoxSize);
        }
        // 'mdat' four-cc
        mdatHeader[4]='m'; mdatHeader[5]='d'; mdatHeader[6]='a'; mdatHeader[7]='t';

        // ── stco 패치 (moov 내 청크 오프셋 업데이트) ─────────────────────
        // 실제 파일 내 mdat payload 시작 위치 = ftyp + moov + mdat header
        long mdatStart = ftyp.length + moov.length + mdatHeader.length;
        // An offset past 4 GB does not fit stco, so moov is built again with co64.
        if (mdatStart + mdatPayload > 0xFFFFFFFFL) {
            idx.co64 = true;
            moov = buildMoov(vp, idx, sampleCount, timescale, frameDelta, duration);
            mdatStart = ftyp.length + moov.length + mdatHeader.length;
        }
        // The first sample begins after ftyp (24 bytes), moov and the mdat header. Patching
        // overwrites bytes in place, so moov's length and this offset stay valid. Example: moov of
        // 5000 bytes puts sample 1 at 5032.
        patchStco(moov, idx.sampleSizes, mdatStart);

        // ── 최종 파일 작성 ────────────────────────────────────────────────
        try (FileOutputStream fos = new FileOutputStream(outputPath);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 4 * 1024 * 1024)) {

            // This write order must match the mdatStart computation above, or every stco offset
            // would point at the wrong bytes.
            bos.write(ftyp);
            bos.write(moov);
            bos.write(mdatHeader);

            // 임시 mdat 파일을 스트리밍 복사
            try (InputStream mis = new BufferedInputStream(
                    new FileInputStream(tempMdat.toFile()), 4 * 1024 * 1024)) {
                byte[] copy = new byte[4 * 1024 * 1024];
                int n;
                while ((n = mis.read(copy)) != -1) bos.write(copy, 0, n);
            }
        }
    }

    // ── ftyp 박스 (24바이트) ─────────────────────────────────────────────
    private byte[] buildFtyp() {
        // Fixed 24-byte box: size, type, major brand, minor version, then two compatible brands.
        byte[] b = new byte[24];
        writeBE32(b,  0, 24);
        writeCC4(b, 4, "ftyp");
        writeCC4(b, 8, "isom");
        writeBE32(b, 12, 0);        // minor version
        writeCC4(b, 16, "isom");
        writeCC4(b, 20, "avc1");
        return b;
    }

    // ── moov 박스 ─────────────────────────────────────────────────────────
    private byte[] buildMoov(VideoParams vp, MdatIndex idx,
                              int sc, int ts, int fd, long dur) throws IOException {
        // Holds the movie header followed by the single video track.
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildMvhd(dur, ts));
        m.write(buildTrak(vp, idx, sc, ts, fd, dur));
        return boxWrap("moov", m.toByteArray());
    }

    // ── mvhd ──────────────────────────────────────────────────────────────
    private byte[] buildMvhd(long dur, int ts) {
        // Version 0 layout with a fixed 108 bytes. p tracks the write position, and fields left
        // untouched stay zero from array initialisation.
        byte[] b = new byte[108];
        int  p = 0;
        writeBE32(b, p, 108);      p += 4;
        writeCC4(b, p, "mvhd");   p += 4;
        // One version byte and three flag bytes, all zero.
        b[p++] = 0;               p += 3; // version + flags
        writeBE32(b, p, nowSecs()); p += 4; // creation
        writeBE32(b, p, nowSecs()); p += 4; // modification
        writeBE32(b, p, ts);      p += 4; // timescale
        // The duration is clamped to the int range before being written as 32 bits.
        writeBE32(b, p, (int)Math.min(dur, Integer.MAX_VALUE)); p += 4; // duration
        writeBE32(b, p, 0x00010000); p += 4; // rate 1.0
        writeBE16(b, p, 0x0100);  p += 2; // volume 1.0
        p += 10;                           // reserved
        // Nine fixed-point matrix entries forming the identity transform.
        writeBE32(b, p, 0x00010000); p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0x00010000); p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0);       p += 4;
        writeBE32(b, p, 0x40000000); p += 4;
        p += 24;                          // pre_defined
        // The next free track id is 2, since the only track uses id 1.
        writeBE32(b, p, 2);              // next_track_id
        return b;
    }

    // ── trak ──────────────────────────────────────────────────────────────
    private byte[] buildTrak(VideoParams vp, MdatIndex idx,
                              int sc, int ts, int fd, long dur) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(buildTkhd(vp.width, vp.height, dur));
        t.write(buildMdia(vp, idx, sc, ts, fd, dur));
        return boxWrap("trak", t.toByteArray());
    }

    // ── tkhd ──────────────────────────────────────────────────────────────
    private byte[] buildTkhd(int w, int h, long dur) {
        // Version 0 layout with a fixed 92 bytes; flags 3 mark the track enabled and in the movie.
        byte[] b = new byte[92];
        int p = 0;
        writeBE32(b, p, 92); p += 4;
        writeCC4(b, p, "tkhd"); p += 4;
        b[p++]=0; b[p++]=0; b[p++]=0; b[p++]=3; // version+flags(track enabled+in movie)
        writeBE32(b, p, nowSecs()); p += 4;
        writeBE32(b, p, nowSecs()); p += 4;
        writeBE32(b, p, 1); p += 4;           // track_id
        p += 4;                                 // reserved
        writeBE32(b, p, (int)Math.min(dur, Integer.MAX_VALUE)); p += 4; // duration
        p += 8;                                 // reserved[2]
        writeBE16(b, p, 0); p += 2;            // layer
        writeBE16(b, p, 0); p += 2;            // alternate group
        writeBE16(b, p, 0); p += 2;            // volume (0 for video)
        p += 2;                                 // reserved
        writeBE32(b, p, 0x00010000); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0x00010000); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0); p += 4;
        writeBE32(b, p, 0x40000000); p += 4;
        // Width and height are 16.16 fixed-point values; for example, 1920 << 16 = 0x07800000.
        writeBE32(b, p, w << 16); p += 4;      // 16.16 fixed
        writeBE32(b, p, h << 16);
        return b;
    }

    // ── mdia ──────────────────────────────────────────────────────────────
    private byte[] buildMdia(VideoParams vp, MdatIndex idx,
                              int sc, int ts, int fd, long dur) throws IOException {
        // Holds the media header, the handler and the media information, in that order.
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildMdhd(dur, ts));
        m.write(buildHdlr());
        m.write(buildMinf(vp, idx, sc, fd));
        return boxWrap("mdia", m.toByteArray());
    }

    // ── mdhd ──────────────────────────────────────────────────────────────
    private byte[] buildMdhd(long dur, int ts) {
        // Version 0 layout of 32 bytes with the version and flags left zero. It uses the same
        // timescale and duration as mvhd, so track and movie times agree.
        byte[] b = new byte[32];
        writeBE32(b, 0, 32);
        writeCC4(b, 4, "mdhd");
        writeBE32(b, 12, nowSecs());
        writeBE32(b, 16, nowSecs());
        writeBE32(b, 20, ts);
        writeBE32(b, 24, (int)Math.min(dur, Integer.MAX_VALUE));
        b[28]=(byte)0x55; b[29]=(byte)0xC4; // 'und' 언어코드
        return b;
    }

    // ── hdlr ──────────────────────────────────────────────────────────────
    private byte[] buildHdlr() throws IOException {
        // Handler type 'vide' with a null-terminated name; boxWrap adds the size and type header.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[8]);              // version+flags+pre_defined
        b.write("vide".getBytes());
        b.write(new byte[12]);             // reserved
        b.write("VideoHandler\0".getBytes());
        return boxWrap("hdlr", b.toByteArray());
    }

    // ── minf ──────────────────────────────────────────────────────────────
    private byte[] buildMinf(VideoParams vp, MdatIndex idx,
                              int sc, int fd) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(buildVmhd());
        m.write(buildDinf());
        m.write(buildStbl(vp, idx, sc, fd));
        return boxWrap("minf", m.toByteArray());
    }

    // ── vmhd ──────────────────────────────────────────────────────────────
    private byte[] buildVmhd() {
        // 20-byte box with flags 1 in its last flag byte; graphics mode and colour stay zero.
        byte[] b = new byte[20];
        writeBE32(b, 0, 20);
        writeCC4(b, 4, "vmhd");
        b[11] = 1; // flags = 1 (no lean ahead)
        return b;
    }

    // ── dinf ──────────────────────────────────────────────────────────────
    private byte[] buildDinf() throws IOException {
        // One data reference whose 'url ' entry has flags 1, which marks the media data as being
        // in this same file.
        byte[] url = new byte[12];
        writeBE32(url, 0, 12);
        writeCC4(url, 4, "url ");
        url[11] = 1; // flags= self-contained
        ByteArrayOutputStream dref = new ByteArrayOutputStream();
        dref.write(new byte[4]); be32s(dref, 1); // version, count=1
        dref.write(url);
        return boxWrap("dinf", boxWrap("dref", dref.toByteArray()));
    }

    // ── stbl ──────────────────────────────────────────────────────────────
    private byte[] buildStbl(VideoParams vp, MdatIndex idx,
                              int sc, int fd) throws IOException {
        // Sample tables in the order stsd, stts, stss, stsc, stsz, stco. Only one stco (co64 past
        // 4 GB) is created, and patchStco fills the first such box it finds in moov.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(buildStsd(vp, idx));
        s.write(buildStts(sc, fd));
        s.write(buildStss(idx.keyFrames));
        s.write(buildStsc());
        s.write(buildStsz(idx.sampleSizes));
        s.write(buildStcoPlaceholder(sc, idx.co64));
        return boxWrap("stbl", s.toByteArray());
    }

    // ── stsd ──────────────────────────────────────────────────────────────
    private byte[] buildStsd(VideoParams vp, MdatIndex idx) throws IOException {
        // One avc1 visual sample entry, built from the fixed visual fields followed by the avcC
        // box.
        byte[] avcC = buildAvcC(idx);

        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(new byte[6]);          // reserved
        be16s(a, 1);                   // data_reference_index
        a.write(new byte[16]);         // pre_defined + reserved
        be16s(a, vp.width);
        be16s(a, vp.height);
        be32s(a, 0x00480000);          // horiz resolution 72dpi
        be32s(a, 0x00480000);          // vert resolution
        be32s(a, 0);                   // reserved
        be16s(a, 1);                   // frame_count
        a.write(new byte[32]);         // compressorname
        be16s(a, 0x0018);              // depth
        be16s(a, 0xFFFF);              // pre_defined
        a.write(avcC);

        ByteArrayOutputStream sd = new ByteArrayOutputStream();
        sd.write(new byte[4]);         // version+flags
        be32s(sd, 1);                  // entry_count
        sd.write(boxWrap("avc1", a.toByteArray()));
        return boxWrap("stsd", sd.toByteArray());
    }

    // ── avcC (AVCDecoderConfigurationRecord) ──────────────────────────────
    private byte[] buildAvcC(MdatIndex idx) throws IOException {
        // SPS/PPS가 없으면 기본 Baseline SPS 사용
        byte[] sps = (idx.spsNals.isEmpty()) ? new byte[]{0x67,0x42,(byte)0xC0,0x1E,(byte)0xD9,0x00,(byte)0xA0,0x47,(byte)0xFE,(byte)0xC8} : idx.spsNals.get(0);
        // When no SPS or PPS was captured, fixed built-in NAL bytes are used instead. Profile,
        // compatibility and level below are copied from bytes 1 to 3 of whichever SPS is chosen.
        byte[] pps = (idx.ppsNals.isEmpty()) ? new byte[]{0x68,(byte)0xCE,0x38,(byte)0x80} : idx.ppsNals.get(0);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);           // configurationVersion
        b.write(sps[1]);      // profile_idc
        b.write(sps[2]);      // profile_compatibility
        b.write(sps[3]);      // level_idc
        // The low two bits set to 3 declare 4-byte length prefixes, which must match writeAvccNal.
        b.write(0xFF);        // reserved(6) + lengthSizeMinusOne(2) = 3 → 4byte length
        b.write(0xE1);        // reserved(3) + numOfSPS(5) = 1
        be16s(b, sps.length);
        b.write(sps);
        b.write(1);           // numOfPPS
        be16s(b, pps.length);
        b.write(pps);
        return boxWrap("avcC", b.toByteArray());
    }

    // ── stts ──────────────────────────────────────────────────────────────
    private byte[] buildStts(int sc, int fd) throws IOException {
        // A single entry gives every sample the same duration fd; for example, 300 samples each
        // 3000 ticks long.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]); // version+flags
        be32s(b, 1);          // entry_count=1
        be32s(b, sc);         // sample_count
        be32s(b, fd);         // sample_delta
        return boxWrap("stts", b.toByteArray());
    }

    // ── stss ──────────────────────────────────────────────────────────────
    private byte[] buildStss(List<Integer> kf) throws IOException {
        // Lists keyframe sample numbers, 1-based, in the ascending order in which they were added.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);          // version+flags
        be32s(b, kf.size());           // entry_count
        for (int k : kf) be32s(b, k);
        return boxWrap("stss", b.toByteArray());
    }

    // ── stsc ──────────────────────────────────────────────────────────────
    private byte[] buildStsc() throws IOException {
        // A single entry puts exactly one sample in every chunk, so stco needs one offset per
        // sample.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);           // version+flags
        be32s(b, 1);                    // entry_count=1
        be32s(b, 1);                    // first_chunk
        be32s(b, 1);                    // samples_per_chunk=1
        be32s(b, 1);                    // sample_desc_index
        return boxWrap("stsc", b.toByteArray());
    }

    // ── stsz ──────────────────────────────────────────────────────────────
    private byte[] buildStsz(List<Integer> sizes) throws IOException {
        // sample_size 0 means each sample's size is listed individually, in write order.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);           // version+flags
        be32s(b, 0);                    // sample_size=0 (variable)
        be32s(b, sizes.size());         // sample_count
        for (int s : sizes) be32s(b, s);
        return boxWrap("stsz", b.toByteArray());
    }

    // ── stco placeholder (오프셋은 나중에 patchStco로 수정) ──────────────
    private byte[] buildStcoPlaceholder(int count, boolean co64) throws IOException {
        // Reserves 4 bytes per offset as zeros, 8 for co64, so patchStco can fill them in place
        // without changing moov's length.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[4]);           // version+flags
        be32s(b, count);
        for (int i = 0; i < (co64 ? 2 * count : count); i++) be32s(b, 0); // 나중에 채울 자리
        return boxWrap(co64 ? "co64" : "stco", b.toByteArray());
    }

    // ── stco 오프셋 패치 ──────────────────────────────────────────────────
    private void patchStco(byte[] moov, List<Integer> sizes, long mdatStart) {
        // 'stco' 문자열을 moov에서 탐색해 엔트리 오프셋 채움
        for (int i = 0; i < moov.length - 4; i++) {
            // Finds the first 'stco' or 'co64' bytes in moov. entry_count sits 8 bytes later, after
            // the version and flags, and the entries follow it. Offsets accumulate sample sizes:
            // sizes [1000, 800] from 5032 give 5032 and 6032.
            boolean co64 = moov[i]=='c' && moov[i+1]=='o' && moov[i+2]=='6' && moov[i+3]=='4';
            if (co64 || (moov[i]=='s' && moov[i+1]=='t' && moov[i+2]=='c' && moov[i+3]=='o')) {
                int countOff = i + 4 + 4; // 'stco'(4) + version/flags(4)
                int count    = readBE32(moov, countOff);
                int entOff   = countOff + 4;
                long cum = mdatStart;
                for (int k = 0; k < count && k < sizes.size(); k++) {
                    if (co64) {
                        writeBE32(moov, entOff + k * 8, (int)(cum >>> 32));
                        writeBE32(moov, entOff + k * 8 + 4, (int) cum);
                    } else {
                        writeBE32(moov, entOff + k * 4, (int) cum);
                    }
                    cum += sizes.get(k);
                }
                return;
            }
        }
        // Reached only when moov contains no 'stco' or 'co64' bytes; the offsets then stay zero.
        System.err.println("WARNING: stco box not found for offset patching!");
    }

    // ══════════════════════════════════════════════════════════════════════
    // SPS 파서 — H.264 NAL 해상도/FPS 추출
    // ══════════════════════════════════════════════════════════════════════
    private VideoParams parseSps(byte[] data, int offset, int size) {
        // Reads SPS fields in bitstream order, skipping most of them, to get the macroblock
        // dimensions, cropping and any VUI timing. The reader starts after the 1-byte NAL header.
        BitReader br = new BitReader(data, offset + 1, size - 1); // NAL 헤더 1바이트 건너뜀
        int profileIdc = (int) br.readBits(8);
        /* constraints */  br.readBits(8);
        int levelIdc   = (int) br.readBits(8);
        ueGolomb(br); // seq_parameter_set_id

        // These profiles carry chroma format, bit-depth fields and optional scaling lists, which
        // must be consumed to reach later fields. There are 8 scaling lists, or 12 when chroma
        // format is 3; the first 6 have 16 coefficients and the rest 64.
        if (profileIdc==100||profileIdc==110||profileIdc==122||profileIdc==244
                ||profileIdc==44||profileIdc==83||profileIdc==86||profileIdc==118||profileIdc==128) {
            int cf = ueGolomb(br);
            if (cf == 3) br.readBits(1); // separate_colour_plane_flag
            ueGolomb(br); ueGolomb(br);
            br.readBits(1);
            if (br.readBits(1)==1) {
                int cnt = (cf!=3)?8:12;
                for (int i=0;i<cnt;i++)
                    if (br.readBits(1)==1) skipSL(br,(i<6)?16:64);
            }
        }
        ueGolomb(br); // log2_max_frame_num_minus4
        // pic_order_cnt_type 0 adds one ue(v). Type 1 adds a flag, two se(v) values, a count and
        // that many se(v) values. Type 2 adds nothing.
        int pocType = ueGolomb(br);
        if (pocType==0) ueGolomb(br);
        else if (pocType==1) {
            br.readBits(1); seGolomb(br); seGolomb(br);
            int n=ueGolomb(br); for(int i=0;i<n;i++) seGolomb(br);
        }
        ueGolomb(br); // max_num_ref_frames
        br.readBits(1); // gaps_in_frame_num_allowed

        // Both values are coded minus one, in macroblock units for width and map units for height.
        int pw  = ueGolomb(br)+1;
        int ph  = ueGolomb(br)+1; // map unit 기준
        int fmo = (int)br.readBits(1);
        if (fmo==0) br.readBits(1);
        br.readBits(1); // direct_8x8_inference

        int width  = pw*16;
        // Each map unit is 16 rows, doubled when frame_mbs_only_flag is 0. Example: ph 68 with fmo
        // 1 gives 1088, and ph 34 with fmo 0 also gives 1088.
        int height = ph*16*(2-fmo); // frame_mbs_only_flag 반전

        if (br.readBits(1)==1) { // frame_cropping_flag
            int cl=ueGolomb(br), cr=ueGolomb(br), ct=ueGolomb(br), cb=ueGolomb(br);
            // Crop offsets count in 2-sample units horizontally and 2×(2−fmo) vertically. Example:
            // height 1088, fmo 1, bottom crop 4 gives 1088 − 8 = 1080.
            width  -= (cl+cr)*2;
            height -= (ct+cb)*(2*(2-fmo));
        }

        // The rate stays at the default unless VUI timing info is present.
        int fpsNum=DEFAULT_FPS_NUM, fpsDen=DEFAULT_FPS_DEN;
        if (br.readBits(1)==1) { // vui_parameters_present
            if (br.readBits(1)==1) { // aspect_ratio_info_present
                int ar=(int)br.readBits(8);
                if (ar==255) br.readBits(32);
            }
            if (br.readBits(1)==1) br.readBits(1); // overscan_info
            if (br.readBits(1)==1) { // video_signal_type_present
                br.readBits(4);
                if (br.readBits(1)==1) br.readBits(24);
            }
            if (br.readBits(1)==1) { ueGolomb(br); ueGolomb(br); } // chroma_loc_info
            if (br.readBits(1)==1) {
                // fps = time_scale / (2 × num_units_in_tick), reduced by gcd. Example: 60000 and
                // 1001 give gcd(60000, 2002) = 2, so 30000/1001. A value at or above 2^31 turns
                // negative when cast to int, and the default rate is then kept.
                int nut=(int)br.readBits(32);
                int tsc=(int)br.readBits(32);
                br.readBits(1);
                if (nut>0&&tsc>0) { int g=gcd(tsc,2*nut); fpsNum=tsc/g; fpsDen=(2*nut)/g; }
            }
        }
        return new VideoParams(width, height, fpsNum, fpsDen);
    }

    /**
     * Only consumes scaling-list bits, and the values are discarded. Once a computed next value is
     * 0, the remaining coefficients read no further bits.
     */
    private void skipSL(BitReader br, int size) {
        int last=8,next=8;
        for(int i=0;i<size;i++){if(next!=0)next=(last+seGolomb(br)+256)%256;last=next==0?last:next;}
    }

    // ══════════════════════════════════════════════════════════════════════
    // 공통 유틸리티
    // ══════════════════════════════════════════════════════════════════════
    private int ueGolomb(BitReader br) {
        // ue(v): count the zero bits before a 1, then read that many bits; the value is 2^lz − 1
        // plus those bits. Example: 00101 gives lz 2 and bits 01, so 3 + 1 = 4. The count stops
        // where the data ends, since reads past it return zeros.
        int lz=0; while(br.readBits(1)==0 && br.bp<br.max) lz++;
        if(lz==0) return 0;
        return (1<<lz)-1+(int)br.readBits(lz);
    }

    /**
     * Maps a ue(v) code to a signed value: 1 → 1, 2 → −1, 3 → 2, 4 → −2.
     */
    private int seGolomb(BitReader br) {
        int v=ueGolomb(br); return ((v&1)==0)?-(v>>1):((v+1)>>1);
    }

    /**
     * Prepends an 8-byte header whose size counts the header plus the payload; the boxes nest by
     * wrapping already-built children.
     */
    private byte[] boxWrap(String fc, byte[] payload) {
        byte[] b = new byte[8+payload.length];
        writeBE32(b,0,b.length);
        writeCC4(b,4,fc);
        System.arraycopy(payload,0,b,8,payload.length);
        return b;
    }

    /**
     * Big-endian writers into arrays and streams; unsigned shifts and the byte or 0xFF mask keep
     * only the intended 8 bits per byte.
     */
    private void writeBE32(byte[] b,int o,int v){b[o]=(byte)(v>>>24);b[o+1]=(byte)(v>>>16);b[o+2]=(byte)(v>>>8);b[o+3]=(byte)v;}
    private void writeBE16(byte[] b,int o,int v){b[o]=(byte)(v>>>8);b[o+1]=(byte)v;}
    private void writeCC4(byte[] b,int o,String s){for(int i=0;i<4;i++)b[o+i]=(byte)s.charAt(i);}
    private void be32s(OutputStream o,int v)throws IOException{o.write((v>>>24)&0xFF);o.write((v>>>16)&0xFF);o.write((v>>>8)&0xFF);o.write(v&0xFF);}
    private void be16s(OutputStream o,int v)throws IOException{o.write((v>>>8)&0xFF);o.write(v&0xFF);}
    private int  readBE32(byte[] b,int o){return((b[o]&0xFF)<<24)|((b[o+1]&0xFF)<<16)|((b[o+2]&0xFF)<<8)|(b[o+3]&0xFF);}
    /**
     * Unix seconds plus a fixed offset, truncated to int, used for the creation and modification
     * fields.
     */
    private int  nowSecs(){return(int)(System.currentTimeMillis()/1000+2082844800L);}
    /**
     * Euclid's algorithm; gcd(x, 0) = x.
     */
    private int  gcd(int a,int b){return b==0?a:gcd(b,a%b);}

    // ══════════════════════════════════════════════════════════════════════
    // 내부 데이터 클래스
    // ══════════════════════════════════════════════════════════════════════

    /** 파일 내 NAL 단위의 위치 정보 (데이터는 저장 안 함) */
    static class NalEntry {
        /**
         * type is the low 5 bits of the header. size runs from the header byte to just before the
         * next start code and is filled in after the scan. scLen (3 or 4) lets the next entry
         * locate where its start code begins.
         */
        int  type, size, scLen;
        long absStart; // 시작코드 직후 (1바이트 타입 위치)
        NalEntry(int t, long s, int sc) { type=t; absStart=s; scLen=sc; }
    }

    /**
     * Mutable holder; extractVideoParams may overwrite the parsed width, height and rate with
     * defaults before returning it.
     */
    static class VideoParams {
        int width, height, fpsNum, fpsDen;
        byte[] spsNalData, ppsNalData;
        VideoParams(int w,int h,int fn,int fd){width=w;height=h;fpsNum=fn;fpsDen=fd;}
    }

    /**
     * sampleSizes.get(i) is the byte size of sample i+1 in the temp file; keyFrames holds 1-based
     * sample numbers.
     */
    static class MdatIndex {
        List<Integer> sampleSizes = new ArrayList<>();
        List<Integer> keyFrames   = new ArrayList<>();
        List<byte[]>  spsNals     = new ArrayList<>();
        List<byte[]>  ppsNals     = new ArrayList<>();
        /** Set by writeMp4 when a chunk offset may pass 4 GB, so the offsets go in co64. */
        boolean co64;
    }

    // ══════════════════════════════════════════════════════════════════════
    // 비트 리더 (Exp-Golomb 디코딩용)
    // ══════════════════════════════════════════════════════════════════════
    static class BitReader {
        /**
         * bp is the current byte index, bit the position within it counted from the most
         * significant bit, and max the exclusive end.
         */
        private final byte[] d;
        private int bp, bit, max;
        BitReader(byte[] data, int start, int len) { d=data; bp=start; bit=0; max=start+len; }
        /**
         * Reads bits most significant first. At the end of data it returns the bits gathered so
         * far without error, so asking for 8 bits with 3 left returns a 3-bit value.
         */
        long readBits(int n) {
            long v=0;
            for(int i=0;i<n;i++){
                if(bp>=max)return v;
                v=(v<<1)|((d[bp]>>(7-bit))&1);
                if(++bit==8){bit=0;bp++;}
            }
            return v;
        }
    }
}
