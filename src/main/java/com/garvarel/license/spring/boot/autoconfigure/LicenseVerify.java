/*
 * Wraps a TrueLicense LicenseManager that reads the public key store from a file and uses this
 * package's user preferences node as its licence store. install and verify record the resulting
 * LicenseContent, which getRestDay turns into days left. install, unInstall and verify log
 * failures instead of throwing, so callers see them through verify's result and a zero day count.
 */
package com.garvarel.license.spring.boot.autoconfigure;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

/**
 * Installs, verifies and uninstalls the licence file with TrueLicense.
 */
@Slf4j
public class LicenseVerify {
    private final String licensePath;
    private final LicenseManager licenseManager;
    /**
     * The content of the licence that last passed install or verify; null when none holds.
     */
    private volatile LicenseContent licenseContent;

    public LicenseVerify(String subject, String publicAlias, String storePass, String licensePath,
                         String publicKeysStorePath) {
        this.licensePath = licensePath;
        // The public key store is read from a file path, not from the classpath.
        KeyStoreParam publicStoreParam = new KeyStoreParam() {
            @Override
            public InputStream getStream() throws IOException {
                return new FileInputStream(publicKeysStorePath);
            }

            @Override
            public String getAlias() {
                return publicAlias;
            }

            @Override
            public String getStorePwd() {
                return storePass;
            }

            @Override
            public String getKeyPwd() {
                return null;
            }
        };
        // storePass is both the key store password and the licence cipher password, and the
        // subject must match the licence's own.
        licenseManager = new LicenseManager(new DefaultLicenseParam(subject,
                Preferences.userNodeForPackage(LicenseVerify.class), publicStoreParam,
                new DefaultCipherParam(storePass)));
    }

    public void install() {
        try {
            licenseContent = licenseManager.install(new File(licensePath));
            log.info("Licence installed, valid from {} to {}", licenseContent.getNotBefore(),
                    licenseContent.getNotAfter());
        } catch (Exception e) {
            log.error("Licence could not be installed from {}: {}", licensePath, e.toString());
        }
    }

    public void unInstall() {
        try {
            // Does not clear licenseContent, so getRestDay keeps reporting the old licence until
            // verify next fails.
            licenseManager.uninstall();
            log.info("Licence uninstalled");
        } catch (Exception e) {
            log.error("Licence could not be uninstalled: {}", e.toString());
        }
    }

    public boolean verify() {
        try {
            licenseContent = licenseManager.verify();
            return true;
        } catch (Exception e) {
            // Clearing here is what makes getRestDay fall back to 0 once the licence stops
            // checking out.
            licenseContent = null;
            log.error("Licence verification failed: {}", e.toString());
            return false;
        }
    }

    /**
     * The whole days left until the valid licence ends; 0 when no valid licence holds.
     */
    public Long getRestDay() {
        // Reading the volatile field once keeps the null check and the date read on the same
        // object if verify swaps it meanwhile.
        LicenseContent content = licenseContent;
        if (content == null) {
            return 0L;
        }
        // toDays truncates toward zero: 36 hours left gives 1, 5 hours past the end gives 0, and
        // 30 hours past gives -1, which max lifts to 0.
        long rest = TimeUnit.MILLISECONDS.toDays(content.getNotAfter().getTime() - System.currentTimeMillis());
        return Math.max(rest, 0L);
    }
}
