/*
 * Spells a BigDecimal amount as a Chinese currency string in financial numerals. toHz splits the
 * integer part into decimal digits and writes each nonzero digit with its place unit from
 * CURRENCY_DIGIT_HZ_UNIT, collapsing runs of zeros. It then appends jiao and fen taken from the
 * first two decimal places, or CURRENCY_HZ_ZHEN when both are zero.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;

/**
 * This class provides "currency" format functions.
 */
public final class CurrencyFormatter {

    /**
     * Throws even when reached reflectively; every member is static.
     */
    private CurrencyFormatter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Indexed by digit value 0 to 9, so CURRENCY_DIGIT_HZ[d] spells digit d.
     */
    private static final String[] CURRENCY_DIGIT_HZ = {
            "零", "壹", "贰", "叁", "肆",
            "伍", "陆", "柒", "捌", "玖"
    };

    private static final String CURRENCY_HZ_YI = "亿";
    private static final String CURRENCY_HZ_WAN = "万";
    private static final String CURRENCY_HZ_QIAN = "仟";
    private static final String CURRENCY_HZ_BAI = "佰";
    private static final String CURRENCY_HZ_SHI = "拾";
    private static final String CURRENCY_HZ_YUAN = "元";
    private static final String CURRENCY_HZ_ZHEN = "整";
    private static final String CURRENCY_HZ_JIAO = "角";
    private static final String CURRENCY_HZ_FEN = "分";

    /**
     * Indexed by a digit's position counted from the units place: index 0 is the yuan unit, 1 to 3
     * are tens, hundreds and thousands, 4 and 12 are the ten-thousand unit, and 8 is the
     * hundred-million unit, with tens to thousands repeating after each.
     */
    private static final String[] CURRENCY_DIGIT_HZ_UNIT = {
            CURRENCY_HZ_YUAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN,
            CURRENCY_HZ_WAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN,
            CURRENCY_HZ_YI, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN,
            CURRENCY_HZ_WAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN
    };

    /**
     * Converts a <i>number</i> to Hanzi character(s).
     *
     * <p>For example:</p>
     *
     * <pre>
     * BigDecimal num = new BigDecimal("195.56");
     * String hz = CurrencyFormatter.toHz(num);
     * </pre>
     *
     * <p><code>hz</code> would be:</p>
     * <pre>
     * 壹佰玖拾伍元伍角陆分
     * </pre>
     *
     * @param amount
     *         <i>number</i> to be converted.
     * @return the Hanzi characters.
     */
    public static String toHz(BigDecimal amount) {
        // A null amount yields an empty string, not a spelled zero.
        if (amount == null) {
            return "";
        }

        // Zero of any scale, such as 0 or 0.00, is spelled as the zero digit plus the yuan unit,
        // with no CURRENCY_HZ_ZHEN suffix.
        if (amount.signum() == 0) {
            return CURRENCY_DIGIT_HZ[0] + CURRENCY_DIGIT_HZ_UNIT[0];
        }

        final StringBuilder sb = new StringBuilder();

        final int BUFFER_SIZE = 32;

        final int[] buffer = new int[BUFFER_SIZE];
        int index = 0;

        // longValue truncates toward zero, so 195.56 gives 195 and -7.9 gives -7; the sign is
        // dropped next, so negative amounts read like their absolute value.
        long abs = amount.longValue();
        if (abs < 0) {
            abs = -abs;
        }
        // An amount below one in magnitude, such as 0.56, skips the integer part, so the output
        // starts with the jiao digit and has no yuan unit.
        if (abs != 0) {
            // Fills buffer least significant digit first: 195 gives buffer[0]=5, buffer[1]=9,
            // buffer[2]=1, leaving index at 2, the highest digit's position.
            while (abs >= 10) {
                buffer[index++] = (int) (abs % 10);
                abs /= 10;
            }
            buffer[index] = (int) abs;

            // prevZero makes a run of skipped zeros print as one zero digit before the next
            // nonzero digit: 1005 gives thousand-one, zero, five-yuan, then CURRENCY_HZ_ZHEN.
            boolean prevZero = false;
            for (; index >= 0; index--) {
                final int digit = buffer[index];

                // A zero digit writes no numeral, but positions 0 and 8 still write their units,
                // so 100 still ends with the yuan unit.
                if (digit == 0) {
                    // 万 is written only when its group of four digits holds a non-zero digit.
                    if (index % 8 == 0 || (index % 4 == 0 && buffer[index + 1] + buffer[index + 2] + buffer[index + 3] != 0)) {
                        sb.append(CURRENCY_DIGIT_HZ_UNIT[index]);
                    }
                    prevZero = true;
                } else {
                    if (prevZero) {
                        sb.append(CURRENCY_DIGIT_HZ[0]);
                    }
                    sb.append(CURRENCY_DIGIT_HZ[digit]);
                    sb.append(CURRENCY_DIGIT_HZ_UNIT[index]);

                    prevZero = false;
                }
            }
        }

        // Compares the amount shifted two places right with the integer part times 100: for
        // 195.56, 19556 minus 19500 gives 56, so jiao 5 and fen 6. Digits past the second decimal
        // are truncated, so 0.999 gives 99.
        final long fenExpected = amount.longValue() * 100;
        final long fenActual = amount.movePointRight(2).longValue();

        // The absolute difference keeps jiao and fen positive for negative amounts: -1.5 gives
        // -150 against -100, a difference of 50.
        final int fenDiff = (int) ((fenActual > fenExpected) ? (fenActual - fenExpected) : (fenExpected - fenActual));

        // When jiao is zero but fen is not, as in 0.05, only the fen part is written.
        if (fenDiff != 0) {
            final int jiao = fenDiff / 10;
            final int fen = fenDiff % 10;

            if (jiao != 0) {
                sb.append(CURRENCY_DIGIT_HZ[jiao]).append(CURRENCY_HZ_JIAO);
            }
            if (fen != 0) {
                sb.append(CURRENCY_DIGIT_HZ[fen]).append(CURRENCY_HZ_FEN);
            }
        } else {
            sb.append(CURRENCY_HZ_ZHEN);
        }

        return sb.toString();
    }

}
