// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.license;

/**
 * The platform's licence service. No licence is installed beside the stand-in, so it refuses every
 * organisation for every application.
 */
public class LicenseService {

    /** Whether the organisation holds an active licence of the application. */
    public static boolean hasOrgLicense(String appId, Long orgId) {
        return false;
    }
}
