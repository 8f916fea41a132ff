/*
 * Hands the license manager to the verifier, one synchronized call at a time.
 */
package io.github.ws723;

import de.schlichtherle.license.LicenseParam;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseManagerHolder {

    private static HansLicenseManager hansLicenseManager;

    /**
     * Returns the static field when it is non-null; otherwise it constructs a manager from the
     * given licenseParam.
     */
    public synchronized static HansLicenseManager getUtryLicenseManager(LicenseParam licenseParam) {
        return hansLicenseManager != null ? hansLicenseManager : new HansLicenseManager(licenseParam);
    }



}
