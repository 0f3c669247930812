package com.callalin.core.preference.model;

/**
 * The maintenance answer kept by NXToyCommonPreferenceController; nothing in the SDK reads a
 * member of it, so it carries none.
 */
public class NXToyMaintenanceEnterToyResultInfo {
}
