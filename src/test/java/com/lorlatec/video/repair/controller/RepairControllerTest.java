/*
 * Runs the repair engine end to end through its HTTP endpoints, using real clips made once by
 * ffmpeg in a temp folder shared by all tests. Repairs are submitted, and the test then polls
 * VideoRepairService until the task leaves REPAIRING. After that it checks the status, the output
 * name and location, and the output itself with ffprobe and ffmpeg. It also covers field
 * validation, analysis, task logs and summaries, rebuilding a clip whose moov was cut off with a
 * reference, and refusal of unusable references.
 */
package com.lorlatec.video.repair.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlatec.video.repair.Media;
import com.lorlatec.video.repair.service.VideoRepairService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest
@AutoConfigureMockMvc
class RepairControllerTest {

    @TempDir
    static Path dir;
    /**
     * The long clip runs 32 s, past the 30 s trial limit. The cut clip comes from a 5 s recording,
     * so a full rebuild yields 125 frames at 25 fps.
     */
    static Path longClip, reference, moovless;

    @Autowired
    MockMvc mvc;
    @Autowired
    VideoRepairService repairService;

    /**
     * The clips are made once for the class in the static temp folder, so every test reads the
     * same files.
     */
    @BeforeAll
    static void clips() throws Exception {
        longClip = Media.clip(dir.resolve("long.mp4"), 32);
        reference = Media.clip(dir.resolve("reference.mp4"), 3);
        moovless = Media.cutMoov(Media.clip(dir.resolve("whole.mp4"), 5), dir.resolve("broken.mp4"));
    }

    ResultActions post(String endpoint, Map<String, Object> body) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.post("/api/engine/" + endpoint)
                .contentType(MediaType.APPLICATION_JSON).content(new ObjectMapper().writeValueAsString(body)));
    }

    /** Submits the input and waits until its task leaves REPAIRING. */
    Map<String, Object> repair(Path input, Path output, Path referencePath) throws Exception {
        // A HashMap is used because Map.of is immutable and the reference is added only when
        // given.
        Map<String, Object> body = new HashMap<>(Map.of("path", input.toString(), "outputDirectory", output.toString()));
        if (referencePath != null) body.put("referencePath", referencePath.toString());
        String response = post("submit", body).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String taskId = (String) new ObjectMapper().readValue(response, Map.class).get("taskId");
        // Polls every 100 ms for at most 600 rounds, about a minute. If the task is still
        // REPAIRING then, that status is returned and the caller's assertion fails on it.
        for (int i = 0; i < 600 && "REPAIRING".equals(repairService.getStatus(taskId).get("status")); i++) {
            Thread.sleep(100);
        }
        // The status is copied into a mutable map so the task id can be returned with it.
        Map<String, Object> status = new HashMap<>(repairService.getStatus(taskId));
        status.put("taskId", taskId);
        return status;
    }

    @Test
    void repairsAPlayableClipWithinTheTrialLimit() throws Exception {
        Map<String, Object> status = repair(longClip, dir.resolve("out"), null);

        assertEquals("SUCCESS", status.get("status"), status.toString());
        // The output takes the input's base name with _REPAIRED and its extension, inside the
        // requested output folder.
        Path repaired = dir.resolve("out/long_REPAIRED.mp4");
        assertEquals(repaired.toString(), status.get("location"));
        assertTrue(Media.probe(repaired, "stream=codec_type").contains("codec_type=video"));
        String duration = Media.probe(repaired, "format=duration").trim().replace("duration=", "");
        // The trial cuts the 32 s clip to at most 30 s.
        assertTrue(Double.parseDouble(duration) <= 30.0, duration);
    }

    @Test
    void refusesInputsItCannotRepair() throws Exception {
        post("submit", Map.of("outputDirectory", dir.toString()))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("Missing required field: path"));
        post("submit", Map.of("path", dir.resolve("absent.mp4").toString()))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("FILE_NOT_FOUND"));

        // A file without a moov is accepted for submission, but with no reference the task fails
        // and asks for one.
        Map<String, Object> status = repair(moovless, dir.resolve("refused"), null);
        assertEquals("FAILED", status.get("status"));
        assertTrue(((String) status.get("log")).contains("Please add a playable reference video"), status.toString());
    }

    @Test
    void analyzesAClipAndClassifiesUnreadableFiles() throws Exception {
        post("analyze", Map.of("path", reference.toString())).andExpect(status().isOk())
                .andExpect(jsonPath("$.container").value(containsString("mp4")))
                .andExpect(jsonPath("$.codec").value("h264"))
                .andExpect(jsonPath("$.bitrate").value(containsString(" bps")))
                .andExpect(jsonPath("$.errorVector").doesNotExist());
        // Analysis classifies unreadable files through errorVector instead of failing the request.
        post("analyze", Map.of("path", moovless.toString()))
                .andExpect(jsonPath("$.errorVector").value("MOOV_ATOM_MISSING"));
        post("analyze", Map.of("path", dir.resolve("absent.mp4").toString()))
                .andExpect(jsonPath("$.errorVector").value("FILE_NOT_FOUND"));
    }

    @Test
    void reportsTasksAndServesTheirLogAndSummary() throws Exception {
        // An unknown task id yields UNKNOWN, not an error status.
        mvc.perform(get("/api/engine/status/no-such-task")).andExpect(jsonPath("$.status").value("UNKNOWN"));

        String taskId = (String) repair(reference, dir.resolve("logged"), null).get("taskId");
        mvc.perform(get("/api/engine/status/" + taskId)).andExpect(jsonPath("$.status").value("SUCCESS"));
        mvc.perform(get("/api/engine/tasks/" + taskId + "/download-log")).andExpect(status().isOk())
                .andExpect(content().string(containsString("Attempting a quick stream-copy repair...")));
        mvc.perform(get("/api/engine/tasks/" + taskId + "/download-summary")).andExpect(status().isOk())
                .andExpect(content().string(containsString("Status         : SUCCESS")))
                .andExpect(content().string(not(containsString("Completed At   : N/A"))));

        // The saved files must match the static log and summary text byte for byte.
        Path log = repairService.saveLogToFile(taskId, dir.resolve("task.log").toString()).toPath();
        Path summary = repairService.saveSummaryToFile(taskId, dir.resolve("summary.txt").toString()).toPath();
        assertEquals(VideoRepairService.getTaskLog(taskId), Files.readString(log));
        assertEquals(VideoRepairService.getTaskSummary(taskId), Files.readString(summary));
    }

    @Test
    void rebuildsAMoovlessClipWithAReference() throws Exception {
        Map<String, Object> status = repair(moovless, dir.resolve("rebuilt"), reference);

        assertEquals("SUCCESS", status.get("status"), status.toString());
        Path repaired = dir.resolve("rebuilt/broken_REPAIRED.mp4");
        assertEquals(repaired.toString(), status.get("location"));
        assertTrue(Media.plays(repaired));
        // All 125 frames of the 5 s recording must decode from the rebuilt file.
        assertTrue(Media.probe(repaired, "stream=nb_read_frames", "-count_frames").contains("nb_read_frames=125"));
    }

    @Test
    void refusesAReferenceThatIsMissingOfAnotherTypeOrUnusable() throws Exception {
        // The same MP4 bytes under a .mov name are refused, so the type check goes by the
        // reference's extension, not its content.
        Path mov = Files.copy(reference, dir.resolve("reference.mov"));
        Map<String, Object> status = repair(moovless, dir.resolve("mismatch"), mov);
        assertEquals("FAILED", status.get("status"));
        assertEquals("Please use the correct refference file.", status.get("log"));

        status = repair(moovless, dir.resolve("missing"), dir.resolve("absent.mp4"));
        assertEquals("FAILED", status.get("status"));
        assertTrue(((String) status.get("log")).startsWith("Reference file not found"), status.toString());

        // untrunc fails on a reference with no video, and an output of an earlier run stays unused.
        Path silent = Media.ffmpeg(dir.resolve("silent.mp4"), "-f", "lavfi", "-i", "sine", "-t", "1");
        Files.createDirectories(dir.resolve("stale"));
        // The copied file is playable, so a SUCCESS here would show that the stale output had been
        // picked up.
        Files.copy(reference, dir.resolve("stale/broken.mp4_fixed-s1.mp4"));
        status = repair(moovless, dir.resolve("stale"), silent);
        assertEquals("FAILED", status.get("status"), status.toString());
        assertTrue(((String) status.get("log")).startsWith("No output file produced"), status.toString());
    }
}
