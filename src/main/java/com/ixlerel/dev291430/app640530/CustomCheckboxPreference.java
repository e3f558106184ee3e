/*
 * Checkbox preference that binds like the stock one but lets its title run over several lines.
 */
package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Final so subclasses cannot override it; super runs first so the title view is bound before
     * its line mode is changed.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Allow long titles to wrap.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without a view under android.R.id.title are left unchanged.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
