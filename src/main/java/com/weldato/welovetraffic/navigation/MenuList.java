/*
 * A navigation menu entry: the title-only constructor marks a header, the other makes an item with
 * an icon.
 */
package com.weldato.welovetraffic.navigation;

public class MenuList {
    public String title;
    public boolean header = false;
    public int iconRes;


    public MenuList(final String title){
        this.title = title;
        this.header = true;
    }

    public MenuList(final String title, final int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

}
