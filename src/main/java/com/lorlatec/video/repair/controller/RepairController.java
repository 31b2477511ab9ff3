/*
 * Exposes HTTP endpoints that take a video repair request, pass it through license and trial
 * checks, start a repair task, and let the client poll that task or download its log and summary
 * as text. A submit request runs in a fixed order: validate the input file, check the trial size
 * limit, call canRepair, reserve a trial slot, fill in defaults, and only then call
 * initiateRepair, which returns the task id. Later calls find the task by that id through the
 * repair service. Analysis only forwards a path to the repair service and does no license checks.
 */
package com.lorlatec.video.repair.controller;

import com.lorlatec.video.repair.service.LicenseService;
import com.lorlatec.video.repair.service.VideoRepairService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/engine")
@CrossOrigin(origins = "http://localhost:5173")
public class RepairController {

    /**
     * Starts repair tasks, reports their status and analyzes files; log and summary text come from
     * static methods on the same class.
     */
    private final VideoRepairService repairService;
    /**
     * Used only by submitTask, where its calls must run in the order shown so each refusal maps to
     * the right error code.
     */
    private final LicenseService licenseService;

    public RepairController(VideoRepairService repairService, LicenseService licenseService) {
        this.repairService = repairService;
        this.licenseService = licenseService;
    }

    /**
     * Each refusal returns a map with an error code and usually a message: 400 for bad input and
     * 402 (PAYMENT_REQUIRED) for license or trial refusals.
     */
    @PostMapping("/submit")
    public ResponseEntity<Map<String, String>> submitTask(
            @RequestBody(required = true) Map<String, Object> payload
    ) {
        System.out.println(">>> /api/engine/submit HIT");

        if (payload == null) {
            Map<String, String> err = new HashMap<>();
            err.put("error", "Request body is missing or not valid JSON");
            return ResponseEntity.badRequest().body(err);
        }

        System.out.println(">>> payload received: " + payload);

        // These casts throw ClassCastException if the JSON sends a number or object in place of a
        // string.
        String path            = (String) payload.get("path");
        String outputDirectory = (String) payload.get("outputDirectory");
        String referencePath   = (String) payload.get("referencePath");
        String method          = (String) payload.get("method");

        // "advanced" is only honoured when sent as a JSON boolean.
        Object advancedRaw = payload.get("advanced");
        // For example "advanced": "true" (a string) ends up as false.
        boolean advanced = (advancedRaw instanceof Boolean) ? (boolean) advancedRaw : false;

        // A null, empty or whitespace-only path skips to the 400 response at the end of the
        // method.
        if (path != null && !path.trim().isEmpty()) {
            File inputFile = new File(path);
            // isFile is also false for a directory, so a folder path gets FILE_NOT_FOUND.
            if (!inputFile.isFile()) {
                Map<String, String> err = new HashMap<>();
                err.put("error", "FILE_NOT_FOUND");
                err.put("message", "The selected video file could not be found.");
                return ResponseEntity.badRequest().body(err);
            }

            // All three conditions must hold, and this runs before canRepair, so an oversized
            // trial file gets TRIAL_SIZE_LIMIT even when the trial is already used up.
            if (licenseService.isDemoLicense() && licenseService.hasWindowsTrialLimits()
                    && inputFile.length() > licenseService.getTrialMaxBytes()) {
                Map<String, String> err = new HashMap<>();
                err.put("error", "TRIAL_SIZE_LIMIT");
                err.put("message", "Trial allows up to 300 MB. Activate a license to repair more.");
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(err);
            }

            // Check the license can repair before reserving the trial
            if (!licenseService.canRepair()) {
                Map<String, String> err = new HashMap<>();
                Map<String, Object> status = licenseService.getStatus();
                // The state picks the message in this order: quota, expiry, demo, then a generic
                // fallback. A demo license with state EXPIRED therefore reports LICENSE_EXPIRED,
                // not TRIAL_CONSUMED.
                String state = (String) status.getOrDefault("state", "");
                boolean isDemo = Boolean.TRUE.equals(status.get("isDemo"));
                if ("QUOTA_EXHAUSTED".equals(state)) {
                    // The (int) cast needs the map value to be an Integer; a missing key yields 0,
                    // for example "(0/0 files repaired)".
                    int used = (int) status.getOrDefault("filesUsed", 0);
                    int max = (int) status.getOrDefault("maxFiles", 0);
                    err.put("error", "LICENSE_QUOTA_EXHAUSTED");
                    err.put("message", "Your license is fully consumed (" + used + "/" + max + " files repaired). Please upgrade your license to repair more files.");
                } else if ("EXPIRED".equals(state)) {
                    err.put("error", "LICENSE_EXPIRED");
                    err.put("message", "Your license has expired. Please renew or reactivate your license.");
                } else if (isDemo) {
                    err.put("error", "TRIAL_CONSUMED");
                    err.put("message", "The trial has been consumed. Activate a license to repair more files.");
                } else {
                    err.put("error", "LICENSE_EXHAUSTED");
                    err.put("message", "Your current license cannot repair more files. Please upgrade your license.");
                }
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(err);
            }

            // Reserve trial before allocating a task id — blocks concurrent repairs.
            if (!licenseService.reserveTrialRepair(path)) {
                // A false reservation does not state its cause, so it is worked out again from the
                // status. Consumed takes priority over size, and if neither holds the refusal is
                // reported as a repair already in progress.
                Map<String, String> err = new HashMap<>();
                Map<String, Object> status = licenseService.getStatus();
                int demoUsed = (int) status.getOrDefault("demoFilesUsed", 0);
                // A missing demoMaxFiles defaults to 1, so with demoFilesUsed at 1 and no
                // unlimited flag, a demo license counts as consumed.
                int demoMax = (int) status.getOrDefault("demoMaxFiles", 1);
                boolean trialConsumed = licenseService.isDemoLicense()
                        && !Boolean.TRUE.equals(status.get("trialUnlimitedFiles"))
                        && demoUsed >= demoMax;
                // For example, a 200 MB file with 150 MB of trial bytes left gives
                // TRIAL_SIZE_LIMIT, unless the trial is already consumed.
                boolean exceedsRemainingTrialBytes = licenseService.isDemoLicense()
                        && inputFile.length() > licenseService.getTrialRemainingBytes();
                err.put("error", trialConsumed ? "TRIAL_CONSUMED"
                        : exceedsRemainingTrialBytes ? "TRIAL_SIZE_LIMIT" : "TRIAL_REPAIR_IN_PROGRESS");
                err.put("message", trialConsumed
                        ? "The trial has been consumed. Activate a license to repair more files."
                        : exceedsRemainingTrialBytes
                        ? "Trial allows up to 300 MB. Activate a license to repair more."
                        : "A trial repair for this file is already in progress.");
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(err);
            }

            // Default output directory to the user's Downloads folder when omitted.
            if (outputDirectory == null || outputDirectory.trim().isEmpty()) {
                // For example, a home of /home/u gives /home/u/Downloads.
                outputDirectory = System.getProperty("user.home") + File.separator + "Downloads";
            }

            // If untrunc is requested but no reference path was provided,
            // gracefully fall back to ffmpeg rather than throwing an error.
            if ("untrunc".equalsIgnoreCase(method)
                    && (referencePath == null || referencePath.trim().isEmpty())) {
                System.out.println(">>> method=untrunc but no referencePath — falling back to ffmpeg");
                method = "ffmpeg";
            }

            // This runs only after the trial reservation has succeeded, so the task id is issued
            // while the reservation is held.
            String taskId = repairService.initiateRepair(
                    path, outputDirectory, advanced, referencePath, method);

            // A null method is printed as ffmpeg here, but initiateRepair receives it as null.
            System.out.println(">>> Task started: " + taskId
                    + " (method=" + (method == null ? "ffmpeg" : method) + ")");
            Map<String, String> resp = new HashMap<>();
            resp.put("taskId", taskId);
            return ResponseEntity.ok(resp);
        }

        // Reached only when path was null or blank; every other path returns earlier.
        Map<String, String> err = new HashMap<>();
        err.put("error", "Missing required field: path");
        return ResponseEntity.badRequest().body(err);
    }

    @GetMapping("/tasks/{taskId}/download-log")
    public ResponseEntity<Resource> downloadLog(@PathVariable String taskId) {
        // The log text is looked up statically by task id, encoded as UTF-8 and sent as a download
        // named repair_log_<taskId>.log.
        String logText = VideoRepairService.getTaskLog(taskId);
        ByteArrayResource resource = new ByteArrayResource(logText.getBytes(StandardCharsets.UTF_8));
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=\"repair_log_" + taskId + ".log\"")
                .contentType(MediaType.TEXT_PLAIN)
                .body(resource);
    }

    @GetMapping("/tasks/{taskId}/download-summary")
    public ResponseEntity<Resource> downloadSummary(@PathVariable String taskId) {
        // Works like downloadLog but uses the task summary and a .txt filename.
        String summaryText = VideoRepairService.getTaskSummary(taskId);
        ByteArrayResource resource = new ByteArrayResource(summaryText.getBytes(StandardCharsets.UTF_8));
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=\"repair_summary_" + taskId + ".txt\"")
                .contentType(MediaType.TEXT_PLAIN)
                .body(resource);
    }

    @GetMapping("/status/{taskId}")
    public ResponseEntity<Map<String, Object>> getStatus(@PathVariable String taskId) {
        // The service's status map is returned unchanged with 200; this method does not check
        // whether the task exists.
        Map<String, Object> status = repairService.getStatus(taskId);
        return ResponseEntity.ok(status);
    }

    @PostMapping("/analyze")
    public ResponseEntity<Map<String, Object>> analyze(
            @RequestBody(required = true) Map<String, Object> payload
    ) {
        System.out.println(">>> /api/engine/analyze HIT");

        if (payload == null) {
            Map<String, Object> err = new HashMap<>();
            err.put("error", "Request body is missing or not valid JSON");
            return ResponseEntity.badRequest().body(err);
        }

        // Only path is read. The file is not checked for existence here, and no license checks
        // apply, unlike submitTask.
        String path = (String) payload.get("path");
        if (path != null && !path.trim().isEmpty()) {
            // The metadata map goes back to the client unchanged after it is printed to the
            // console.
            Map<String, Object> metadata = repairService.analyzeFile(path);
            System.out.println(">>> analyze result for " + path + ": " + metadata);
            return ResponseEntity.ok(metadata);
        }

        Map<String, Object> err = new HashMap<>();
        err.put("error", "Missing required field: path");
        return ResponseEntity.badRequest().body(err);
    }
}
