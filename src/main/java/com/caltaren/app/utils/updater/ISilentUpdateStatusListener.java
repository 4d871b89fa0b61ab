/*
 * Callback interface with one method, updaterFinished, which takes no arguments and returns
 * nothing.
 */
package com.caltaren.app.utils.updater;

public interface ISilentUpdateStatusListener
{
    public void updaterFinished();
}
