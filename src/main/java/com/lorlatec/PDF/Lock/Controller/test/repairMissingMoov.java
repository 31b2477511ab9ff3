/*
 * Runs a bundled untrunc executable on two fixed video paths, waits for it to finish and reports
 * whether its exit code was zero.
 */
package com.lorlatec.PDF.Lock.Controller.test;

public class repairMissingMoov {
    public static void main(String[] args) throws Exception {

        ProcessBuilder pb = new ProcessBuilder("./bin/untrunc.exe", "D:\\DebugTest\\Sources\\sample video files\\720.avi", "D:\\DebugTest\\Sources\\sample video files - Corrupt\\720.avi");

        // Pass the existing IO streams directly to the child process.
        pb.inheritIO(); 

        Process process = pb.start();
        // Blocks until the child exits; because the streams are inherited, nothing here has to
        // read its output first.
        int exitCode = process.waitFor();
        
        if (exitCode == 0) {
            System.out.println("Untrunc successfully fixed the video!");
        } else {
            System.out.println("Untrunc failed with exit code: " + exitCode);
        }
    }
}
