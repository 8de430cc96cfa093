package com.zalvovan.talk;

import org.json.JSONObject;

/**
 * TalkData is a data class of Talk that can be written out as JSON.
 */
public interface TalkData {
    /**
     * This method converts the instance into JSONObject.
     *
     * @return JSONObject
     */
    JSONObject toJSONObject();
}
