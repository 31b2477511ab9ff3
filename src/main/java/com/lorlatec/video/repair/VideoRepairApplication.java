/*
 * Starts the video repair service as a Spring Boot application, passing the command-line arguments
 * through to SpringApplication.run.
 */
package com.lorlatec.video.repair;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VideoRepairApplication {

    public static void main(String[] args) {
        SpringApplication.run(VideoRepairApplication.class, args);
    }
}
