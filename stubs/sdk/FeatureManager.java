// Stand-in for the SDK's feature switches: whether ANR reports are uploaded. On at start, for
// the life of the process.
package sdk;

public final class FeatureManager {
    private static volatile boolean reportingEnabled = true;

    private FeatureManager() {
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public static void setReportingEnabled(boolean enabled) {
        reportingEnabled = enabled;
    }
}
