/*
 * Binds the first-run screen's layout to typed fields: inflate creates the root LinearLayout, and
 * the private constructor looks up each child view by id once, so callers use fields instead of
 * repeated lookups. The views form one step title, a help icon and five groups, an unnumbered one
 * and then 1 to 4, each a layout with a title, a description and a button. getRoot returns the
 * inflated root.
 */
package com.app.LiveGPSTracker.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;

/**
 * View binding for res/layout/first_run_activity_layout.xml, as the build tools would generate it.
 */
public final class FirstRunActivityLayoutBinding {
    private final LinearLayout rootView;
    public final LinearLayout settingsLayout;
    public final LinearLayout settings1Layout;
    public final LinearLayout settings2Layout;
    public final LinearLayout settings3Layout;
    public final LinearLayout settings4Layout;
    public final TextView stepTitle;
    public final TextView setTitle;
    public final TextView setDesc;
    public final Button setButton;
    public final TextView set1Title;
    public final TextView set1Desc;
    public final Button set1Button;
    public final TextView set2Title;
    public final TextView set2Desc;
    public final Button set2Button;
    public final TextView set3Title;
    public final TextView set3Desc;
    public final Button set3Button;
    public final TextView set4Title;
    public final TextView set4Desc;
    public final Button set4Button;
    public final ImageView helpIcon;

    /**
     * Private, so instances come only from inflate.
     */
    private FirstRunActivityLayoutBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById yields null for an id missing from the inflated layout, so such a field
        // would be null.
        settingsLayout = rootView.findViewById(R.id.settings_layout);
        settings1Layout = rootView.findViewById(R.id.settings1_layout);
        settings2Layout = rootView.findViewById(R.id.settings2_layout);
        settings3Layout = rootView.findViewById(R.id.settings3_layout);
        settings4Layout = rootView.findViewById(R.id.settings4_layout);
        stepTitle = rootView.findViewById(R.id.step_title);
        setTitle = rootView.findViewById(R.id.set_title);
        setDesc = rootView.findViewById(R.id.set_desc);
        setButton = rootView.findViewById(R.id.set_button);
        set1Title = rootView.findViewById(R.id.set1_title);
        set1Desc = rootView.findViewById(R.id.set1_desc);
        set1Button = rootView.findViewById(R.id.set1_button);
        set2Title = rootView.findViewById(R.id.set2_title);
        set2Desc = rootView.findViewById(R.id.set2_desc);
        set2Button = rootView.findViewById(R.id.set2_button);
        set3Title = rootView.findViewById(R.id.set3_title);
        set3Desc = rootView.findViewById(R.id.set3_desc);
        set3Button = rootView.findViewById(R.id.set3_button);
        set4Title = rootView.findViewById(R.id.set4_title);
        set4Desc = rootView.findViewById(R.id.set4_desc);
        set4Button = rootView.findViewById(R.id.set4_button);
        helpIcon = rootView.findViewById(R.id.help_icon);
    }

    public static FirstRunActivityLayoutBinding inflate(LayoutInflater inflater) {
        // No parent and no attaching: the caller adds the returned root to its own window or
        // container.
        return new FirstRunActivityLayoutBinding((LinearLayout) inflater.inflate(R.layout.first_run_activity_layout, null, false));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
