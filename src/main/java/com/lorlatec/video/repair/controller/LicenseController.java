/*
 * Exposes license status and activation over HTTP under /api/license, and accepts cross-origin
 * calls only from the origin on localhost port 5173. Each endpoint hands its work to the injected
 * LicenseService and reads named fields from a JSON object body. An IllegalArgumentException from
 * the service becomes a 400 response whose body carries the exception message under "error". A
 * successful activation answers with a fresh status map, so the client gets the new license state
 * in the same round trip.
 */
package com.lorlatec.video.repair.controller;

import com.lorlatec.video.repair.service.LicenseService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/license")
@CrossOrigin(origins = "http://localhost:5173")
public class LicenseController {

    private final LicenseService licenseService;

    public LicenseController(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping("/status")
    public ResponseEntity<Map<String, Object>> getStatus() {
        return ResponseEntity.ok(licenseService.getStatus());
    }

    @PostMapping("/activation-url")
    public ResponseEntity<Map<String, String>> prepareActivationUrl(
            @RequestBody(required = true) Map<String, String> payload
    ) {
        try {
            // Absent keys are passed on as null, because Map.get returns null for a missing key.
            return ResponseEntity.ok(licenseService.prepareActivationUrl(payload.get("email"),
                    payload.get("password"), payload.get("licType"), payload.get("duration")));
        } catch (IllegalArgumentException e) {
            Map<String, String> err = new HashMap<>();
            err.put("error", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        }
    }

    @PostMapping("/activate")
    public ResponseEntity<Map<String, Object>> activate(
            @RequestBody(required = true) Map<String, String> payload
    ) {
        try {
            licenseService.verifyAndActivateSerialKey(payload.get("email"), payload.get("password"),
                    payload.get("licType"), payload.get("duration"), payload.get("serialKey"),
                    payload.get("computerName"), payload.get("uid"));
            // Status is read only after activation returns, so the response reflects the state the
            // service holds after accepting the key.
            return ResponseEntity.ok(licenseService.getStatus());
        } catch (IllegalArgumentException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("error", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        }
    }
}
