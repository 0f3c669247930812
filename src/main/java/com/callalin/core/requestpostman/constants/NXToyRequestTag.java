package com.callalin.core.requestpostman.constants;

import kr.co.callalin.toy.api.request.NXToyRequestType;

/**
 * Tags of the results the core code builds itself; they share the numbering of NXToyRequestType,
 * so a result's requestTag tells the same call whichever side set it.
 */
public enum NXToyRequestTag {
    GetBannerList(NXToyRequestType.GetBannerList.getCode());

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
