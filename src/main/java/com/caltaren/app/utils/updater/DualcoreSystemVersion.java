/*
 * Parses a build ID matching the VBOX_MX pattern into five integers and formats them again as a
 * dotted string. getForCurrent applies this to Build.ID. The numbers are stored in reverse group
 * order and printed back to front, so the output follows the input order.
 */
package com.caltaren.app.utils.updater;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DualcoreSystemVersion {
    private List<Integer> parts=new ArrayList<>();

    private DualcoreSystemVersion(){}

    public static DualcoreSystemVersion getForCurrent(){
        String systemVersion= Build.ID;
        return parse(systemVersion);
    }

    public static DualcoreSystemVersion parse(String str){
        DualcoreSystemVersion v=new DualcoreSystemVersion();
        try {
            Pattern p = Pattern.compile("VBOX_MX_([0-9]*)\\.([0-9]*)\\.([0-9]*)\\.([0-9]*)_([0-9]*)");
            Matcher m = p.matcher(str);
            // The match result is not checked. On a non-matching string, group() throws inside the
            // try and parts stays empty, so the version string is "". An empty group makes
            // parseInt throw, which leaves only the groups after it in parts.
            m.matches();
            for (int i = m.groupCount(); i > 0; i--) {
                String part = m.group(i);
                v.parts.add(Integer.parseInt(part));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }

    public String getUserVisibleVersionString(){
        StringBuilder st=new StringBuilder("");
        // Walking backwards restores the order, so [5, 4, 3, 2, 1] prints as "1.2.3.4.5", with
        // dots only between numbers.
        for(int i=this.parts.size()-1;i>=0;i--){
            int c=this.parts.get(i);
            st.append(c);
            if(i>0) st.append(".");
        }
        return st.toString();
    }
}
