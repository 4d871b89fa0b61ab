/*
 * Selects localized change notes from XML nodes. readChanges walks the change elements and calls
 * getChangeValue on each one's children. getChangeValue takes the text of the first child named
 * exactly as langHeader. A change with no entry in that language is left out rather than added as
 * null.
 */
package com.caltaren.app.utils.updater;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WhatsNewDialog {

    private Context context;
    private Handler handler = new Handler();

    public WhatsNewDialog(Context context) {
        this.context = context;
    }

    public static List<String> readChanges(NodeList chList, String langHeader) {
        List<String> changes = new ArrayList<>();
        for (int ch = 0; ch < chList.getLength(); ch++) {
            Node chI = chList.item(ch);
            if ("change".equals(chI.getNodeName())) {
                NodeList llist = chI.getChildNodes();
                String change = getChangeValue(llist, langHeader);
                // For example, `<change><en>Fix</en><de>...</de></change>` with langHeader "en"
                // adds "Fix".
                if (change != null) changes.add(change);
            }
        }
        return changes;
    }

    public static String getChangeValue(NodeList chList, String langHeader) {
        String value = null;
        for (int ch = 0; ch < chList.getLength(); ch++) {
            Node chI = chList.item(ch);
            if (langHeader.equals(chI.getNodeName())) {
                // Takes the first child's text. An empty language element makes item(0) null and
                // throws, and a null langHeader throws at the comparison above.
                value = chI.getChildNodes().item(0).getNodeValue();
                break;
            }
        }
        return value;
    }
}
