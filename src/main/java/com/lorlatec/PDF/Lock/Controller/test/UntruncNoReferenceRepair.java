/*
 * Repairs one damaged video by running the untrunc executable with -w and no reference file, using
 * fixed paths. main checks that the executable exists and calls repairVideoWithoutReference. If
 * the exit code is zero, main then looks for the result at the input path with "_fixed_WR.mp4"
 * appended. repairVideoWithoutReference merges the process's error output into its standard
 * output, echoes every line, and only then waits for the exit code.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UntruncNoReferenceRepair {

    public static void main(String[] args) {
        String untruncPath = "D:\\DebugTest\\Sources\\bin\\untrunc.exe";
        System.out.println("Executing binary at: " + untruncPath);

        File exeFile = new File(untruncPath);
        // Stops before any process is started when the executable is absent at the fixed path.
        if (!exeFile.exists()) {
            System.err.println("CRITICAL ERROR: untrunc.exe is missing from: " + exeFile.getAbsolutePath());
            System.err.println("Please move untrunc.exe into that exact folder and run again.");
            return;
        }

        // Hard-code your target file paths directly below
        String brokenVideoPath = "D:\\DebugTest\\Sources\\Corrupt video\\Corrupted____VID00001a.MP4";

        // Output file name expected next to the broken video
        String expectedOutputPath = brokenVideoPath + "_fixed_WR.mp4";

        try {
            System.out.println("Starting Untrunc Wildcard / No-Reference Scan...");
            boolean success = repairVideoWithoutReference(untruncPath, brokenVideoPath);

            if (success) {
                // Success is judged in two parts. A zero exit code with no file at the expected
                // path still reports that the fixed file was not found.
                File fixedFile = new File(expectedOutputPath);
                if (fixedFile.exists()) {
                    System.out.println("SUCCESS: File repaired successfully at: " + fixedFile.getAbsolutePath());
                } else {
                    System.out.println("Process finished, but the fixed file was not found.");
                }
            } else {
                System.err.println("FAILED: Untrunc could not parse or repair the file structure.");
            }

        } catch (IOException | InterruptedException e) {
            System.err.println("Execution Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs Untrunc with the -w flag on the broken file.
     * This executes the command: untrunc.exe -w corrupted_file.mp4
     */
    public static boolean repairVideoWithoutReference(String untruncBinary, String brokenVideo)
            throws IOException, InterruptedException {

        List<String> command = new ArrayList<>();
        command.add(untruncBinary);
        command.add("-w");
        command.add(brokenVideo);

        // Configure the process to run the command line call
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true); // Combine stdout and stderr

        Process process = processBuilder.start();

        // Read the console logging to monitor the repair matching phase
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("[Untrunc Log] " + line);
            }
        }

        int exitCode = process.waitFor();
        System.out.println("Untrunc exited with code: " + exitCode);
        // Any non-zero exit code, whatever its value, yields false.
        return exitCode == 0;
    }
}
