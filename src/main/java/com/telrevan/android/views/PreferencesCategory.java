/*
 * Restyles the title of a preference category header each time it is bound, giving it red
 * upper-case text at size 24 on a drawable background. The three constructors only pass their
 * arguments to PreferenceCategory, and onCreateView delegates unchanged, so onBindView is the only
 * override that changes behaviour.
 */
package com.telrevan.android.views;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.android.thirdeye.nl.R;

/***
 * The preference category just customizes the {@link PreferenceCategory} by changing the style and
 * color of representation.
 *
 */
public class PreferencesCategory extends PreferenceCategory{

    public PreferencesCategory(Context context) {
        super(context);
    }

    public PreferencesCategory(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PreferencesCategory(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // android.R.id.title is the framework id of the title TextView in the default preference
        // layout.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        titleView.setTextColor(Color.RED);
        titleView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.display_1));
        // The cast needs the title to be held as a plain String, and toUpperCase() with no
        // argument uses the device's default locale.
        String s = (String) titleView.getText();
        titleView.setText(s.toUpperCase());
        // setTextSize(float) takes scaled pixels (sp), so this size follows the user's font scale
        // setting.
        titleView.setTextSize(24);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }
}
