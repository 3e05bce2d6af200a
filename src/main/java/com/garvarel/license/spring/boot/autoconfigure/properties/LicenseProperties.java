/*
 * Holds five strings matching LicenseVerify's constructor parameters, with Lombok generating the
 * accessors; any key left unset stays null.
 */
package com.garvarel.license.spring.boot.autoconfigure.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The licence settings, bound from {@code license.*}.
 */
@ConfigurationProperties(prefix = "license")
@Data
public class LicenseProperties {
    private String subject;
    private String publicAlias;
    private String storePass;
    private String licensePath;
    private String publicKeysStorePath;
}
