/*
 * Parses number strings for inline functions into integer or double sums, values snapped down to a
 * 0.5 step, values snapped to a whole or half number by their fraction, and decimals rounded
 * half-up to a chosen scale. Each method works only on its own arguments. When a
 * NumberFormatException is caught, the method logs a warning through the shared inline-notation
 * logger and either skips that entry or falls back to 0. No state is kept between calls apart from
 * the logger, so the methods can be called in any order.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.math.BigDecimal;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InlineFunctionMath {

    /**
     * One static logger on the inline-notation category is shared by all instances and all
     * methods.
     */
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * sum params as int
     * @param values
     *            list of values
     * @return result
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public final int sumParams(String[] values) {
        // Starts at 0, so an empty array returns 0.
        int result = 0;
        for (int i = 0; i < values.length; i++) {
            try {
                if (values[i] != null) {
                    // Entries are trimmed before parsing, so " 4" and "4 " count as 4. Int
                    // addition wraps on overflow without an error.
                    result += Integer.parseInt(values[i].trim());
                } else {
                    // A null entry is logged and skipped, and summing continues with the next
                    // position.
                    logger.warn("InlineFunctionMath.sumParams: Value is null at position {}", i);
                }
            } catch (NumberFormatException e) {
                // A non-integer entry such as "2.5" or "x" is logged with its position and left
                // out of the sum, e.g. {"1","x","3"} gives 4.
                logger.warn("InlineFunctionMath.sumParams: Value '{}' are not a number at position {}", values[i], i);
            }
        }
        return result;
    }


    /**
     * sum params as double
     * @param values
     *            list of values
     * @return result
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public final double sumParamsD(String[] values) {
        double result = 0;
        for (int i = 0; i < values.length; i++) {
            try {
                if (values[i] != null) {
                    // Any text Double.parseDouble accepts after trimming is added, so {"1.5"," 2"}
                    // gives 3.5.
                    result += Double.parseDouble(values[i].trim());
                } else {
                    logger.warn("InlineFunctionMath.sumParams: Value is null at position {}", i);

                }
            } catch (NumberFormatException e) {
                // A bad entry only drops that value; the other entries still add up.
                logger.warn("InlineFunctionMath.sumParamsD: Value '{}' are not a number!", values[i]);
            }
        }
        return result;
    }


    /**
     * Enables to norm a double value to Norming 0.5
     *
     * @param value
     *            Value
     * @return normed Value
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public final double normVal(String value) {
        double result = 0;
        double val = 0;
        try {
            // Scales to tenths and truncates toward zero, e.g. "3.79" becomes 37. An unparsable
            // value leaves val at 0, so the method returns 0.
            val = ((int) (Double.valueOf(value) * 10));
        } catch (NumberFormatException e) {
            logger.warn("InlineFunctionMath.normVal: Value '{}' are not a number!", value);
        }
        // Removes the remainder modulo 5 and scales back, e.g. 37 - 2 = 35 gives 3.5, and "3.49"
        // gives 34 - 4 = 30, so 3.0.
        result = (val - (val % 5)) / 10;
        return result;
    }


    /**
     * Norms a double value: a fraction of 0.5 or higher gives the integer part plus .5,
     * otherwise the integer part
     *
     * @param value
     * @return normed Value
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public final double impNormVal(String value) {
        double result = 0;
        // The value is split at literal dots into an integer part and a fraction part.
        String[] val = value.split("\\.");
        if (val.length == 1) {
            logger.warn("InlineFunctionMath.impNormVal: Value '{}' are not a number!", value);
            return 0;
        }
        // Inputs like ".5" or "3." leave one side empty and are rejected with 0.
        if (val[0].isEmpty() || val[1].isEmpty()) {
            logger.warn("InlineFunctionMath.impNormVal: Value '{}' are not a number!", value);
            return 0;
        }
        try {
            int lengthOf2 = val[1].length();
            double nval = Double.valueOf(val[1]);
            // Turns the fraction digits into a fraction, e.g. "45" over 10^2 is 0.45 and "05" is
            // 0.05, so leading zeros count.
            double erg = nval / Math.pow(10, lengthOf2);
            if (erg >= 0.5) {
                // This is string concatenation, so "3" becomes "35", and 35 / 10 gives 3.5.
                // Likewise "-3.7" gives -3.5.
                result = (Double.valueOf(val[0] + 5) / 10);
            } else {
                // A fraction below 0.5 keeps only the integer part, e.g. "3.45" gives 3.0.
                result = Double.valueOf(val[0]);
            }
        } catch (NumberFormatException e) {
            logger.warn("InlineFunctionMath.impNormVal: Value '{}' are not a number!", value);
        }
        return result;
    }

    /**
     * Enable to round a double string value to double with wanted numbers of decimals
     *
     * @param value
     * @param scale
     * @return rounded Value
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public final double roundDouble(String value, int scale) {

        double result = 0;
        BigDecimal bd;
        try {
            bd = new BigDecimal(value);
            // The BigDecimal is built from the string, so rounding starts from the exact decimal
            // digits: "2.345" at scale 2 gives 2.35. A negative scale rounds left of the point,
            // e.g. "1234" at -2 gives 1200.
            bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
            result = bd.doubleValue();
        } catch (NumberFormatException e) {
            logger.warn("InlineFunctionMath.roundDouble: Value '{}' are not a number!", value);
        }
        return result;
    }

}
