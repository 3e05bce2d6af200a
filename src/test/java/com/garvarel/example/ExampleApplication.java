/*
 * Minimal Spring Boot web app whose two handlers write an HTML page and a plain-text body straight
 * to the response, giving the starter's filter one response of each content type.
 */
package com.garvarel.example;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Example host application that puts the starter on its classpath; it is unlicensed.
 */
@SpringBootApplication
@Controller
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Both paths get identical output here, yet the test expects only /page to gain the watermark,
     * so that difference does not come from this method.
     */
    @GetMapping({"/", "/page"})
    public void page(HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><h1>Example</h1></body></html>");
    }

    @GetMapping("/text")
    public void text(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write("plain text");
    }
}
