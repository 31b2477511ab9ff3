/*
 * Exercises licensing through the HTTP endpoints and through LicenseService directly. It checks
 * that the status reports trial mode before and after refused activations. It also checks how
 * repaired files are counted toward the trial, and the limits that submission and the per-file
 * reservation apply. One test builds its own service with user.home pointed at a temp folder; the
 * others share the Spring context's service.
 */
package com.lorlatec.video.repair.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lorlatec.video.repair.service.LicenseService;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class LicenseControllerTest {

    @TempDir
    Path dir;

    @Autowired
    MockMvc mvc;
    @Autowired
    LicenseService licenseService;

    /**
     * The trial state reports demo mode with 9999 files allowed and no license options on offer.
     */
    void expectNotActivated() throws Exception {
        mvc.perform(get("/api/license/status")).andExpect(status().isOk())
                .andExpect(jsonPath("$.state").value("NOT_ACTIVATED"))
                .andExpect(jsonPath("$.isDemo").value(true))
                .andExpect(jsonPath("$.demoMaxFiles").value(9999))
                .andExpect(jsonPath("$.licenseOptions").isEmpty());
    }

    @Test
    void refusesActivationAndStaysInTrial() throws Exception {
        expectNotActivated();

        // An unrecognised type and duration pair is refused with 400 before any key is checked.
        mvc.perform(post("/api/license/activation-url").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"email\":\"user@example.com\",\"password\":\"secret\",\"licType\":\"7 Files\",\"duration\":\"1 Year\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Invalid license type or duration."));
        // A known type with a wrong serial key is refused with a different message, so the two
        // failures can be told apart.
        mvc.perform(post("/api/license/activate").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"email\":\"user@example.com\",\"password\":\"secret\",\"licType\":\"1 File\","
                                + "\"duration\":\"1 Year\",\"serialKey\":\"not-a-key\",\"computerName\":\"host\",\"uid\":\"1\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Invalid activation details / Serial key mismatch."));

        // After both refusals the status is unchanged, so neither request left partial activation
        // state.
        expectNotActivated();
    }

    @Test
    void countsARepairedFileOnceFromTheFirstRepair() throws Exception {
        // user.home is redirected only while the service is built, so whatever the service finds
        // through it at construction comes from the empty temp folder. The finally block restores
        // it for the rest of the JVM.
        String home = System.getProperty("user.home");
        LicenseService fresh;
        try {
            System.setProperty("user.home", dir.toString());
            fresh = new LicenseService();
        } finally {
            System.setProperty("user.home", home);
        }
        Path clip = Files.write(dir.resolve("clip.mp4"), new byte[100]);
        Path other = Files.write(dir.resolve("other.mp4"), new byte[200]);
        assertEquals(0, fresh.getStatus().get("demoFilesUsed"));

        // Repairing the same path again does not count it twice. After clip, other, clip the count
        // is 2 and the bytes are 100 + 200 = 300, taken from the file sizes.
        fresh.recordSuccessfulRepair(clip.toString());
        assertEquals(1, fresh.getStatus().get("demoFilesUsed"));
        fresh.recordSuccessfulRepair(other.toString());
        fresh.recordSuccessfulRepair(clip.toString());
        assertEquals(2, fresh.getStatus().get("demoFilesUsed"));
        assertEquals(300L, fresh.getStatus().get("demoBytesUsed"));
    }

    @Test
    void appliesTheTrialLimits() throws Exception {
        Path large = dir.resolve("large.mp4");
        try (RandomAccessFile sparse = new RandomAccessFile(large.toFile(), "rw")) {
            // setLength makes a 301 MiB file without writing its contents, which is enough for a
            // size check based on file length.
            sparse.setLength(301L * 1024 * 1024);
        }
        Path small = Files.write(dir.resolve("small.mp4"), new byte[1000]);
        assertEquals(30, licenseService.getRepairDurationLimitSeconds());

        String osName = System.getProperty("os.name");
        try {
            // The submit and reservation checks run while os.name reports Windows; the real value
            // is restored in finally.
            System.setProperty("os.name", "Windows 10");
            // Submission of the oversized file is turned away with 402 and TRIAL_SIZE_LIMIT.
            mvc.perform(post("/api/engine/submit").contentType(MediaType.APPLICATION_JSON)
                            .content("{\"path\":\"" + large + "\"}"))
                    .andExpect(status().isPaymentRequired())
                    .andExpect(jsonPath("$.error").value("TRIAL_SIZE_LIMIT"));

            // A reservation holds the path: a second reserve fails until the first is released.
            // The final release leaves nothing held for later tests.
            assertTrue(licenseService.reserveTrialRepair(small.toString()));
            assertFalse(licenseService.reserveTrialRepair(small.toString()));
            licenseService.releaseTrialRepair(small.toString());
            assertTrue(licenseService.reserveTrialRepair(small.toString()));
            licenseService.releaseTrialRepair(small.toString());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
