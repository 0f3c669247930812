/*
 * Holds an SNS profile. toMap returns the four fields in a fixed order (id, name, email,
 * pictureUrl) and keeps keys whose value is null.
 */
package com.callalin.core.session.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Profile of the signed-in SNS account, kept by NXToySessionManager.
 */
public class NXToyUserInfo {
    private String id;
    private String name;
    private String email;
    private String pictureUrl;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("email", email);
        map.put("pictureUrl", pictureUrl);
        return map;
    }
}
