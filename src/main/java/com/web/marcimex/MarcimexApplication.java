/*
 * Spring Boot entry point: main starts the application context, which scans com.web.marcimex and
 * its subpackages for components.
 */
package com.web.marcimex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MarcimexApplication {

  public static void main(String[] args) {
    SpringApplication.run(MarcimexApplication.class, args);
  }
}
