package com.rendavo.controlcenterios.model;

/**
 * Plain holder for a favorites entry: a built-in shortcut key, or an app's package name with its
 * label as detail; detail stays null when built with the two-argument constructor.
 */
public class StatusInfo {
    private boolean shortcut;
    private String title;
    private String detail;

    public StatusInfo(boolean shortcut, String title) {
        this.shortcut = shortcut;
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public StatusInfo(boolean shortcut, String title, String detail) {
        this.shortcut = shortcut;
        this.title = title;
        this.detail = detail;
    }
}
