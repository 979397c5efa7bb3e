/*
 * Static factories build views in code without layout resources. Sizes are given in dp and
 * converted with the display density, and the layout-parameter helpers use full width and content
 * height. MainActivity builds all its panels from column, tv, btn and wrapM.
 */
package dev.pages.scanit_qr.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tiny helpers to build a clean native UI with zero resources. */
public final class Ui {
    /**
     * Returns pixels as dp times density; on a density-3 display dp(a,16) is 48, and callers cast
     * to int, which truncates any fraction.
     */
    public static float dp(Activity a, float v){ return v * a.getResources().getDisplayMetrics().density; }

    public static LinearLayout column(Activity a){ LinearLayout l=new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l; }

    public static LinearLayout.LayoutParams wrap(){ return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Horizontal margins get the full converted value and vertical margins half of it; wrapM(a,6)
     * at density 2 gives 12 px left and right and 6 px top and bottom.
     */
    public static LinearLayout.LayoutParams wrapM(Activity a,int m){ LinearLayout.LayoutParams p=wrap(); int v=(int)dp(a,m); p.setMargins(v,v/2,v,v/2); return p; }

    public static TextView tv(Activity a,String text,float sp,int color,boolean bold){
        TextView t=new TextView(a); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    public static Button btn(Activity a,String text,int bg,int fg){
        Button b=new Button(a); b.setText(text); b.setTextColor(fg); b.setTextSize(15); b.setAllCaps(false);
        // The bg colour fills a shape with 10dp corners, which replaces the button's default
        // background.
        GradientDrawable d=new GradientDrawable(); d.setColor(bg); d.setCornerRadius(dp(a,10)); b.setBackground(d);
        b.setPadding((int)dp(a,14),(int)dp(a,10),(int)dp(a,14),(int)dp(a,10)); return b;
    }
    public static View gap(Activity a,int h){ View v=new View(a); v.setLayoutParams(new LinearLayout.LayoutParams(1,(int)dp(a,h))); return v; }
    public static void center(TextView t){ t.setGravity(Gravity.CENTER); }
    public static int col(String hex){ return Color.parseColor(hex); }
    private Ui(){}
}
