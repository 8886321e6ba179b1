package com.pelrera.dortenex.models;

/**
 * A navigation-drawer row: title, icon and whether it shows the "new" badge.
 */
public class NavDrawerItem {
    public String title;
    public int imgResource;
    public boolean showNTBadge;

    public NavDrawerItem(String title, int imgResource, boolean showNTBadge) {
        this.title = title;
        this.imgResource = imgResource;
        this.showNTBadge = showNTBadge;
    }

    public String getTitle() {
        return title;
    }

    public int getImgResource() {
        return imgResource;
    }

    public boolean isShowNTBadge() {
        return showNTBadge;
    }
}
