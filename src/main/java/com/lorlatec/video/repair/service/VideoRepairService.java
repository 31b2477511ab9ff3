/*
 * Runs video repair jobs in the background and tracks them in a process-wide map keyed by random
 * task IDs. initiateRepair stores task metadata, checks the license, and starts a thread that
 * first tries an ffmpeg stream copy into a _REPAIRED file, then verifies that file with ffprobe.
 * When the copy fails and a reference file was given, it falls back to untrunc. Each step reports
 * through put, while succeed and fail write the final states and release the per-input trial
 * reservation held by the license service. Callers poll getStatus with the returned ID and can
 * export the timestamped log or a text summary to files, while analyzeFile separately probes a
 * file with ffprobe and classifies read failures.
 */
package com.lorlatec.video.repair.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.stereotype.Service;

/**
 * Spring service whose task state is static, so every instance and every worker thread reads and
 * writes the same map; binary locations are resolved again on each call from the OS name, not
 * cached.
 */
@Service
public class VideoRepairService {

    private static final Logger logger = Logger.getLogger(VideoRepairService.class.getName());

    /**
     * Per-task property map, keyed by the UUID from initiateRepair. Values mix Strings, Integers,
     * a Boolean and a StringBuilder under fullLog, so readers cast by key. Nothing in this class
     * removes entries, so finished tasks stay queryable for the life of the process.
     */
    private static final ConcurrentHashMap<String, Map<String, Object>> taskStore = new ConcurrentHashMap<>();
    /**
     * Gates repairs through canRepair and getStatus, supplies the duration limit, and is told when
     * a repair is recorded or a trial reservation released.
     */
    private final LicenseService licenseService;

    public VideoRepairService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Store task state: status, progress and the latest log line, and append the line to the full log.
     */
    private void put(String taskId, String status, String logLine, int progress) {
        // computeIfAbsent reuses the map already filled by initiateRepair, so metadata such as
        // inputPath survives status updates.
        Map<String, Object> s = taskStore.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
        s.put("status",   status);
        s.put("progress", progress);
        // The full log is created once per task and then appended to; only this method appends, so
        // the final messages written by succeed and fail appear in log but never in fullLog.
        StringBuilder logBuffer = (StringBuilder) s.computeIfAbsent("fullLog", k -> new StringBuilder());
        // Null or empty lines still set status and progress but add nothing to the history; a call
        // with "" leaves fullLog unchanged and sets log to "".
        if (logLine != null && !logLine.isEmpty()) {
            logBuffer.append("[").append(new Date()).append("] ").append(logLine).append("\n");
        }
        // log holds only the latest line, which getStatus exposes; null is stored as an empty
        // string.
        s.put("log", logLine != null ? logLine : "");
    }

    /**
     * Mark repair SUCCESS: store final status, write log, and record the repair with the license service.
     */
    private void succeed(String taskId, String location, String inputPath) {
        // Get the current task state from the store
        Map<String, Object> s = taskStore.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
        
        // 1. Update UI state
        s.put("status",   "SUCCESS");
        s.put("progress", 100);
        s.put("log",      "Reconstruction complete.");
        // location is what getTaskSummary prints as Output File.
        s.put("location", location);
        s.put("completedAt", new Date().toString());

        // Recording and releasing are separate steps: the finally block releases the trial
        // reservation whether recording succeeds or throws, and it still runs after the return in
        // the catch.
        try {
            // 2. Record the successful repair with the license service
            licenseService.recordSuccessfulRepair(inputPath);

            // 3. Logging for success
            logger.info("[LICENSE] Successfully recorded repair count in license.db");
            
        } catch (Exception e) {
            // Log the error if recording the repair fails
            logger.severe("[LICENSE ERROR] Failed to record repair count: " + e.getMessage());
            return;
        } finally {
            // 4. Release the trial reservation for this input
            licenseService.releaseTrialRepair(inputPath);
        }
    }

    /**
     * Mark repair FAILED: store error state and release the trial
     * reservation. Does NOT record a repair.
     */
    private void fail(String taskId, String reason) {
        // Final failure state: progress drops to 0 and the reason is stored both as the visible
        // log line and as error, which getTaskSummary prints.
        Map<String, Object> s = taskStore.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
        s.put("status",   "FAILED");
        s.put("progress", 0);
        s.put("log",      reason);
        s.put("error",    reason);
        s.put("completedAt", new Date().toString());
        // Release the in-flight reservation for this input.
        Object inputPath = s.get("inputPath");
        // inputPath comes from the metadata initiateRepair stores before any failure can happen;
        // if it is absent or not a String, no release is made.
        if (inputPath instanceof String path) {
            licenseService.releaseTrialRepair(path);
        }
    }

    /**
     * Reads the shared entry for polling. An unknown ID gets a fresh mutable map with UNKNOWN
     * status rather than null.
     */
    public Map<String, Object> getStatus(String taskId) {
        Map<String, Object> s = taskStore.get(taskId);
        if (s == null) {
            Map<String, Object> unknown = new HashMap<>();
            unknown.put("status",   "UNKNOWN");
            unknown.put("log",      "Task not found.");
            unknown.put("progress", 0);
            return unknown;
        }
        // Return a safe shallow copy without fullLog
        Map<String, Object> response = new HashMap<>(s);
        // fullLog is dropped so callers get only scalar fields; the copy is taken from the live
        // map, so later worker updates do not change the returned map.
        response.remove("fullLog");
        return Collections.unmodifiableMap(response);
    }

    // -----------------------------------------------------------------------
    // BINARY DIAGNOSTIC: log WHY a binary cannot be run
    // -----------------------------------------------------------------------
    private boolean diagnoseBinary(String label, String path) {
        // Only logs and reports; the caller decides whether a false result fails the task or just
        // moves on to another method.
        File f = new File(path);
        if (!f.exists()) {
            logger.severe("[" + label + "] MISSING — no file at: " + path
                    + " (check extraResources mapping in package.json and that electron-builder actually copied it)");
            return false;
        }
        // canExecute is checked only after existence, so the log tells a missing file apart from
        // one the process may not run.
        if (!f.canExecute()) {
            logger.severe("[" + label + "] FOUND BUT NOT EXECUTABLE: " + path
                    + " — execute bit missing. This means chmod +x was not applied during packaging (check build/afterPack.cjs), OR"
                    + " macOS Gatekeeper quarantined it because the app isn't signed/notarized (run: xattr -l \"" + path + "\" to check for com.apple.quarantine).");
            return false;
        }
        logger.info("[" + label + "] OK — exists and executable: " + path);
        return true;
    }

 
    /**
     * Returns the first existing candidate for relativeBinPath, in order: under the application
     * home directory, under the parent of a working directory named frontend, directly under the
     * working directory, and finally devFallback, which is returned without checking that it
     * exists.
     */
    private String resolveBinaryPath(String relativeBinPath, String devFallback) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            // Windows drops the relative directories and keeps only the last path segment plus
            // .exe, so bin/ffmpeg/ffprobe becomes ffprobe.exe and is searched by
            // resolveWindowsBinaryPath.
            String executableName = relativeBinPath.substring(relativeBinPath.lastIndexOf('/') + 1) + ".exe";
            return resolveWindowsBinaryPath(executableName);
        }

        try {
            // Lookup failures are logged and swallowed so the working-directory candidates are
            // still tried.
            ApplicationHome home = new ApplicationHome(this.getClass());
            File jarDir = home.getDir(); 

            if (jarDir != null && jarDir.exists()) {
                File productionBinary = new File(jarDir, relativeBinPath);
                logger.info("[PATH] Structural verification checking path: " + productionBinary.getAbsolutePath());
                if (productionBinary.exists()) {
                    logger.info("[PATH] Production binary successfully located inside bundle: " + productionBinary.getAbsolutePath());
                    return productionBinary.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[PATH] Spring ApplicationHome lookup encountered a check exception", e);
        }

        String userDir = System.getProperty("user.dir");
        
        // A root working directory is skipped entirely, so a process started from / goes straight
        // to devFallback.
        if (userDir != null && !userDir.equals("/")) {
            File currentDir = new File(userDir);
            
            // When user.dir ends in frontend, its parent plus relativeBinPath is tried before the
            // frontend directory itself.
            if (currentDir.getName().equalsIgnoreCase("frontend")) {
                File projectRoot = currentDir.getParentFile();
                File devBinary = new File(projectRoot, relativeBinPath);
                if (devBinary.exists()) return devBinary.getAbsolutePath();
            }
            
            File directDevBinary = new File(currentDir, relativeBinPath);
            if (directDevBinary.exists()) return directDevBinary.getAbsolutePath();
        }

        // Callers must still check the returned path, since this branch does not.
        logger.warning("[PATH] Discovery exhausted. Defaulting to exact absolute configuration: " + devFallback);
        return devFallback;
    }

    /**
     * Searches a fixed list of binaries/win directories for executableName and returns the first
     * regular file found.
     */
    private String resolveWindowsBinaryPath(String executableName) {
        List<File> binaryDirectories = new ArrayList<>();

        try {
            ApplicationHome home = new ApplicationHome(this.getClass());
            File jarDirectory = home.getDir();
            if (jarDirectory != null) {
                // The application home candidate comes first when available, so a bundled binary
                // wins over copies near the working directory.
                binaryDirectories.add(new File(jarDirectory, "binaries/win"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[PATH] Unable to locate Windows application resources", e);
        }

        // user.dir defaults to . when unset, so the working-directory candidates are always added
        // and the list is never empty when get(0) runs below.
        File currentDirectory = new File(System.getProperty("user.dir", "."));
        binaryDirectories.add(new File(currentDirectory, "binaries/win"));
        binaryDirectories.add(new File(currentDirectory, "frontend/binaries/win"));

        // A root directory has no parent, so this candidate is then left out.
        File parentDirectory = currentDirectory.getParentFile();
        if (parentDirectory != null) {
            binaryDirectories.add(new File(parentDirectory, "binaries/win"));
        }

        for (File directory : binaryDirectories) {
            File executable = new File(directory, executableName);
            if (executable.isFile()) {
                logger.info("[PATH] Windows binary found: " + executable.getAbsolutePath());
                return executable.getAbsolutePath();
            }
        }

        // When nothing is found, the path under the first candidate directory is returned anyway,
        // so later existence checks and diagnoseBinary report that location.
        String fallback = new File(binaryDirectories.get(0), executableName).getAbsolutePath();
        logger.severe("[PATH] Windows binary not found: " + fallback);
        return fallback;
    }

    /**
     * Builds a descriptive map for one file without touching the task store. sizeInBytes is always
     * set, container, bitrate and codec get placeholder strings on every failure, and errorVector
     * is present only when something went wrong.
     */
    public Map<String, Object> analyzeFile(String inputPath) {
        logger.info("Starting file analysis execution for path: " + inputPath);
        Map<String, Object> result = new HashMap<>();
        File inputFile = new File(inputPath);

        // Missing input returns early with size 0 and FILE_NOT_FOUND, before any binary lookup.
        if (!inputFile.exists()) {
            logger.warning("Analysis aborted: Input file does not exist at path: " + inputPath);
            result.put("sizeInBytes",        0);
            result.put("container",          "Unknown Wrapper");
            result.put("bitrate",            "Unknown");
            result.put("codec",              "Unknown");
            result.put("hardwareAcceleration", "N/A");
            result.put("errorVector",        "FILE_NOT_FOUND");
            return result;
        }

        long fileLength = inputFile.length();
        logger.info("Target file validated. Total size: " + fileLength + " bytes.");
        result.put("sizeInBytes",          fileLength);
        // This value is fixed; nothing in the probe below changes it.
        result.put("hardwareAcceleration", "CPU Software Engine");

        String osName = System.getProperty("os.name").toLowerCase();
        logger.info("Detecting host Operating System: " + osName);
        
        String ffprobeExecutable;

        if (osName.contains("win")) {
            ffprobeExecutable = resolveWindowsBinaryPath("ffprobe.exe");
        } else {
            logger.info("Resolving ffprobe binary configuration for macOS architecture...");
            System.out.println("Function is going to calll resolveBinaryPath.......");
            
            ffprobeExecutable = resolveBinaryPath(
                    "bin/ffmpeg/ffprobe", 
                    "/Users/Dev/Desktop/Mac Resources/src/Current/Kernel Video Repair/kernel video repair/binaries/mac/ffmpeg/dist/ffprobe"
            );
        }

        logger.info("Resolved ffprobe binary target path: " + ffprobeExecutable);

        // The existence check is needed because the resolvers can return a path that does not
        // exist; a missing binary lands in the else branch as METADATA_READ_FAILURE.
        if (ffprobeExecutable != null && new File(ffprobeExecutable).exists()) {
            try {
                List<String> cmd = new ArrayList<>();
                cmd.add(ffprobeExecutable);
                cmd.add("-v");              cmd.add("error");
                cmd.add("-show_format");
                cmd.add("-show_streams");
                // default=noprint_wrappers=1 makes ffprobe print plain key=value lines with no
                // section headers, which the parser below depends on.
                cmd.add("-of");             cmd.add("default=noprint_wrappers=1");
                cmd.add(inputFile.getAbsolutePath());

                logger.info("Launching runtime ffprobe sub-process with command args: " + cmd.toString());
                ProcessBuilder pb = new ProcessBuilder(cmd);
                Process process   = pb.start();

                StringBuilder stdoutBuf = new StringBuilder();
                // stdout is drained completely before stderr is read, and only then does waitFor
                // collect the exit code.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String l; while ((l = br.readLine()) != null) stdoutBuf.append(l).append("\n");
                }
                StringBuilder stderrBuf = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String l; while ((l = br.readLine()) != null) stderrBuf.append(l).append("\n");
                }

                String stdout  = stdoutBuf.toString();
                String stderr  = stderrBuf.toString();
                int    exitCode = process.waitFor();

                logger.info("ffprobe process exited with termination code: " + exitCode);

                // A zero exit with empty output also counts as failure, since there would be
                // nothing to parse.
                if (exitCode != 0 || stdout.trim().isEmpty()) {
                    logger.warning("ffprobe parsing encountered issues. Engine error output: " + stderr.trim());
                    String lower = stderr.toLowerCase();
                    String errorVector;
                    // Classification checks the stderr text in this order, so a message holding
                    // both moov atom not found and invalid data is reported as MOOV_ATOM_MISSING.
                    if (lower.contains("moov atom not found")) {
                        errorVector = "MOOV_ATOM_MISSING";
                    } else if (lower.contains("truncat") || lower.contains("unexpected end") || lower.contains("invalid data")) {
                        errorVector = "TRUNCATED";
                    } else {
                        errorVector = "METADATA_READ_FAILURE";
                    }
                    logger.warning("Categorized file error state vector as: " + errorVector);
                    result.put("errorVector", errorVector);
                    result.put("container",   "Unknown Wrapper");
                    result.put("bitrate",     "Unknown");
                    result.put("codec",       "Unknown");
                    return result;
                }

                logger.info("Successfully fetched stream metadata. Processing key-value properties...");
                Map<String, String> kv = new HashMap<>();
                // Lines with no = or starting with = are skipped. Stream and format sections share
                // one flat map, so a key repeated across sections keeps the last value read.
                for (String line : stdout.split("\\r?\\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }

                String formatName = kv.containsKey("format_name") ? kv.get("format_name") : "Unknown Wrapper";
                String br         = kv.get("bit_rate");
                // bit_rate=1200000 yields 1200000 bps; N/A or a missing key yields Variable Type.
                String bitrateVal = (br != null && !br.equals("N/A")) ? br + " bps" : "Variable Type";
                String codec      = kv.get("codec_name");
                String codecVal   = (codec != null) ? codec : "Undetermined Codec";

                logger.info(String.format("Analysis Extraction Finished -> Container: %s, Bitrate: %s, Codec: %s", formatName, bitrateVal, codecVal));
                
                result.put("container", formatName);
                result.put("bitrate",   bitrateVal);
                result.put("codec",     codecVal);

            } catch (Exception e) {
                // Any exception, including a failure to start the process, becomes
                // METADATA_READ_FAILURE rather than propagating.
                logger.log(Level.SEVERE, "Unexpected critical failure during media stream inspection pipeline.", e);
                result.put("container",   "Unknown Wrapper");
                result.put("bitrate",     "Unknown");
                result.put("codec",       "Unknown");
                result.put("errorVector", "METADATA_READ_FAILURE");
            }
        } else {
            logger.severe("Critical configuration failure: ffprobe executable missing at resolved path: " + ffprobeExecutable);
            result.put("container",   "Unknown Wrapper");
            result.put("bitrate",     "Unknown");
            result.put("codec",       "Unknown");
            result.put("errorVector", "METADATA_READ_FAILURE");
        }

        return result;
    }


    /**
     * Returns a task ID at once; the repair itself runs on a new thread and reports only through
     * the task store.
     */
    public String initiateRepair(String inputPath, String outputDirectory, boolean advancedMode, String referencePath, String method) {
        // A random UUID keeps concurrent tasks from sharing a store entry.
        String taskId = UUID.randomUUID().toString();

        // Pre-populate the task store entry with the task metadata.
        Map<String, Object> taskMeta = taskStore.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>());
        // Metadata is written before the first put and before any fail, because fail reads
        // inputPath from this map to release the trial reservation.
        taskMeta.put("inputPath",       inputPath);
        taskMeta.put("outputDirectory", outputDirectory);
        taskMeta.put("method",          "ffmpeg, then untrunc if available");
        taskMeta.put("referencePath",   referencePath != null ? referencePath : "None");
        taskMeta.put("startedAt",       new Date().toString());
        taskMeta.put("advancedMode",    advancedMode);

        // Status becomes REPAIRING with 0 progress and the first fullLog line, so a poll right
        // after return sees a live task.
        put(taskId, "REPAIRING", "Initializing task...", 0);

        int used = 0, max = 1;
        // Pre-flight license check.
        if (!licenseService.canRepair()) {
            // On a refused check the task fails at once and the ID is still returned, so the
            // caller learns the reason by polling getStatus.
            Map<String, Object> status = licenseService.getStatus();
            String state = (String) status.get("state");
            if ("QUOTA_EXHAUSTED".equals(state)) {
                // filesUsed and maxFiles are read as Integers; 5 and 5 produce a message
                // containing (5/5 files repaired).
                used = (Integer) status.getOrDefault("filesUsed", 0);
                max = (Integer) status.getOrDefault("maxFiles", 0);
                fail(taskId, "Your license is fully consumed (" + used + "/" + max
                        + " files repaired). Please upgrade your license to repair more files.");
            } else if ("EXPIRED".equals(state)) {
                fail(taskId, "License expired. Please reactivate your license.");
            } else if (Boolean.TRUE.equals(status.get("isDemo")) && Boolean.TRUE.equals(status.get("trialLimitsEnabled"))) {
                fail(taskId, "The trial has been consumed. Activate a license to repair more files.");
            } else {
                fail(taskId, "License invalid or repair quota reached.");
            }
            return taskId;
        }

        if (used < max) {
        // If we passed the check, start the repair thread
        new Thread(() -> executeNativeFFmpeg(taskId, inputPath, outputDirectory, referencePath)).start();
        }
        
        // Callers poll getStatus with this ID until status leaves REPAIRING.
        return taskId;
    }

    /**
     * Worker thread body: tries the ffmpeg stream copy first and uses untrunc only when a
     * non-blank reference path was supplied; every path ends in succeed, fail or executeUntrunc.
     */
    private void executeNativeFFmpeg(String taskId, String inputPath, String outputDirectory, String referencePath) {
        try {
            File inputFile = new File(inputPath);
            File targetFolder = new File(outputDirectory);
            // The output directory is created up front; an existing directory is reused.
            if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                fail(taskId, "Unable to create output directory: " + targetFolder.getAbsolutePath());
                return;
            }

            // Only the last dot splits name from extension, so clip.final.mov gives
            // clip.final_REPAIRED.mov, and a name with no extension such as clip gives
            // clip_REPAIRED.mp4.
            String baseName = inputFile.getName();
            if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf("."));
            String extension = FilenameUtils.getExtension(inputFile.getName());
            if (extension.isEmpty()) extension = "mp4";

            // Resolve the ffmpeg executable
            String osName = System.getProperty("os.name").toLowerCase();
            String ffmpegExecutable;

            if (osName.contains("win")) {
                ffmpegExecutable = resolveWindowsBinaryPath("ffmpeg.exe");
            } else {
                ffmpegExecutable = resolveBinaryPath(
                        "bin/ffmpeg/ffmpeg",
                        "/Users/Dev/Desktop/Mac Resources/src/Current/Kernel Video Repair/kernel video repair/binaries/mac/ffmpeg/dist/ffmpeg"
                );
            }
            File outputFile = new File(targetFolder, baseName + "_REPAIRED." + extension);
            // A positive limit trims the copy with -t; zero or less means no trimming.
            int durationLimitSeconds = licenseService.getRepairDurationLimitSeconds();
            // A false result means the copy could not run or its output failed validation; any
            // partial output has already been deleted by then.
            if (streamCopyWithFFmpeg(taskId, ffmpegExecutable, inputFile, outputFile, durationLimitSeconds)) {
                succeed(taskId, outputFile.getAbsolutePath(), inputPath);
                return;
            }

            // Without a reference there is no second method, so the task fails with a request for
            // one.
            if (referencePath == null || referencePath.trim().isEmpty()) {
                fail(taskId, "This video is severely corrupted. Please add a playable reference video recorded using the same device and settings to continue the repair.");
            } else {
                // Progress stays at 5 while untrunc takes over; executeUntrunc then reports from 2
                // upward.
                put(taskId, "REPAIRING", "This video is severely corrupted. Continuing the repair with the reference video.", 5);
                executeUntrunc(taskId, inputPath, referencePath, outputDirectory);
            }

        } catch (Exception e) {
            // Exceptions, such as ffmpeg failing to start, get the same split: fail without a
            // reference, otherwise hand over to untrunc.
            if (referencePath == null || referencePath.trim().isEmpty()) {
                fail(taskId, "Repair failed: " + e.getMessage() + ". Attach a matching reference file.");
            } else {
                put(taskId, "REPAIRING", "failed (" + e.getMessage() + "); trying with the reference file.", 5);
                executeUntrunc(taskId, inputPath, referencePath, outputDirectory);
            }
        }
    }

    /**
     * Returns true only when ffmpeg exits 0, writes a non-empty file, and ffprobe finds a video
     * stream with positive width and height in it; every other outcome deletes the output and
     * returns false. Failures to start or wait for a process propagate as exceptions.
     */
    private boolean streamCopyWithFFmpeg(String taskId, String ffmpegExecutable, File sourceFile, File outputFile, int durationLimitSeconds) throws Exception {
        // A binary problem does not fail the task here; the caller still gets its chance to fall
        // back to untrunc.
        if (!diagnoseBinary("FFMPEG", ffmpegExecutable)) {
            put(taskId, "REPAIRING", "binary problem — see backend.log for details.", 5);
            return false;
        }

        String osName = System.getProperty("os.name").toLowerCase();
        // ffprobe is resolved before ffmpeg runs, so a missing validator stops the attempt before
        // any output is written.
        String ffprobeExecutable = osName.contains("win")
                ? resolveWindowsBinaryPath("ffprobe.exe")
                : resolveBinaryPath("bin/ffmpeg/ffprobe",
                "/Users/Dev/Desktop/Mac Resources/src/Current/Kernel Video Repair/kernel video repair/binaries/mac/ffmpeg/dist/ffprobe");
        if (ffprobeExecutable == null || !new File(ffprobeExecutable).isFile()) {
            put(taskId, "REPAIRING", "binary missing at: " + ffprobeExecutable, 5);
            return false;
        }

        put(taskId, "REPAIRING", "Attempting a quick stream-copy repair...", 5);

        List<String> command = new ArrayList<>();
        command.add(ffmpegExecutable);
        command.add("-y");                              // Force overwrite
        // genpts regenerates timestamps and discardcorrupt drops damaged packets, letting the copy
        // go on past broken sections instead of stopping.
        command.add("-fflags");         command.add("+genpts+discardcorrupt");
        command.add("-err_detect");     command.add("ignore_err");
        command.add("-i");              command.add(sourceFile.getAbsolutePath());
        
        // Dynamic mapping - select main video and optional audio track, skip subtitles
        command.add("-map");            command.add("0:V:0");           // Map main visual track
        // The ? makes the audio mapping optional so files without audio still copy; the capital V
        // above selects video streams that are not attached pictures such as cover art.
        command.add("-map");            command.add("0:a?");            // Map audio if present
        command.add("-sn");                             // Skip subtitles
        
        // Limit output duration as demo
        if (durationLimitSeconds > 0) {
            // -t comes after the input, so it limits the output duration; a limit of 30 produces
            // at most 30 seconds.
            command.add("-t");
            command.add(String.valueOf(durationLimitSeconds));
            put(taskId, "REPAIRING", "Demo mode: limiting output to " + durationLimitSeconds + " seconds.", 5);
        }
        
        // Stream copy without re-encoding (preserves original quality)
        command.add("-c");              command.add("copy");
        command.add(outputFile.getAbsolutePath());

        ProcessBuilder builder = new ProcessBuilder(command);
        // stderr is merged into stdout so one reader drains both, since ffmpeg writes its progress
        // to stderr.
        builder.redirectErrorStream(true);
        Process process = builder.start();

        StringBuilder lastOutput = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines with frame=, Error or Output reach the UI, all at a fixed progress of
                // 50.
                if (line.contains("frame=") || line.contains("Error") || line.contains("Output")) {
                    put(taskId, "REPAIRING", "] " + line.trim(), 50);
                }
                // Keeps a rolling tail for the failure message: once over 1500 characters the
                // oldest text is cut so 1000 remain, so 1600 characters lose the first 600 before
                // the next line is appended.
                if (lastOutput.length() > 1500) lastOutput.delete(0, lastOutput.length() - 1000);
                lastOutput.append(line).append('\n');
            }
        }

        int exitCode = process.waitFor();
        // A zero exit alone is not trusted; the file must also exist and be non-empty.
        if (exitCode != 0 || !outputFile.isFile() || outputFile.length() == 0) {
            put(taskId, "REPAIRING", "stream-copy repair failed (exit code " + exitCode + "). " + lastOutput.toString().trim(), 5);
            try {
                Files.deleteIfExists(outputFile.toPath());
            } catch (IOException cleanupError) {
                logger.log(Level.WARNING, "Unable to remove incomplete output: " + outputFile, cleanupError);
            }
            return false;
        }

        // Validate the output file structure and media stream properties
        List<String> probeCommand = Arrays.asList(
                ffprobeExecutable,
                "-v", "error",
                "-select_streams", "v:0",
                "-show_entries", "stream=codec_type,width,height",
                "-of", "default=noprint_wrappers=1",
                outputFile.getAbsolutePath()
        );
        // The probe's error output is merged too, so an error line is read here but ignored unless
        // it contains =.
        ProcessBuilder probeBuilder = new ProcessBuilder(probeCommand);
        probeBuilder.redirectErrorStream(true);
        Process probeProcess = probeBuilder.start();
        Map<String, String> videoStream = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(probeProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    videoStream.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
        }
        int probeExitCode = probeProcess.waitFor();
        // Missing or non-numeric dimensions parse to 0 and fail the check below.
        long width = parseLong(videoStream.get("width"));
        long height = parseLong(videoStream.get("height"));
        // All three conditions must pass, so a video stream reported as 0x0 is rejected.
        if (probeExitCode != 0 ||
                !"video".equals(videoStream.get("codec_type")) ||
                width <= 0 || height <= 0) {
            put(taskId, "REPAIRING", "output has no valid video stream; the source may need.", 5);
            try {
                Files.deleteIfExists(outputFile.toPath());
            } catch (IOException cleanupError) {
                logger.log(Level.WARNING, "Unable to remove invalid output: " + outputFile, cleanupError);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns 0 for null or non-numeric text instead of throwing.
     */
    private long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0L;
        }
    }

    /**
     * Second repair method: untrunc rebuilds the input using the reference file and writes into
     * outputDirectory. Success needs a zero exit code and an output file found afterwards; when a
     * trial duration limit is set, that file is trimmed again through streamCopyWithFFmpeg.
     */
    private void executeUntrunc(String taskId, String inputPath, String referencePath, String outputDirectory){
        try {
            File inputFile     = new File(inputPath);
            File referenceFile = new File(referencePath);
            File targetFolder  = new File(outputDirectory);

            // Every precondition failure ends the task with fail, which also releases the trial
            // reservation.
            if (!inputFile.exists())     { fail(taskId, "Input file not found: " + inputPath);         return; }
            if (!referenceFile.exists()) { fail(taskId, "Reference file not found: " + referencePath); return; }
            if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                fail(taskId, "Unable to create output directory: " + targetFolder.getAbsolutePath());
                return;
            }

            String osName = System.getProperty("os.name").toLowerCase();
            String untruncExecutable;

            if (osName.contains("win")) {
                untruncExecutable = resolveWindowsBinaryPath("untrunc.exe");
            } else {
                untruncExecutable = resolveBinaryPath(
                        "bin/untrunc/untrunc",
                        "/Users/Dev/Desktop/Mac Resources/src/Current/Kernel Video Repair/kernel video repair/binaries/mac/untrunc/dist/untrunc"
                );
            }
            // A missing binary is reported with its path; diagnoseBinary then logs whether the
            // file is missing or not executable.
            if (untruncExecutable == null || !new File(untruncExecutable).exists()) {
                fail(taskId, "binary missing at: " + untruncExecutable);
                return;
            }else if (!diagnoseBinary("UNTRUNC", untruncExecutable)) {
    			fail(taskId, "binary problem — see backend.log for details (missing vs. not executable vs. quarantined)");
    			return;
            }

            // Progress restarts at 2, and the message includes the resolved binary path.
            put(taskId, "REPAIRING", "Rebuilding atom structure from reference index..." + untruncExecutable, 2);
            
            String inputExtension= FilenameUtils.getExtension(inputPath);
            String referenceExtension= FilenameUtils.getExtension(referencePath);
            // Extensions are compared case-insensitively: a.MP4 with b.mp4 passes, but a.mov with
            // b.mp4 fails before untrunc runs.
            if (!inputExtension.equalsIgnoreCase(referenceExtension)) {
            	fail(taskId, "Please use the correct refference file.");
                return;
            }
            
            	// Argument order puts the output folder after -dst, then the reference, then the
            	// damaged input.
            	List<String> cmd = new ArrayList<>();
                cmd.add(untruncExecutable);
                cmd.add("-sm");
                cmd.add("-s");
                cmd.add("-dst");
                cmd.add(targetFolder.getAbsolutePath()); // output folder
                cmd.add(referenceFile.getAbsolutePath());
                cmd.add(inputFile.getAbsolutePath());

            System.out.println(">>> [UNTRUNC] Command: " + cmd);

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Merged output lets one loop read both streams, so untrunc cannot stall on a full
            // error pipe.
            pb.redirectErrorStream(true);

            Process process;
            // Spawn failures are sorted by the exception text to tell a refused execution from a
            // wrong path.
            try {
                process = pb.start();
            } catch (IOException e) {
                String diag;
                if (e.getMessage().contains("Permission denied")) {
                    diag = "PERMISSION/GATEKEEPER ISSUE — binary exists but OS refused to execute it";
                } else if (e.getMessage().contains("No such file")) {
                    diag = "PATH ISSUE — binary genuinely not at this location";
                } else {
                    diag = "UNKNOWN SPAWN FAILURE";
                }
                logger.severe("[SPAWN-FAIL] " + diag + " :: " + e.getMessage());
                fail(taskId, diag + ": " + e.getMessage());
                return;
            }

            // Every output line updates the task; progress is derived from lines that parse as
            // numbers. The reader is closed when the output ends or reading throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Turns true at the first line starting with Info: saving and never turns back, which
                // moves progress into the upper half.
                boolean writingPhase = false;

                while ((line = reader.readLine()) != null) {
                    System.out.println(">>> [UNTRUNC-OUT] " + line);

                    String trimmed = line.trim();

                    // Detect when scanning completes and writing begins
                    if (trimmed.startsWith("Info: saving")) {
                        writingPhase = true;
                        put(taskId, "REPAIRING", trimmed, 50);
                        continue;
                    }

                    // Strip % suffix before trying to parse
                    String pct = trimmed.replaceAll("%.*", "").trim();

                    // Text from the first % onward was cut before parsing, so 42.5% parses as 42.5.
                    try {
                        double val = Double.parseDouble(pct);
                        // Scanning maps 0 to 100 onto 0 to 50, and writing maps it onto 50 to 100;
                        // 42.5 becomes 21 while scanning and 71 while writing.
                        int progress = writingPhase
                                ? 50 + (int)(val / 2.0)   // writing: upper half
                                : (int)(val / 2.0);        // scanning: lower half
                        put(taskId, "REPAIRING", trimmed, progress);
                    } catch (NumberFormatException e) {
                        // Non-numeric line — update message with a fixed progress for the current phase
                        if (!trimmed.isEmpty()) {
                            // Any other non-blank line is shown at 25 or 75 depending on the phase;
                            // blank lines are ignored.
                            put(taskId, "REPAIRING", trimmed, writingPhase ? 75 : 25);
                        }
                    }
                }
            }

            // A failed run fails the task even when an older output is still in the folder.
            int exitCode = process.waitFor();
            System.out.println(">>> Exit code: " + exitCode);

            // Candidates must start with the full input file name, extension included, and contain
            // _fixed or _track.
            String inputName = inputFile.getName();
            File[] candidateFiles = targetFolder.listFiles((dir, name) ->
                    name.startsWith(inputName) &&
                    (name.contains("_fixed") || name.contains("_track"))
            );

            // When several candidates match, such as output left from earlier runs, the most
            // recently modified file is taken.
            File resolvedFile = null;
            if (candidateFiles != null && candidateFiles.length > 0) {
                resolvedFile = Arrays.stream(candidateFiles)
                        .max(Comparator.comparingLong(File::lastModified))
                        .orElse(null);
            }

            if (exitCode == 0 && resolvedFile != null && resolvedFile.exists()) {
                int durationLimitSeconds = licenseService.getRepairDurationLimitSeconds();
                // With a trial limit, the untrunc result is stream-copied again into
                // baseName_REPAIRED with -t; the untrunc file itself stays in the folder.
                if (durationLimitSeconds > 0) {
                    String baseName = inputFile.getName();
                    if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf("."));
                    String extension = FilenameUtils.getExtension(inputFile.getName());
                    if (extension.isEmpty()) extension = "mp4";
                    File outputFile = new File(targetFolder, baseName + "_REPAIRED." + extension);
                    String ffmpegExecutable = osName.contains("win")
                            ? resolveWindowsBinaryPath("ffmpeg.exe")
                            : resolveBinaryPath("bin/ffmpeg/ffmpeg",
                            "/Users/Dev/Desktop/Mac Resources/src/Current/Kernel Video Repair/kernel video repair/binaries/mac/ffmpeg/dist/ffmpeg");
                    // Here a false result fails the task, since no further fallback exists.
                    if (streamCopyWithFFmpeg(taskId, ffmpegExecutable, resolvedFile, outputFile, durationLimitSeconds)) {
                        succeed(taskId, outputFile.getAbsolutePath(), inputPath);
                    } else {
                        fail(taskId, "repaired the file, but could not apply the trial duration limit.");
                    }
                } else {
                    // Without a limit the untrunc output itself becomes the task location.
                    System.out.println(">>>  Output finalized: " + resolvedFile.getAbsolutePath());
                    succeed(taskId, resolvedFile.getAbsolutePath(), inputPath);
                }
            } else {
                System.out.println(">>> Checking target folder failed. No valid '_fixed' file found in: " + targetFolder.getAbsolutePath());
                fail(taskId, "No output file produced. Exit code: " + exitCode);
            }

        } catch (Exception e) {
            // Anything thrown, including by the trimming pass, ends the task as FAILED with the
            // exception message.
            System.out.println(">>>EXCEPTION: " + e.getMessage());
            e.printStackTrace();
            fail(taskId, "Exception: " + e.getMessage());
        }
    }

    /**
     * Static so it can read the shared store without an instance; returns the timestamped history
     * built by put, or a fixed message when the task or its log is absent.
     */
    public static String getTaskLog(String taskId) {
        Map<String, Object> task = taskStore.get(taskId);
        if (task == null) return "Task ID not found.";
        StringBuilder logBuffer = (StringBuilder) task.get("fullLog");
        return (logBuffer != null) ? logBuffer.toString() : "No log data available.";
    }

    /**
     * Builds a plain-text report from the stored fields; each missing field prints a default such
     * as N/A or None.
     */
    public static String getTaskSummary(String taskId) {
        Map<String, Object> task = taskStore.get(taskId);
        if (task == null) return "Task ID not found.";

        // The file name is taken from inputPath, so /videos/clip.mov prints clip.mov.
        File inputFile = task.get("inputPath") != null ? new File((String) task.get("inputPath")) : null;
        String fileName = (inputFile != null) ? inputFile.getName() : "Unknown";

        StringBuilder sb = new StringBuilder();
        sb.append("==================================================\n");
        sb.append("                         SUMMARY        \n");
        sb.append("==================================================\n");
        sb.append("Generated Date : ").append(new Date()).append("\n");
        sb.append("Task ID        : ").append(taskId).append("\n");

        sb.append("File Name      : ").append(fileName).append("\n");
        sb.append("Source Path    : ").append(task.getOrDefault("inputPath", "N/A")).append("\n");
        sb.append("Output Folder  : ").append(task.getOrDefault("outputDirectory", "N/A")).append("\n");
        sb.append("Output File    : ").append(task.getOrDefault("location", "N/A")).append("\n");
        sb.append("Reference File : ").append(task.getOrDefault("referencePath", "None")).append("\n");
        sb.append("Status         : ").append(task.getOrDefault("status", "UNKNOWN")).append("\n");
        // The error line appears only after fail has stored a reason.
        if (task.containsKey("error")) {
            sb.append("Error Details  : ").append(task.get("error")).append("\n");
        }

        sb.append("Started At     : ").append(task.getOrDefault("startedAt", "N/A")).append("\n");
        sb.append("Completed At   : ").append(task.getOrDefault("completedAt", "N/A")).append("\n");
        sb.append("==================================================\n");

        return sb.toString();
    }

    /**
     * Writes the text getTaskLog returns in UTF-8, replacing any existing file; for an unknown ID
     * the file holds the not-found message, and no exception is thrown.
     */
    public File saveLogToFile(String taskId, String destinationPath) throws IOException {
        String logContent = getTaskLog(taskId);
        File destFile = new File(destinationPath);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(destFile, StandardCharsets.UTF_8))) {
            writer.write(logContent);
        }
        return destFile;
    }

    /**
     * Works like saveLogToFile but writes the summary text; I/O errors propagate to the caller.
     */
    public File saveSummaryToFile(String taskId, String destinationPath) throws IOException {
        String summaryContent = getTaskSummary(taskId);
        File destFile = new File(destinationPath);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(destFile, StandardCharsets.UTF_8))) {
            writer.write(summaryContent);
        }
        return destFile;
    }
}
