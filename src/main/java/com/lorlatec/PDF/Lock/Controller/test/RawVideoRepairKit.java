/*
 * Rebuilds a playable MP4 from a damaged recording by two routes, using an intact reference
 * recording. main first hands both files to repairWithFFmpeg, which runs an external ffmpeg binary
 * twice: once to pull the video out as a raw H.264 stream, and once to rewrap that stream into
 * MP4. main then walks the reference file's top-level boxes to find its 'moov' box and scans the
 * damaged file for 00 00 00 01 start codes. It passes those offsets to remuxWithJCodec, which
 * rewrites the sample tables of a JCodec copy of the reference's video track and writes ftyp,
 * mdat and moov to the output file; the ffmpeg route's result is kept beside it.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.ChunkOffsets64Box;
import org.jcodec.containers.mp4.boxes.ChunkOffsetsBox;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.SampleToChunkBox;
import org.jcodec.containers.mp4.boxes.SampleToChunkBox.SampleToChunkEntry;
import org.jcodec.containers.mp4.boxes.TimeToSampleBox;
import org.jcodec.containers.mp4.boxes.TimeToSampleBox.TimeToSampleEntry;
import org.jcodec.containers.mp4.boxes.TrakBox;

public class RawVideoRepairKit {

    public static void main(String[] args) {
        // The same three locations are held both as Path and as File. The Path forms feed the scan
        // stages and the final message, and the File forms go to the two repair routes.
        Path refPath = Paths.get("D:/DebugTest/Sources/Corrupt video/Reference__VID00001.MP4");
        Path brokenPath = Paths.get("D:/DebugTest/Sources/Corrupt video/Corrupted____VID00001a.MP4");
        Path outputPath = Paths.get("D:/DebugTest/Destination/video/Raw_Fixed.mp4");

        File refFile = new File("D:/DebugTest/Sources/Corrupt video/Reference__VID00001.MP4");
        File brokenFile = new File("D:/DebugTest/Sources/Corrupt video/Corrupted____VID00001a.MP4");
        File outFile = new File("D:/DebugTest/Destination/video/Raw_Fixed.mp4");

        // Returns nothing and prints its own failures, so the staged analysis below runs whatever
        // the ffmpeg route produced. Its file lies beside outFile, so the remux does not replace it.
        repairWithFFmpeg(brokenFile, refFile, new File(outFile.getParentFile(), "Raw_Fixed_ffmpeg.mp4"));

        try {
            System.out.println("=========================================================");
            System.out.println("STAGE 1: Analyzing Reference Video Byte Structure...");
            System.out.println("=========================================================");
            // Extract and track the header configuration from the perfect reference
            byte[] referenceHeader = extractAndAnalyzeMoovConfig(refPath.toFile());
            // Null means the box walk reached a 64-bit-sized box, a zero-sized box or the end of
            // the file without meeting 'moov'.
            if (referenceHeader == null) {
                System.err.println("[-] FATAL: Failed to parse structural profile from reference video.");
                return;
            }
            System.out.println("[+] SUCCESS: Reference 'moov' atom extracted. Size: " + referenceHeader.length + " bytes.");

            System.out.println("\n=========================================================");
            System.out.println("STAGE 2: Scanning Corrupt File for Video Bitstreams...");
            System.out.println("=========================================================");
            // Scan for raw [00 00 00 01] H.264 start codes
            List<Long> frameOffsets = scanAndProfileFrameSignatures(brokenPath.toFile());
            // An empty list means no 00 00 00 01 sequence occurs anywhere in the damaged file, so
            // there is nothing to size or offset.
            if (frameOffsets.isEmpty()) {
                System.err.println("[-] FATAL: No raw H.264 frame start codes found. The file payload might be zeroed out.");
                return;
            }
            System.out.println("[+] SUCCESS: Located " + frameOffsets.size() + " recoverable media frames.");

            System.out.println("\n=========================================================");
            System.out.println("STAGE 3: Assembling & Aligning Output Container...");
            System.out.println("=========================================================");
            // Only the presence of the reference 'moov' bytes is checked above. The remux parses
            // the reference again through JCodec and does not use those bytes.
            remuxWithJCodec(refFile, brokenFile, frameOffsets, outFile);

            System.out.println("\n[+] PROCESS COMPLETE: File saved to: " + outputPath.toAbsolutePath());
            System.out.println("=========================================================");

        } catch (IOException e) {
            System.err.println("\n[-] CRITICAL I/O ERROR: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // Non-I/O failures, such as a missing video track or a missing mdia/minf/stbl level
            // during the remux, are rethrown unchecked and end main with a stack trace.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses Reference video box-by-box to locate and track 'moov' atom location.
     */
    private static byte[] extractAndAnalyzeMoovConfig(File file) throws IOException {
        // Walks boxes at the top level only, reading an 8-byte header each time: a 4-byte size and
        // a 4-byte type. Returns the payload of the first 'moov' box found. Otherwise it jumps
        // ahead by the rest of the box. For example, a 32-byte 'ftyp' at byte 0 puts the next
        // header read at byte 32.
        try (FileInputStream fis = new FileInputStream(file);
             FileChannel channel = fis.getChannel()) {

            // One 8-byte buffer is reused for every header. It is flipped before parsing and
            // cleared at the end of each pass so the next read refills all 8 bytes.
            ByteBuffer headerBuffer = ByteBuffer.allocate(8);
            while (channel.read(headerBuffer) > 0) {
                headerBuffer.flip();
                // ByteBuffer reads big-endian by default, which matches how MP4 box sizes are
                // stored.
                int size = headerBuffer.getInt();

                byte[] typeBytes = new byte[4];
                headerBuffer.get(typeBytes);
                String type = new String(typeBytes);

                System.out.printf("    Found Atom: Type='%s' | Total Size=%d bytes\n", type, size);

                if ("moov".equals(type)) {
                    // The size field counts the 8 header bytes, so the returned array holds only
                    // the payload. A 'moov' of 5000 bytes yields 4992 bytes, and that is the
                    // length main prints.
                    byte[] moovData = new byte[size - 8];
                    ByteBuffer dataBuffer = ByteBuffer.wrap(moovData);
                    channel.read(dataBuffer);

                    // Diagnostic on moov content
                    String moovHexDump = bytesToHexSample(moovData, 128);
                    System.out.println("    [Diagnostic] Inspection of 'moov' start bytes: " + moovHexDump);

                    // The box-name checks search only the first 5000 payload bytes as ASCII, so a
                    // table that starts further in is reported as absent.
                    String asciiMoov = new String(moovData, 0, Math.min(moovData.length, 5000), "US-ASCII");
                    System.out.println("    [Diagnostic] Contains Sample Table (stbl)? " + asciiMoov.contains("stbl"));
                    System.out.println("    [Diagnostic] Contains Chunk Offsets (stco)? " + asciiMoov.contains("stco"));
                    System.out.println("    [Diagnostic] Contains 64-bit Offsets (co64)? " + asciiMoov.contains("co64"));
                    System.out.println("    [Diagnostic] Contains Sample Sizes  (stsz)? " + asciiMoov.contains("stsz"));

                    return moovData;
                }

                // Skips the remaining payload relative to the current position, which already sits
                // just past the 8-byte header.
                if (size > 8) {
                    channel.position(channel.position() + (size - 8));
                } else if (size == 1) {
                    System.err.println("    [-] Warning: Atom uses 64-bit size layout (not parsed in this tool)");
                    break;
                } else if (size == 0) {
                    System.out.println("    [-] Info: Reached end of sequential atom structures.");
                    break;
                }
                headerBuffer.clear();
            }
        }
        return null;
    }

    /**
     * Scans the raw binary bitstream for frame start signature sequences [00 00 00 01].
     */
    private static List<Long> scanAndProfileFrameSignatures(File file) throws IOException {
        // Reads the file one byte at a time through a buffered stream and records where each 00 00
        // 00 01 sequence begins. The returned offsets are in ascending file order.
        List<Long> offsets = new ArrayList<>();
        long fileLength = file.length();
        System.out.println("    Target File Physical Size: " + fileLength + " bytes.");

        // Sliding window reader to track signature byte sequences
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            long currentPos = 0;
            int b;
            int window = 0;

            while ((b = bis.read()) != -1) {
                // The int keeps the last four bytes read. Each shift drops the oldest byte. The
                // value equals 1 exactly when those four bytes are 00 00 00 01.
                window = (window << 8) | (b & 0xFF);
                if (window == 0x00000001) {
                    // The match completes on its fourth byte, so it starts three bytes earlier. If
                    // bytes 10 to 13 are 00 00 00 01, the match fires at currentPos 13 and records
                    // 10. A run such as 00 00 00 00 01 yields one offset, at its last four bytes.
                    offsets.add(currentPos - 3); // Store start of the signature
                }
                currentPos++;
            }
        }

        if (!offsets.isEmpty()) {
            System.out.println("    [Telemetry] First frame discovered at byte position: " + offsets.get(0));
            System.out.println("    [Telemetry] Last frame discovered at byte position: " + offsets.get(offsets.size() - 1));

            // The spread runs from the first start code to the last. For example, first 40 and
            // last 1,000,040 in a 2,000,000-byte file give 1,000,000 bytes, or 50.00%.
            long payloadSpread = offsets.get(offsets.size() - 1) - offsets.get(0);
            double usagePercentage = ((double) payloadSpread / fileLength) * 100.0;
            System.out.printf("    [Telemetry] Active media frame distribution spread: %d bytes (%.2f%% of file volume)\n",
                    payloadSpread, usagePercentage);
        }
        return offsets;
    }

    /**
     * Diagnostic helper to dump file structure atoms as they write to disk.
     * Includes deep logs to trace the final container layout.
     */
    private static void buildRepairedFileWithTelemetry(File brokenFile, byte[] refHeader, List<Long> frameOffsets, File outFile) throws IOException {
        if (outFile.exists()) {
            System.out.println("    [Clean-up] Clearing pre-existing target file destination...");
            outFile.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(outFile);
             FileInputStream fis = new FileInputStream(brokenFile)) {

            // Write 'ftyp' atom (24 bytes total standard block)
            byte[] ftypBox = new byte[]{
                    0x00, 0x00, 0x00, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0x00, 0x00, 0x00, 0x00, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'
            };
            fos.write(ftypBox);
            System.out.println("    -> Appended 24-byte standard 'ftyp' block wrapper.");

            // Write 'mdat' atom header structure (size left at zero for now, patched later)
            long mdatSizeOffset = fos.getChannel().position();
            byte[] mdatHeader = new byte[]{0, 0, 0, 0, 'm', 'd', 'a', 't'};
            fos.write(mdatHeader);
            long mdatDataStart = fos.getChannel().position();
            System.out.println("    -> Transferring frame payloads into destination 'mdat' pool...");

            // Transfer physical playbacks data into the output pool
            byte[] buffer = new byte[131072];
            long rawBytesCloned = 0;
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                rawBytesCloned += bytesRead;
            }

            long mdatDataEnd = fos.getChannel().position();
            System.out.println("    -> Cloned " + rawBytesCloned + " raw bitstream bytes into 'mdat'.");

            // Patch physical payload size value directly into the mdat header array
            long totalMdatSize = mdatDataEnd - mdatSizeOffset;
            fos.getChannel().position(mdatSizeOffset);
            ByteBuffer sizeBuf = ByteBuffer.allocate(4).putInt((int) totalMdatSize);
            sizeBuf.flip();
            fos.getChannel().write(sizeBuf);
            System.out.printf("    -> Patched 'mdat' atom size header field with real length: %d bytes.\n", totalMdatSize);

            // Seek back to end of file blocks to append moov metadata blocks
            fos.getChannel().position(mdatDataEnd);
            int totalMoovSize = refHeader.length + 8;
            ByteBuffer moovHeaderBuf = ByteBuffer.allocate(8);
            moovHeaderBuf.putInt(totalMoovSize);
            moovHeaderBuf.put("moov".getBytes("US-ASCII"));
            moovHeaderBuf.flip();
            fos.getChannel().write(moovHeaderBuf);
            fos.write(refHeader);
            System.out.printf("    -> Injected synthesized 'moov' block wrapper at file tail (%d bytes total).\n", totalMoovSize);

            // Highlight key matching checks for player compatibility debugging
            System.out.println("\n    [Mux Checker Log]");
            System.out.println("    - Expected Offset Drift: First frame offset read was at " + frameOffsets.get(0));
            System.out.println("    - Your file expects frames to be shifted forward by exactly +" + mdatDataStart + " bytes because of the new 'ftyp'+'mdat' wrappers.");
            System.err.println("    - [ALERT] Your copied 'moov' atom is instructing the media player to find frames using old tables that are short by approximately " + mdatDataStart + " bytes!");
        }
    }

    // Helper to log sample metadata values as hex digits
    private static String bytesToHexSample(byte[] bytes, int maxLength) {
        // Formats at most maxLength bytes as two-digit uppercase hex, each followed by a space,
        // and adds "..." only when bytes were left out. For example, {0x00, 0x1F, 0xAB} with a
        // limit of 128 gives "00 1F AB ".
        StringBuilder sb = new StringBuilder();
        int end = Math.min(bytes.length, maxLength);
        for (int i = 0; i < end; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        if (bytes.length > maxLength) sb.append("...");
        return sb.toString();
    }

    /**
     * Takes the reference's first video track and overwrites its stsz sizes and its stco offsets,
     * one entry per start code. The damaged file is copied whole into mdat after a fixed ftyp, and
     * the edited moov tree is appended at the end. Each table entry must point into the copied
     * bytes, which is why the offsets are shifted by the exact length of the bytes written before
     * the copy.
     */
    private static void remuxWithJCodec(File refFile, File brokenFile, List<Long> frameOffsets, File outFile) throws Exception {
        // 1. Parse the structural metadata model tree from the reference document
        System.out.println("[+] Parsing reference metadata model tree...");
        MovieBox moov = MP4Util.parseMovie(refFile);
        TrakBox videoTrack = null;

        // Only the first track reporting isVideo is used. Any other tracks stay in the moov tree
        // unchanged.
        for (TrakBox trak : moov.getTracks()) {
            if (trak.isVideo()) {
                videoTrack = trak;
                break;
            }
        }

        if (videoTrack == null) {
            throw new IllegalArgumentException("Could not extract a valid video track layout pattern.");
        }

        System.out.println("[+] Modifying sample chunk and size parameters...");

        // Grab nodes in the path to the timing tables
        NodeBox mdia = NodeBox.findAllPath(videoTrack, NodeBox.class, new String[]{"mdia"})[0];
        NodeBox minf = NodeBox.findAllPath(mdia, NodeBox.class, new String[]{"minf"})[0];
        NodeBox stbl = NodeBox.findAllPath(minf, NodeBox.class, new String[]{"stbl"})[0];

        int frameCount = frameOffsets.size();
        int[] dynamicSizes = new int[frameCount];
        long brokenFileLength = brokenFile.length();

        // Calculate accurate individual frame matrix sizes by looking at subsequent offsets
        for (int i = 0; i < frameCount; i++) {
            long currentFrameStart = frameOffsets.get(i);
            // A frame's size is the distance to the next start code, and the last frame runs to
            // the end of the damaged file. Offsets [0, 500, 1200] in a 2000-byte file give sizes
            // [500, 700, 800].
            long nextFrameStart = (i == frameCount - 1) ? brokenFileLength : frameOffsets.get(i + 1);
            dynamicSizes[i] = (int) (nextFrameStart - currentFrameStart);
        }

        // Apply updated sample sizes directly to 'stsz' sample sizes table bounds layout
        SampleSizesBox[] stszResult = NodeBox.findAllPath(stbl, SampleSizesBox.class, new String[]{"stsz"});
        if (stszResult == null || stszResult.length == 0) {
            throw new RuntimeException("Could not locate the 'stsz' (Sample Sizes) block layout configuration.");
        }
        SampleSizesBox stsz = stszResult[0];
        stsz.setSizes(dynamicSizes);

        // Calculate the offset drift value by tracking target container layout rules
        // (Assuming ftyp = 24, mdat header = 8, pushing data start to offset 32; when an offset
        // would pass 4 GB, the mdat header takes 16 bytes and the offsets go in co64)
        boolean largeFile = brokenFileLength + 40 > 0xFFFFFFFFL;
        long containerOverheadShift = largeFile ? 40 : 32;
        long[] alignedOffsets = new long[frameCount];
        for (int i = 0; i < frameCount; i++) {
            alignedOffsets[i] = frameOffsets.get(i) + containerOverheadShift;
        }

        // Check Chunk Offset tables safely for valid array links before injecting updates
        ChunkOffsetsBox stco = null;
        ChunkOffsetsBox[] stcoResult = NodeBox.findAllPath(stbl, ChunkOffsetsBox.class, new String[]{"stco"});
        // When the stbl has no stco box, a new one holding the shifted offsets takes the place of
        // any co64. Otherwise the existing box's offsets are replaced. Past 4 GB a co64 takes
        // the place of both.
        if (largeFile) {
            stbl.removeChildren(new String[]{"stco", "co64"});
            stbl.add(ChunkOffsets64Box.createChunkOffsets64Box(alignedOffsets));
        } else if (stcoResult == null || stcoResult.length == 0) {
            // Construct a brand new box layout entry factory pattern if missing
            stco = ChunkOffsetsBox.createChunkOffsetsBox(alignedOffsets);
            stbl.removeChildren(new String[]{"co64"});
            stbl.add(stco);
        } else {
            stco = stcoResult[0];
            stco.setChunkOffsets(alignedOffsets);
        }

        // One sample per chunk, each lasting the reference's first sample duration, so stsc and
        // stts agree with stsz and the chunk offsets. The reference's sync and composition tables
        // number other samples, so they are dropped.
        TimeToSampleBox stts = NodeBox.findFirstPath(stbl, TimeToSampleBox.class, new String[]{"stts"});
        stbl.replace("stsc", SampleToChunkBox.createSampleToChunkBox(new SampleToChunkEntry[]{new SampleToChunkEntry(1, 1, 1)}));
        stbl.replace("stts", TimeToSampleBox.createTimeToSampleBox(new TimeToSampleEntry[]{
                new TimeToSampleEntry(frameCount, stts.getEntries()[0].getSampleDuration())}));
        stbl.removeChildren(new String[]{"stss", "ctts"});

        // 2. Build physical disk resources file layout blocks
        System.out.println("[+] Writing data pool container architecture to disk...");
        // Removes whatever an earlier run left at the output path.
        if (outFile.exists()) {
            outFile.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(outFile);
             FileInputStream fis = new FileInputStream(brokenFile)) {

            // Write skeletal ftyp blocks
            byte[] ftypBox = new byte[]{
                    0x00, 0x00, 0x00, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0x00, 0x00, 0x00, 0x00, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'
            };
            fos.write(ftypBox);

            // Write placeholder mdat header block info structure layout parameters; the 16-byte
            // form has size 1 and room for a 64-bit size after the type
            long mdatHeaderPos = fos.getChannel().position();
            byte[] mdatHeader = largeFile
                    ? new byte[]{0, 0, 0, 1, 'm', 'd', 'a', 't', 0, 0, 0, 0, 0, 0, 0, 0}
                    : new byte[]{0, 0, 0, 0, 'm', 'd', 'a', 't'};
            fos.write(mdatHeader);

            // Stream frames to output pool buffers
            byte[] buf = new byte[131072];
            long payloadSize = 0;
            int read;
            while ((read = fis.read(buf)) != -1) {
                fos.write(buf, 0, read);
                payloadSize += read;
            }

            long endPos = fos.getChannel().position();
            // The mdat size counts its own header. A 1,000,000-byte payload gives 1,000,008.
            long totalMdatBoxSize = payloadSize + mdatHeader.length;

            // Patch value header configurations
            fos.getChannel().position(mdatHeaderPos + (largeFile ? 8 : 0));
            // The size is written as four big-endian bytes through the channel at the saved header
            // position, or as eight after the type in the 16-byte form.
            ByteBuffer sizeBuffer = largeFile
                    ? ByteBuffer.allocate(8).putLong(totalMdatBoxSize)
                    : ByteBuffer.allocate(4).putInt((int) totalMdatBoxSize);
            sizeBuffer.flip();
            fos.getChannel().write(sizeBuffer);

            // 3. Serialize the updated JCodec moov object graph straight to the tail of the file
            fos.getChannel().position(endPos);
            System.out.println("[+] Serializing realigned moov metadata tree...");

            // Because JCodec writes natively to ByteBuffers, write the metadata box into a temp buffer
            // 16MB staging boundary, plus what the tables need
            ByteBuffer moovBuffer = ByteBuffer.allocate(16 * 1024 * 1024 + moov.estimateSize());
            moov.write(moovBuffer);
            moovBuffer.flip();
            fos.getChannel().write(moovBuffer);
        }

        System.out.println("[+] SUCCESS: Container realigned with correct frame sizes. Test file playback now.");
    }
    /**
     * Runs an external ffmpeg at a fixed path in two steps, linked by a file named
     * temp_salvaged.h264 in the damaged file's folder. It returns early on a failed first step or
     * an empty intermediate file. The finally block deletes the intermediate file on every path
     * out of the inner try.
     */
    public static void repairWithFFmpeg(File brokenFile, File refFile, File outFile) {
        try {
            System.out.println("=========================================================");
            System.out.println("LAUNCHING FF_MPEG CONCENTRIC STREAM REMUX...");
            System.out.println("=========================================================");

            if (outFile.exists()) {
                outFile.delete();
            }

            String ffmpegExecutablePath = "D:/PROJECTS/Kernel-PDF-Lock/bin/ffmpeg.exe";

            // 1. Create a temporary file for the intermediate bitstream step
            File intermediateRawFile = new File(brokenFile.getParent(), "temp_salvaged.h264");

            try {
                // STEP 1: Dump raw bitstream data, reading the input as raw H.264
                System.out.println("[*] Launching Step 1: Extracting raw bitstream...");
                // Forces the input to be read as raw H.264 with decode errors ignored and large
                // probe and analysis windows. The video is copied without re-encoding and audio is
                // dropped.
                ProcessBuilder pb1 = new ProcessBuilder(
                        ffmpegExecutablePath,
                        "-y",
                        "-err_detect", "ignore_err",
                        "-f", "h264",
                        "-probesize", "50M",
                        "-analyzeduration", "50M",
                        "-i", brokenFile.getAbsolutePath(),
                        "-c:v", "copy",
                        "-an",
                        intermediateRawFile.getAbsolutePath()
                );

                pb1.redirectErrorStream(true);
                // The child shares this process's console streams, so no output pipe needs
                // draining while waitFor blocks.
                pb1.inheritIO();

                Process process1 = pb1.start();
                int exitCode1 = process1.waitFor();

                if (exitCode1 != 0) {
                    System.err.println("[-] Step 1 failed with exit code " + exitCode1);
                    return;
                }

                // Verify the first step actually pulled data out
                if (!intermediateRawFile.exists() || intermediateRawFile.length() == 0) {
                    System.err.println("[-] Intermediate file was not created or is empty.");
                    return;
                }

                // STEP 2: Rewrap the clean bitstream into a valid MP4 container
                System.out.println("[*] Launching Step 2: Remuxing raw stream to MP4 container...");
                // -r and -f come before -i, so they apply to the raw input stream. +faststart
                // moves the moov box ahead of the media data in the output.
                ProcessBuilder pb2 = new ProcessBuilder(
                        ffmpegExecutablePath,
                        "-y",
                        "-r", "29.97", // Input frame rate assumed for the raw stream
                        "-f", "h264",
                        "-i", intermediateRawFile.getAbsolutePath(),
                        "-c:v", "copy",
                        "-movflags", "+faststart",
                        outFile.getAbsolutePath()
                );

                pb2.redirectErrorStream(true);
                pb2.inheritIO();

                Process process2 = pb2.start();
                int exitCode2 = process2.waitFor();

                if (exitCode2 == 0) {
                    System.out.println("[+] Success! Video recovered flawlessly.");
                } else {
                    System.err.println("[-] Step 2 failed with exit code " + exitCode2);
                }

            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                // Clean up temporary intermediate tracking artifacts
                if (intermediateRawFile.exists()) {
                    boolean deleted = intermediateRawFile.delete();
                    System.out.println("[*] Cleaned up temporary bitstream file: " + deleted);
                }
            }

        } catch (Exception e) {
            System.err.println("[-] Command line execution pipeline crashed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
