package com.jalnelin.columbus.telescope.client;

/**
 * Describes various types of entities under examination.
 * Hierarchical namespace where each composite type is the articulation of its parents.
 */
public enum EntityType {

    ONDEMAND("ondemand"),
    SCHEDULE("schedule"),
    EVENT("event"),
    VERSION("version"),
    BROADCAST("broadcast"),
    CHANNEL("channel"),
    CHANNEL_GROUP("channel-group"),
    REGION("channel-group.region"),
    PLATFORM("channel-group.platform"),
    CONTENT("content"),
    CONTAINER("content.container"),
    BRAND("content.container.brand"),
    SERIES("content.container.series"),
    ITEM("content.item"),
    FILM("content.item.film"),
    CLIP("content.item.clip"),
    EPISODE("content.item.episode"),
    SONG("content.item.song")
    ;

    private final String verboseName;


    EntityType(String verboseName) {
        this.verboseName = verboseName;
    }

    public String getVerbose() {
        return verboseName;
    }

    /**
     * Looks up by constant name, not by verbose form, upper-casing first so "channel_group" gives
     * "channel-group". Returns null instead of throwing when the name is null or matches no
     * constant.
     */
    public static String getVerbose(String name) {
        EntityType result = null;
        try {
            result = Enum.valueOf(EntityType.class, name.toUpperCase());
        } catch (IllegalArgumentException ignore) { //TODO use something other than exception to swallow these
        } catch (NullPointerException ignore) {
        }
        if (result != null) {
            return result.verboseName;
        }
        return null;
    }

    /**
     * Returns the dotted verbose name, so Enum.valueOf on this output fails for names such as
     * "channel-group".
     */
    @Override
    public String toString() {
        return verboseName;
    }
}
