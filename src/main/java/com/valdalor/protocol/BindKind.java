package com.valdalor.protocol;

import javax.annotation.Nullable;

/**
 * What kind of device block a bind targets. Also decides how each kind is presented: which language keys
 * its screens use, whether it binds a numeric range, whether presses send a mode, and which
 * domains its entity browser lists.
 */
public enum BindKind {
    /**
     * Only LIGHT filters its browser, to TOGGLE domains ("light" and "switch"); every other kind
     * passes null and lists any domain. SENSOR alone edits a range and ACTION alone sends a mode.
     */
    LIGHT("screen.valdalor.ha_bind", false, false, DomainCapability.TOGGLE),
    THERMOSTAT("screen.valdalor.ha_thermostat_bind", false, false, null),
    COVER("screen.valdalor.ha_cover_bind", false, false, null),
    VACUUM("screen.valdalor.ha_vacuum_bind", false, false, null),
    MEDIA("screen.valdalor.ha_media_bind", false, false, null),
    SENSOR("screen.valdalor.ha_sensor", true, false, null),
    ACTION("screen.valdalor.ha_action", false, true, null);

    private final String langPrefix;
    private final boolean hasRange;
    private final boolean hasMode;
    /** The browser's capability filter, or {@code null}=any domain. */
    @Nullable private final DomainCapability browseFilter;

    BindKind(String langPrefix, boolean hasRange, boolean hasMode, @Nullable DomainCapability browseFilter) {
        this.langPrefix = langPrefix;
        this.hasRange = hasRange;
        this.hasMode = hasMode;
        this.browseFilter = browseFilter;
    }

    /** Prefix of this kind's config-screen language keys. */
    public String langPrefix() {
        return langPrefix;
    }

    /** True if the config screen edits the min/max range (sensors). */
    public boolean hasRange() {
        return hasRange;
    }

    /** True if presses send a mode option (actions). */
    public boolean hasMode() {
        return hasMode;
    }

    /** True if the entity browser lists entities with the given domain. */
    public boolean listsDomain(String domain) {
        // A null filter accepts any string, including domains that isKnownDomain rejects.
        return browseFilter == null || browseFilter.supports(domain);
    }
}
