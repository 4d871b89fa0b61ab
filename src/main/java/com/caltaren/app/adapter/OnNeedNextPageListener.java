/*
 * Callback asking for a further page of paged content.
 */
package com.caltaren.app.adapter;

public interface OnNeedNextPageListener {
    void onNeedNextPage(int nextPage);
}
