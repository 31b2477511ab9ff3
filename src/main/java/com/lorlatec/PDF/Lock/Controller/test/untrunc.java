/*
 * Repairs a broken video by running untrunc against a reference video, then gives the repaired
 * file a plainer name. repairVideo checks that the executable and both inputs exist, starts the
 * process, and echoes its merged output until end of stream before waiting for the exit code.
 * renameFile takes that exit code and the broken file's path, finds the file untrunc wrote beside
 * it and moves it to a '_fixed.mp4' name.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

public class untrunc {
    public static void repairVideo(String untruncPath, String referenceVideoPath, String brokenVideoPath, String outputVideo) {
        try {
            // Check if paths are valid
            if (!new File(untruncPath).exists() || !new File(referenceVideoPath).exists() || !new File(brokenVideoPath).exists()) {
                System.err.println("Error: One or more file paths are invalid.");
                return;
            }

            // Construct the command arguments array
            ProcessBuilder processBuilder = new ProcessBuilder(
                untruncPath, 
                "-sm", 
                "-s", 
                referenceVideoPath, 
                brokenVideoPath 
            );

            // Merges error output into standard output so the one reader below drains both; an
            // undrained pipe could fill and stall the child.
            processBuilder.redirectErrorStream(true);

            System.out.println("Starting repair process...");
            Process process = processBuilder.start();

            // Read real-time output from untrunc
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // readLine returns null once untrunc closes its output, so this loop ends when the
                // process is done writing.
                while ((line = reader.readLine()) != null) {
                    System.out.println("[Untrunc Log] " + line);
                }
            }

            // Reached only after all output has been read, so the code is untrunc's final status.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                // The printed name is outputVideo plus a fixed suffix; this method moves or
                // renames no file itself.
                System.out.println("Success! Repaired file saved as: " + outputVideo + "_fixed2.mp4");
            } else {
                System.err.println("Untrunc failed with exit code: " + exitCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        String untruncPath = "./bin/untrunc.exe";
        String referenceVideo = "D:\\DebugTest\\Sources\\sample video files - Corrupt\\720(1).MP4";
        String brokenVideo = "D:\\DebugTest\\Sources\\sample video files - Corrupt\\720.MP4";
        String outputVideo = "D:\\DebugTest\\Destination\\video\\";

        repairVideo(untruncPath, referenceVideo, brokenVideo, outputVideo);
    }
    //=============================== Renaming the fixed video ==================================//
    
    public Path renameFile(int exitCode, Path brokenPath){
    	// Returns brokenPath when the code is non-zero or no output is found, the moved file on
    	// success, and untrunc's own file if the move fails.
    	// Check the exit code to see if the repair was successful
		if (exitCode == 0) {
		    
		    // This will construct 'filename.ext_fixed-s1.MP4'
		    String untruncDefaultName = brokenPath.getFileName().toString() + "_fixed-s1.MP4";
		    // For 720.MP4 this looks for 720.MP4_fixed-s1.MP4 in the same folder, with the full
		    // original name, extension included, before the suffix.
		    Path untruncOutputFile = brokenPath.getParent().resolve(untruncDefaultName);
		    
		    // Fall back to the '_fixed.MP4' variation
		    if (!Files.exists(untruncOutputFile)) {
		        untruncDefaultName = brokenPath.getFileName().toString() + "_fixed.MP4";
		        untruncOutputFile = brokenPath.getParent().resolve(untruncDefaultName);
		    }

		    // Define our clean, final output name
		    // strips off the '.mp4' (case-insensitive) and appends '_fixed.mp4'
		    String cleanName = brokenPath.getFileName().toString().replaceFirst("(?i)\\.mp4$", "") + "_fixed.mp4";
		    // 720.MP4 gives 720_fixed.mp4, while a name without an .mp4 ending, such as 720.avi,
		    // becomes 720.avi_fixed.mp4.
		    Path cleanOutputFile = brokenPath.getParent().resolve(cleanName);

		    // Execute the rename/move operation
		    if (Files.exists(untruncOutputFile)) {
		        // The delete must come first, because Files.move without a replace option throws
		        // if the target already exists.
		        try {
		            // If the clean file already exists, delete it so we can overwrite it safely
		            Files.deleteIfExists(cleanOutputFile);
		            
		            // Move and rename the file
		            Files.move(untruncOutputFile, cleanOutputFile);
		            System.out.println("Success! Cleanly renamed and saved as: " + cleanOutputFile.toAbsolutePath());
		            
		            return cleanOutputFile;
		        } catch (IOException e) {
		            System.err.println("Warning: Repair succeeded, but failed to rename the file: " + e.getMessage());
		            return untruncOutputFile;
		        }
		    } else {
		        System.err.println("Error: untrunc reported success, but the output file could not be located.");
		    }
		}
		return brokenPath;
    }
}
