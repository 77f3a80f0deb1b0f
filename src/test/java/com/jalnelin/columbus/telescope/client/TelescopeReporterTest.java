/*
 * Unit test pinning down TelescopeReporter.encode: null in gives null out, and the same long
 * always gives the same id, while 1234567 and 1234568 give different ids with no upper-case
 * letters.
 */
package com.jalnelin.columbus.telescope.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TelescopeReporterTest {

    @Test
    void encodeGivesStableDistinctLowerCaseIds() {
        assertNull(TelescopeReporter.encode(null));
        String first = TelescopeReporter.encode(1234567L);
        String second = TelescopeReporter.encode(1234568L);
        assertNotEquals(first, second);
        assertEquals(first, TelescopeReporter.encode(1234567L));
        // Equality with toLowerCase() also holds for digits and other caseless characters, so only
        // an upper-case letter makes this fail.
        assertEquals(first.toLowerCase(), first);
        assertEquals(second.toLowerCase(), second);
    }
}
