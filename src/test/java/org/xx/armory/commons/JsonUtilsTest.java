/*
 * Pins the exact text JsonUtils.toJson writes. Objects are pretty-printed with a two-space indent
 * and " : ", arrays stay on one line, and object properties come out in name order, so Pojo's
 * getters give active, codes, name. Null properties are left out. Dates, ValueEnum constants,
 * Decimal24 and BigDecimal each get their own representation.
 */
package org.xx.armory.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {
    private enum Level implements ValueEnum {
        LOW, HIGH;

        @Override
        public int value() {
            // value() is the ordinal plus one, so HIGH is written as 2 rather than by its name.
            return ordinal() + 1;
        }
    }

    /**
     * A POJO with a null property, which is left out.
     */
    public static class Pojo {
        public String getName() {
            return "x";
        }

        public boolean isActive() {
            return true;
        }

        public String getNothing() {
            return null;
        }

        public int[] getCodes() {
            return new int[] {1, 2};
        }
    }

    @Test
    void writesValuesAsJson() {
        // Properties are listed alphabetically, and getNothing's null produces no entry.
        assertEquals("{\n  \"active\" : true,\n  \"codes\" : [ 1, 2 ],\n  \"name\" : \"x\"\n}", JsonUtils.toJson(new Pojo()));
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", List.of("x", "y"));
        assertEquals("{\n  \"a\" : 1,\n  \"b\" : [ \"x\", \"y\" ]\n}", JsonUtils.toJson(map));
        // A null inside an array is kept as null, unlike a null property.
        assertEquals("[ 1, \"s\", null ]", JsonUtils.toJson(new Object[] {1, "s", null}));
        // Decimal24 is written as a bare JSON number.
        assertEquals("{\n  \"r\" : 1.25\n}", JsonUtils.toJson(Map.of("r", Decimal24.of("1.25"))));
        // A Date is written as epoch milliseconds.
        assertEquals("1000", JsonUtils.toJson(new Date(1000)));
        // A BigDecimal is written as a quoted string and keeps its scale, "1.50", unlike
        // Decimal24.
        assertEquals("\"1.50\"", JsonUtils.toJson(new BigDecimal("1.50")));
        assertEquals("2", JsonUtils.toJson(Level.HIGH));
        assertEquals("null", JsonUtils.toJson(null));
        // An empty Optional is written like null.
        assertEquals("null", JsonUtils.toJson(Optional.empty()));
    }
}
