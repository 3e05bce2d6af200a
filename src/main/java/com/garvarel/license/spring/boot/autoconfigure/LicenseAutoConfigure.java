/*
 * Builds the license checker from bound properties, registers the watermark filter for every URL,
 * and re-runs verification on a schedule. The checker bean method stores its instance in a field
 * that the scheduled task reads.
 */
package com.garvarel.license.spring.boot.autoconfigure;

import com.garvarel.license.spring.boot.autoconfigure.properties.LicenseProperties;

import lombok.Data;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@EnableConfigurationProperties(LicenseProperties.class)
@EnableScheduling
@Data
public class LicenseAutoConfigure {
    private final LicenseProperties properties;
    private LicenseVerify licenseVerify;

    public LicenseAutoConfigure(LicenseProperties properties) {
        this.properties = properties;
    }

    /**
     * Spring calls install after creating the checker and unInstall when the context closes. The
     * default bean name, licenseVerify, is the name the filter looks up.
     */
    @Bean(initMethod = "install", destroyMethod = "unInstall")
    public LicenseVerify licenseVerify() {
        licenseVerify = new LicenseVerify(
                properties.getSubject(),
                properties.getPublicAlias(),
                properties.getStorePass(),
                properties.getLicensePath(),
                properties.getPublicKeysStorePath()
        );
        return licenseVerify;
    }

    @Bean
    public FilterRegistrationBean<ContentModifierFilter> contentModifierFilter() {
        FilterRegistrationBean<ContentModifierFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new ContentModifierFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }

    /**
     * Fires at second 0 of every second minute.
     */
    @Scheduled(cron = "0 0/2 * * * ?")
    public void startValidateLicense() {
        validateLicense();
    }

    private void validateLicense() {
        // Reads the field set by licenseVerify(), so that bean method must have run before the
        // first scheduled call.
        if (!licenseVerify.verify()) {
        }
    }
}
