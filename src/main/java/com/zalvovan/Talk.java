package com.zalvovan;

import com.zalvovan.talk.TalkData;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talk holds the data classes and helpers of the Talk service.
 */
public class Talk {

    /**
     * This class contains the information about a user of Talk.
     */
    public static class TalkUser implements TalkData {
        private String userId; /**< This specifies the id of the user. */

        /**
         * This constructor creates an instance from the JSONObject value.
         *
         * @param object JSONObject
         */
        public TalkUser(JSONObject object) {
            if (object != null) {
                userId = object.optString("UserId");
            }
        }

        /**
         * This method returns the userId set in the TalkUser instance.
         *
         * @return String userId
         */
        public String getUserId() {
            return userId;
        }

        /**
         * This method converts variables in the TalkUser instance into a String value.
         *
         * @return String
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("TalkUser{");
            sb.append("userId=").append(userId);
            sb.append('}');
            return sb.toString();
        }

        /**
         * This method converts the TalkUser instance into JSONObject.
         *
         * @return JSONObject
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("UserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * This method returns the language of the device as a code: "zh-Hans" or "zh-Hant" for
     * Chinese, otherwise the two-letter language, such as "en" or "ko".
     *
     * @return String language code
     */
    public static String getISO2LanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        if (!"zh".equals(language)) {
            return language;
        }

        String script = locale.getScript();
        if ("Hans".equals(script) || "Hant".equals(script)) {
            return "zh-" + script;
        }

        switch (locale.getCountry()) {
            case "TW":
            case "HK":
            case "MO":
                return "zh-Hant";
        }

        return "zh-Hans";
    }
}
