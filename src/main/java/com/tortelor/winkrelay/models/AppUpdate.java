/*
 * Holds the version code, name, description and download uri of an offered update, all set at
 * construction and read through getters only.
 */
package com.tortelor.winkrelay.models;

/**
 * The app version that the update server's latest.json describes.
 */
public class AppUpdate {

    private int VersionCode;
    private String VersionName;
    private String Description;
    private String Uri;

    /**
     * No value is checked, so a null passes straight through to its getter.
     */
    public AppUpdate(int versionCode, String versionName, String description, String uri) {
        VersionCode = versionCode;
        VersionName = versionName;
        Description = description;
        Uri = uri;
    }

    public int getVersionCode() { return VersionCode; }

    public String getVersionName() { return VersionName; }

    public String getDescription() { return Description; }

    public String getUri() { return Uri; }
}
