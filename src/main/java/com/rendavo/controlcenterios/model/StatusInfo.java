package com.rendavo.controlcenterios.model;

/**
 * Plain holder for an on/off state with a title; detail stays null when built with the
 * two-argument constructor.
 */
public class StatusInfo {
    private boolean enabled;
    private String title;
    private String detail;

    public StatusInfo(boolean enabled, String title) {
        this.enabled = enabled;
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public StatusInfo(boolean enabled, String title, String detail) {
        this.enabled = enabled;
        this.title = title;
        this.detail = detail;
    }
}
