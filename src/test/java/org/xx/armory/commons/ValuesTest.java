/*
 * Pins expected outputs. Currency amounts come out in Chinese capital numerals, including zero
 * runs and empty groups. Null DateRange bounds are replaced by fixed extremes and reversed bounds
 * are refused. Decimal24 results are checked with their exact scales.
 */
package org.xx.armory.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * CurrencyFormatter, DateRange and Decimal24.
 */
class ValuesTest {
    @Test
    void formatsCurrencyInCapitalNumerals() {
        // 195.56 gives hundreds, tens and units of 元, then 角 and 分; a whole amount such as 1005
        // ends with 整 instead.
        assertEquals("壹佰玖拾伍元伍角陆分", CurrencyFormatter.toHz(new BigDecimal("195.56")));
        // The zeros between thousands and units become a single 零: 1005 is 壹仟零伍元整.
        assertEquals("壹仟零伍元整", CurrencyFormatter.toHz(new BigDecimal("1005")));
        // 100005000 is 1 亿, an all-zero 万 group and 5000; the empty 万 group is dropped and only
        // one 零 is written.
        assertEquals("壹亿零伍仟元整", CurrencyFormatter.toHz(new BigDecimal("100005000")));
        // 100000 keeps the leading 壹 before 拾: 壹拾万元整.
        assertEquals("壹拾万元整", CurrencyFormatter.toHz(new BigDecimal("100000")));
        // Zero gives 零元 without 整, and 0.5 gives only 伍角 with no 元.
        assertEquals("零元", CurrencyFormatter.toHz(BigDecimal.ZERO));
        assertEquals("伍角", CurrencyFormatter.toHz(new BigDecimal("0.5")));
        assertEquals("", CurrencyFormatter.toHz(null));
    }

    @Test
    void dateRangeTakesNullBoundsAsExtremesAndRefusesEndBeforeStart() {
        final DateRange open = new DateRange(null, null);
        // A null start becomes the epoch, and a null end becomes the fixed date asserted next.
        assertEquals(new Date(0L), open.getStart());
        assertEquals(new Date(32503852800000L), open.getEnd());
        assertThrows(IllegalArgumentException.class, () -> new DateRange(new Date(2), new Date(1)));
        // The constructor taking longs refuses an end before the start as well.
        assertThrows(IllegalArgumentException.class, () -> new DateRange(2L, 1L));
    }

    @Test
    void decimal24Arithmetic() {
        // 1.5 + 2 - 0.5 gives 3.0, with scale 1.
        assertEquals(new BigDecimal("3.0"), Decimal24.of("1.5").add(2).subtract(0.5).decimalValue());
        assertEquals(new BigDecimal("1234.5"), Decimal24.of("12.345").multiply(100).decimalValue());
        assertEquals(new BigDecimal("0.012345"), Decimal24.of("12.345").divide(1000).decimalValue());
        assertEquals(new BigDecimal("37.035"), Decimal24.of("12.345").multiply(3).decimalValue());
        // 12.345 / 4 is exactly 3.08625, so no rounding happens here.
        assertEquals(new BigDecimal("3.08625"), Decimal24.of("12.345").divide(Decimal24.of(4)).decimalValue());
        // A quotient that does not terminate is cut to 24 fractional digits: 1/3 is 0. followed by
        // 24 threes.
        assertEquals("0.333333333333333333333333", Decimal24.of(1).divide(3).toString());
    }
}
