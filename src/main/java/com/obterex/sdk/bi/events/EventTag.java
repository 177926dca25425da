package com.obterex.sdk.bi.events;

/**
 * The two kinds of BI events; each is queued and sent apart, under the app tag with its suffix.
 */
public enum EventTag {
    Core("_core"),
    Custom("_custom");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
