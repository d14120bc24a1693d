/*
 * Maps each capability to the fixed set of entity domains that offer it, and answers lookups both
 * ways: whether one domain has a given capability, and which capabilities a domain has. BindKind
 * uses supports to filter its entity browser, e.g. LIGHT lists only "light" and "switch" through
 * TOGGLE. A separate list says whether a domain is recognised at all; "sensor" and "camera" are in
 * it but in no capability set, so capabilitiesFor gives them an empty set.
 */
package com.valdalor.protocol;

import java.util.EnumSet;
import java.util.Set;

public enum DomainCapability {
    TOGGLE(Set.of("light", "switch")),
    DIM(Set.of("light")),
    COLOR(Set.of("light")),
    SET_TEMPERATURE(Set.of("climate")),
    SET_POSITION(Set.of("cover")),
    VACUUM_CONTROL(Set.of("vacuum")),
    PRESENCE(Set.of("input_boolean")),
    MEDIA_CONTROL(Set.of("media_player")),
    READ_ON_OFF_STATE(Set.of("light", "switch", "binary_sensor", "input_boolean", "fan")),
    TRIGGER(Set.of("script", "scene", "button", "switch", "light", "input_boolean", "fan"));

    private final Set<String> domains;

    DomainCapability(Set<String> domains) {
        this.domains = domains;
    }

    /**
     * Exact, case-sensitive membership: TOGGLE supports "switch" but not "Switch" or a full id
     * such as "switch.hall". Set.of sets throw NullPointerException on contains(null), so callers
     * must pass a non-null domain.
     */
    public boolean supports(String domain) {
        return domains.contains(domain);
    }

    /**
     * Checks every constant in turn, so "light" yields TOGGLE, DIM, COLOR, READ_ON_OFF_STATE and
     * TRIGGER; a domain matching none yields an empty, modifiable EnumSet.
     */
    public static Set<DomainCapability> capabilitiesFor(String domain) {
        Set<DomainCapability> result = EnumSet.noneOf(DomainCapability.class);
        for (DomainCapability cap : values()) {
            if (cap.supports(domain)) result.add(cap);
        }
        return result;
    }

    /**
     * The literal is on the left of each equals, so a null domain returns false instead of
     * throwing.
     */
    public static boolean isKnownDomain(String domain) {
        return "light".equals(domain)
                || "switch".equals(domain)
                || "climate".equals(domain)
                || "cover".equals(domain)
                || "sensor".equals(domain)
                || "binary_sensor".equals(domain)
                || "vacuum".equals(domain)
                || "input_boolean".equals(domain)
                || "media_player".equals(domain)
                || "script".equals(domain)
                || "scene".equals(domain)
                || "button".equals(domain)
                || "fan".equals(domain)
                || "camera".equals(domain);
    }
}
