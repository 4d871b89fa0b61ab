/*
 * Callback the TV guide options menu fires after saving a genre filter that differs from the
 * stored one.
 */
package com.caltaren.app.container.optionsMenu;

public interface ITvGuideOptionsMenu
{
    void onGenreSelected();
}
