/*
 * Shows a single centred line of text taken from its arguments.
 */
package com.dortevo.smartyoutubetv2.tv.ui.tabs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** A tab that has no screen yet: shows its text. */
public class PlaceholderFragment extends Fragment {
    private static final String ARG_TEXT = "text";

    /**
     * The text goes into the arguments, which the system keeps when it recreates the fragment.
     */
    public static Fragment newInstance(String text) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TextView is the whole view, made in code with no layout.
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        // Without arguments the view is blank.
        text.setText(getArguments() != null ? getArguments().getString(ARG_TEXT) : null);
        return text;
    }
}
