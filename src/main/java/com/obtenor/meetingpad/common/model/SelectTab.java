package com.obtenor.meetingpad.common.model;

import androidx.fragment.app.Fragment;

/**
 * A tab of the file picker: its title, the fragment it shows, its icon, its position and the
 * select item it stands for.
 */
public class SelectTab {
    private final String title;
    private final Fragment fragment;
    private final int icon;
    private final int index;
    private final int item;

    public SelectTab(String title, Fragment fragment, int icon, int index, int item) {
        this.title = title;
        this.fragment = fragment;
        this.icon = icon;
        this.index = index;
        this.item = item;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getIcon() {
        return icon;
    }

    public int getIndex() {
        return index;
    }

    public int getItem() {
        return item;
    }
}
