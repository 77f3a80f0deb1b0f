/*
 * Checks that getVerbose maps a lower-case constant name to its verbose form and gives null for
 * the verbose form itself and for null. It also checks that toString yields the verbose form.
 */
package com.jalnelin.columbus.telescope.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EntityTypeTest {

    @Test
    void getVerboseLooksUpByConstantName() {
        assertEquals("channel-group", EntityType.getVerbose("channel_group"));
        assertNull(EntityType.getVerbose("channel-group"));
        assertNull(EntityType.getVerbose(null));
        assertEquals("content.item.film", EntityType.FILM.toString());
    }
}
