// Stand-in for the SDK's runtime checks: data processing is restricted when the system property
// "sdk.data_processing_options" lists "LDU" (Limited Data Use), e.g. -Dsdk.data_processing_options=LDU.
package runtime;

import java.util.Arrays;

public final class RuntimeInfo {
    private RuntimeInfo() {
    }

    public static boolean isRestricted() {
        return Arrays.asList(System.getProperty("sdk.data_processing_options", "").split(",")).contains("LDU");
    }
}
