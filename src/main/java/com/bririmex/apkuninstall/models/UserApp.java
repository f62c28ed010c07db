/*
 * Holds one installed app's details for a list row, along with whether the user has ticked it;
 * every object field starts null and the check starts false until a setter fills it, and each
 * getter returns the stored value unchanged.
 */
package com.bririmex.apkuninstall.models;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the list shows it, with the user's check state.
 */
public class UserApp {

    private Integer id;
    private String title;
    private String packageName;
    private String version;
    private Double size;
    private Drawable icon;
    /**
     * Starts false, so a newly built app is unchecked until a row tap, a box tap or the check-all
     * action sets it.
     */
    private boolean checked;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
