/*
 * Mutable holder for an installed app's display name, package name and icon; the two strings start
 * empty rather than null, and toString lists all three.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.graphics.drawable.Drawable;

public class InstalledAppInfo {

    public String appName = "";
    public String packageName = "";
    public Drawable icon;

    @Override
    public String toString() {
        return "InstalledAppInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", icon=" + icon +
                '}';
    }
}
