/*
 * Holds firmware update details read from XML. The string setters strip newlines and outer
 * whitespace, and the critical and popup setters turn text into booleans. When no path was set,
 * the path falls back to update.zip in the app's files directory.
 */
package com.caltaren.app.utils.updater;

import com.caltaren.app.TVApp;

import java.util.List;

public class SystemUpdateInfo {
    public String version;
    public String url;
    private String path;
    public String releaseDate;
    public List<String> changes;
    public String md5;
    public boolean criticalUpdate;
    public boolean popup;

    public void setVersion(String version){
        this.version=trim(version);
    }
    public String getVersion(){
        return this.version;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = trim(url);
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = trim(releaseDate);
    }

    /**
     * Stores the given list reference as is, without trimming its entries.
     */
    public void setChanges(List<String> changes) {
        this.changes = changes;
    }

    public List<String> getChanges() {
        return this.changes;
    }

    public void setMd5(String md5) {
        this.md5 = trim(md5);
    }

    public String getMd5() {
        return this.md5;
    }

    public void setCriticalUpdate(String criticalUpdate) {
        // Only "true", in any letter case after trimming, sets the flag, and any other text gives
        // false. A null argument throws in trim.
        this.criticalUpdate = trim(criticalUpdate).equalsIgnoreCase("true");
    }

    public boolean isCriticalUpdate() {
        return this.criticalUpdate;
    }

    public void setPopup(String popup) {
        this.popup = trim(popup).equalsIgnoreCase("true");
    }

    public boolean isPopup() {
        return this.popup;
    }

    /**
     * Removes every newline first and then trims both ends, so "\n 1.2\n" becomes " 1.2" and then
     * "1.2". A null input throws NullPointerException.
     */
    public static String trim(String in){
        in=in.replace("\n","");
        in=in.trim();
        return in;
    }

    public void setPath(String path)
    {
        this.path=trim(path);
    }
    public String getPath()
    {
        // Computes the default on the first call and stores it, so later calls return the stored
        // value.
        if(this.path==null)
            this.path= TVApp.getInstance().getFilesDir().getPath()+"/update.zip";
        return this.path;
    }
}
