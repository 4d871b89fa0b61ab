/*
 * Holds one remote key layout as Gson reads it from JSON: an optional display name and a key code
 * for each function.
 */
package com.caltaren.app.utils.remote;

@SuppressWarnings("unused")
public class RemoteController {
    String controllerName = null;
    /**
     * Each starts at -1, which Gson keeps for keys the JSON omits.
     */
    Integer keyRefresh = -1,
            keyTvGuide = -1,
            keyRedButton = -1,
            keyGreenButton = -1,
            keyYellowButton = -1,
            keyOk = -1,
            keyPip = -1,
            keyVod = -1,
            keyWide = -1,
            keyApps = -1,
            keyMusic = -1,
            keySearch = -1,
            keySettings = -1,
            keyFavorite = -1,
            keyChannelUp = -1,
            keyBlueButton = -1,
            keyChannelDown = -1;

    RemoteController[] duplicatedKeys = null;
}
