/*
 * Static decimal rounding.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberRounder {

    /**
     * Rounds half up to the given number of decimal places, e.g. round(2.65, 1) is 2.7.
     */
    public static double round(double value, int places) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.65 is rounded as 2.65
        // and not as its slightly smaller binary value.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
