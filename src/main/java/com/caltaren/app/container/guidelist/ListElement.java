package com.caltaren.app.container.guidelist;

import android.view.View;

/**
 * Pairs an attached item view with its adapter position.
 */
public class ListElement {

        public View view;
        public int index;

        /**
         * Item in vertical list are going to need to have an index.
         */
        public ListElement(View v, int i) {
            view = v;
            index = i;
        }
    }
