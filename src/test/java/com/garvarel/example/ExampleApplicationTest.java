/*
 * Boots the example application on a random port with the licence starter active and no valid
 * licence. It then checks the beans the starter registers and, over real HTTP requests, which
 * responses the filter rewrites.
 */
package com.garvarel.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.garvarel.license.spring.boot.autoconfigure.ContentModifierFilter;
import com.garvarel.license.spring.boot.autoconfigure.LicenseAutoConfigure;
import com.garvarel.license.spring.boot.autoconfigure.LicenseVerify;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {
    private static final String PAGE = "<html><body><h1>Example</h1></body></html>";

    @Autowired
    private LicenseAutoConfigure licenseAutoConfigure;
    @Autowired
    private LicenseVerify licenseVerify;
    @Autowired
    private FilterRegistrationBean<ContentModifierFilter> contentModifierFilter;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void starterBindsSettingsAndRegistersVerifierFilterAndCheck() {
        assertThat(licenseAutoConfigure.getProperties().getLicensePath()).isEqualTo("target/license/license.lic");
        assertThat(licenseAutoConfigure.getLicenseVerify()).isSameAs(licenseVerify);
        // getRestDay gives 0 here since the example runs without a valid licence.
        assertThat(licenseVerify.getRestDay()).isZero();
        assertThat(contentModifierFilter.getUrlPatterns()).containsExactly("/*");
        // Spring cron fields start with seconds, so the expected expression fires at second 0 of
        // every second minute.
        assertThat(scheduledTaskHolder.getScheduledTasks()).anySatisfy(task -> assertThat(
                ((CronTask) task.getTask()).getExpression()).isEqualTo("0 0/2 * * * ?"));
    }

    @Test
    void unlicensedHtmlPageGetsTheExpiryWatermark() {
        ResponseEntity<byte[]> response = rest.getForEntity("/page", byte[].class);
        // The body is read as bytes and decoded as UTF-8 since the injected message is not ASCII.
        String body = new String(response.getBody(), StandardCharsets.UTF_8);

        assertThat(body).startsWith("<html><body><h1>Example</h1><script>").endsWith("</script></body></html>")
                .contains("createWatermark('系统临时授权已到期，请尽快申请正式授权以免影响使用')", "rgba(0,0,0,0.666667)");
        // Content-Length must match the rewritten body's byte count, not the original page's.
        assertThat(response.getHeaders().getContentLength()).isEqualTo(response.getBody().length);
    }

    @Test
    void rootPageAndPlainTextKeepTheirBodies() {
        // The root path runs the same handler as /page yet must come back unchanged.
        assertThat(rest.getForObject("/", String.class)).isEqualTo(PAGE);
        ResponseEntity<String> text = rest.getForEntity("/text", String.class);
        assertThat(text.getBody()).isEqualTo("plain text");
        // "plain text" is 10 bytes, so this shows the length is left as the handler wrote it.
        assertThat(text.getHeaders().getContentLength()).isEqualTo(10);
    }
}
