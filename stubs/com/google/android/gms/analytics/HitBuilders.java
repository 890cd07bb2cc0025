/* Stand-in for Google Analytics v4's HitBuilders (not served). */
package com.google.android.gms.analytics;

import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public AppViewBuilder() {
            params.put("&t", "screenview");
        }

        /** Copies the utm_* campaign parameters of the URL into the hit. */
        public AppViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            for (String name : new String[] {"utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"}) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    params.put("&" + name, value);
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
