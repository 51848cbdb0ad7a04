/*
 * Holds one favorites entry serialized by Gson: either an installed app, identified by package
 * name, or a built-in action, each with the resource id of the slot view it occupies and a name.
 */
package com.rendavo.controlcenterios.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppSlot implements Serializable {

    @SerializedName("is_action")
    @Expose
    private boolean isAction = false;

    @SerializedName("package_name")
    @Expose
    private String packageName;

    @SerializedName("resource_id")
    @Expose
    private int resourceId;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Marks the entry as an app; the package name is stored as given, so a null argument stays
     * null.
     */
    public AppSlot(String packageName, int resourceId, String name) {
        this.packageName = packageName;
        this.resourceId = resourceId;
        this.name = name;
        isAction = false;
    }

    /**
     * Builds an action entry; the package name becomes an empty string, not null, and only
     * isAction tells it apart from an app.
     */
    public AppSlot(int resourceId, String name) {
        this.packageName = "";
        this.resourceId = resourceId;
        this.name = name;
        isAction = true;
    }

    public boolean isAction() {
        return isAction;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getResourceId() {
        return resourceId;
    }

}
