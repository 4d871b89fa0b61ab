/*
 * Applies three Exo2 font weights loaded from assets to TextViews, either a single view or every
 * TextView nested anywhere under a ViewGroup. initialize must run first to fill the shared static
 * typefaces, which are null until then. Each walker recurses into child ViewGroups and leaves
 * alone a root that is neither a ViewGroup nor a TextView.
 */
package com.caltaren.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceTools {
    private static Typeface regularTypeface;
    private static Typeface lightTypeface;
    private static Typeface boldTypeface;


    /**
     * createFromAsset throws if a font file is missing from assets.
     */
    public static void initialize(Context context){
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2-Light.ttf");
    }

    /**
     * Subclasses of TextView, such as Button, are treated as TextViews.
     */
    public static void setAppDefaultTypeface(View view){
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for(int i=0; i<count; i++) {
                View v = viewGroup.getChildAt(i);
                if(v instanceof TextView)
                    applyTypeface((TextView) v);

                if(v instanceof ViewGroup)
                    setAppDefaultTypeface(v);
            }
        }else if(view instanceof  TextView) {
            applyTypeface((TextView)view);
        }
    }

    private static void applyTypeface(TextView textView){
        // Keeps bold only when the current style is exactly BOLD, so BOLD_ITALIC, italic and
        // normal all become the regular weight.
        if (textView.getTypeface() != null && textView.getTypeface().getStyle() == Typeface.BOLD) {
            textView.setTypeface(boldTypeface);
        } else {
            textView.setTypeface(regularTypeface);
        }
    }

    /**
     * Sets bold or regular on every TextView, whatever its current style.
     */
    public static void setBoldTypeface(View view, boolean bold){
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for(int i=0; i<count; i++) {
                View v = viewGroup.getChildAt(i);
                if(v instanceof TextView)
                    applyBoldTypeface((TextView) v, bold);

                if(v instanceof ViewGroup)
                    setBoldTypeface(v, bold);
            }
        }else if(view instanceof  TextView) {
            applyBoldTypeface((TextView)view, bold);
        }
    }

    private static void applyBoldTypeface(TextView textView, boolean bold){
        if (bold) {
            textView.setTypeface(boldTypeface);
        } else {
            textView.setTypeface(regularTypeface);
        }
    }

    /**
     * Replaces any style, bold included, with the light weight.
     */
    public static void setLightTypeface(View view){
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            int count = viewGroup.getChildCount();
            for(int i=0; i<count; i++) {
                View v = viewGroup.getChildAt(i);
                if(v instanceof TextView)
                    ((TextView) v).setTypeface(lightTypeface);

                if(v instanceof ViewGroup)
                    setLightTypeface(v);
            }
        }else if(view instanceof  TextView) {
            ((TextView)view).setTypeface(lightTypeface);
        }
    }
}
