/*
 * Callback through which the player options menu reports a newly chosen aspect position.
 */
package com.caltaren.app.container.optionsMenu;

public interface IPlayerOptionsMenu
{
    void onAspectChanged(int newAspectIndex);
}
