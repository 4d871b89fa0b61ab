package com.caltaren.app.utils.updater;

import java.util.List;

/**
 * The application entry of the update description, for the system build it was listed under.
 */
public class AppUpdateInfo {
    public String forSystemVersion;
    public String version;
    public String url;
    public String releaseDate;
    public List<String> changes;
    public List<String> paths;

    public void setForSystemVersion(String forSystemVersion) {
        this.forSystemVersion = forSystemVersion;
    }

    /**
     * The text setters strip newlines and surrounding blanks, as SystemUpdateInfo does; a null
     * argument throws.
     */
    public void setVersion(String version) {
        this.version = SystemUpdateInfo.trim(version);
    }

    public void setUrl(String url) {
        this.url = SystemUpdateInfo.trim(url);
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = SystemUpdateInfo.trim(releaseDate);
    }
}
