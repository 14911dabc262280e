package com.tapsdk.tapad.internal.selfrender;

import org.json.JSONObject;

/**
 * Stand-in for the facts of one provider reward load: the real class is not rebuilt here. It
 * carries the JSON it is given.
 */
public final class ProviderRewardLoadFacts {
    private final JSONObject facts;

    public ProviderRewardLoadFacts(JSONObject facts) {
        this.facts = facts;
    }

    public JSONObject toJson() {
        return facts;
    }
}
