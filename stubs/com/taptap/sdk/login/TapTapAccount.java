// Stand-in for the TapTap account: the sign-in service is not rebuilt here, so accounts exist only
// where a test makes one.
package com.taptap.sdk.login;

import java.util.HashMap;

public class TapTapAccount {
    private final String unionId;
    private final String openId;
    private final String avatar;
    private final String email;
    private final String name;
    private final AccessToken accessToken;

    public TapTapAccount(String unionId, String openId, String avatar, String email, String name, AccessToken accessToken) {
        this.unionId = unionId;
        this.openId = openId;
        this.avatar = avatar;
        this.email = email;
        this.name = name;
        this.accessToken = accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public static class AccessToken {
        private final String kid;
        private final String macKey;

        public AccessToken(String kid, String macKey) {
            this.kid = kid;
            this.macKey = macKey;
        }

        public String getMacKey() {
            return macKey;
        }

        @Override
        public String toString() {
            HashMap<String, String> token = new HashMap<>();
            token.put("kid", kid);
            token.put("mac_key", macKey);
            return new org.json.JSONObject(token).toString();
        }
    }
}
