/*
 * Drives the ffmpeg command-line tool through the net.bramp.ffmpeg wrapper on fixed local files.
 * multiplexVideoAndAudio builds one job that copies the first video stream of one file and the
 * first audio stream of another into a new MP4, with no re-encoding, stopping at the shorter
 * stream. main runs multiplexVideoAndAudio first. If it completes without throwing, main picks
 * ffmpeg and ffprobe paths by operating system name and runs a second job that reads one file as
 * raw H.264 and writes an MP4. Any exception from either job is printed, and main returns normally.
 */
package com.lorlatec.PDF.Lock.Controller.test;

import java.io.IOException;

import net.bramp.ffmpeg.FFmpeg;
import net.bramp.ffmpeg.FFmpegExecutor;
import net.bramp.ffmpeg.FFprobe;
import net.bramp.ffmpeg.builder.FFmpegBuilder;
import net.bramp.ffmpeg.job.FFmpegJob;

public class VideoRepair {
    public static void multiplexVideoAndAudio() throws IOException {
        // Relative paths resolve against the working directory the program is started from.
        String ffmpegPath = "bin/ffmpeg.exe";
        String ffprobePath = "bin/ffprobe.exe";

        FFmpeg ffmpeg = new FFmpeg(ffmpegPath);
        FFprobe ffprobe = new FFprobe(ffprobePath);
        FFmpegExecutor ffmpegExecutor = new FFmpegExecutor(ffmpeg, ffprobe);

        // Create a new builder and register the two input files as (0) and (1)
        FFmpegBuilder builder = new FFmpegBuilder();
        // Inputs are numbered in the order they are added, giving the indices 0 and 1 that the
        // -map arguments below refer to.
        builder.addInput("D:\\DebugTest\\Sources\\sample video files - Corrupt\\720.mp4");
        builder.addInput("D:\\DebugTest\\Sources\\sample video files - Corrupt\\720(1).mp4");

        builder.overrideOutputFiles(true)
                .addOutput("D:\\DebugTest\\Sources\\sample video files - Corrupt\\fixed_hfmapped.mp4")
                .setVideoCodec("copy")
                .setAudioCodec("copy")
                // Take video from the first input and audio from the second
                .addExtraArgs("-map", "0:v:0",
                        "-map", "1:a:0",
                        "-shortest")
                .done();

        FFmpegJob job = ffmpegExecutor.createJob(builder);

        job.run();
        // Printed only after run returns without throwing.
        System.out.println("FFmpeg multiplexing task completed successfully.");

    }

    public static void main(String[] args) throws Exception {

        try {
            // If multiplexVideoAndAudio throws, control jumps to the catch below and the second job
            // never runs.
            multiplexVideoAndAudio();

            // The name is lowercased so the substring checks match "Windows" and "Mac OS X"
            // regardless of case.
            String os = System.getProperty("os.name").toLowerCase();
            String ffmpegPath, ffprobePath;

// Dynamically adjust paths based on the target operating system
            if (os.contains("win")) {
                ffmpegPath = "bin/ffmpeg.exe";
                ffprobePath = "bin/ffprobe.exe";
            } else if (os.contains("mac")) {
                ffmpegPath = "/opt/homebrew/bin/ffmpeg";   // Standard Homebrew binary link
                ffprobePath = "/opt/homebrew/bin/ffprobe";
            } else {
                ffmpegPath = "/usr/bin/ffmpeg";              // Standard Linux package distribution path
                ffprobePath = "/usr/bin/ffprobe";
            }

// Use the local paths here
            FFmpeg ffmpeg = new FFmpeg(ffmpegPath);
            FFprobe ffprobe = new FFprobe(ffprobePath);

            FFmpegExecutor executor = new FFmpegExecutor(ffmpeg, ffprobe);

            // Single input read as raw H.264
            FFmpegBuilder builder = new FFmpegBuilder()
                    .setInput("D:\\DebugTest\\Sources\\Corrupt video\\bkp source file\\mov\\f196100096_mdat.mov")
                    // Apply the qualifier strictly to this input layer
                    .addExtraArgs("-f", "h264")
                    .done().overrideOutputFiles(true).addOutput("D:\\DebugTest\\Sources\\Corrupt video\\fixed782234543.mp4")
                    .setVideoCodec("copy")
                    .setAudioCodec("copy")
                    .setVideoCodec("libx264")
                    .setAudioCodec("aac")
                    .setFormat("mp4")
                    // Drop global metadata from the output
                    .addExtraArgs("-map_metadata", "-1")
                    .addExtraArgs("-vcodec", "copy", "-an", "-bsf:v", "dump_extra")
                    .addExtraArgs("-vbsf", "h264_mp4toannexb", "-x264opts", "extradata=D\\:\\\\DebugTest\\\\Sources\\\\extradata.bin")

                    .done();

            FFmpegJob job = executor.createJob(builder);
            job.run();

            System.out.println("Repair attempt finished!");

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error: " + e.getMessage());
        }

    }
}
