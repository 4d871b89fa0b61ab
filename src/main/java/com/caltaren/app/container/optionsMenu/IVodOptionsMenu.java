/*
 * Callback through which the VOD options menu reports a newly chosen sort position.
 */
package com.caltaren.app.container.optionsMenu;

public interface IVodOptionsMenu
{
    void onSortSelected(int newSortIndex);
}
