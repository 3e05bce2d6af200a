/*
 * Feeds LicenseVerify a file that is no licence and a key store path that does not exist. It
 * checks that install swallows the failure and that verify then reports false with zero days left.
 */
package com.garvarel.license.spring.boot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseVerifyTest {
    @Test
    void unlicensedInstallGoesOnAndVerifyFails(@TempDir Path dir) throws Exception {
        Path licence = Files.write(dir.resolve("license.lic"), "not a licence".getBytes());
        LicenseVerify verify = new LicenseVerify("example", "publicCert", "public1234",
                licence.toString(), dir.resolve("missing.keystore").toString());

        verify.install();

        assertFalse(verify.verify());
        assertEquals(0L, verify.getRestDay());
    }
}
