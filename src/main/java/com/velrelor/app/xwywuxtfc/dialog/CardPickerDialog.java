/*
 * Shows a single-choice list of the four theme colours with the current theme preselected, and
 * reports the chosen theme to the host only when the positive button is pressed. Tapping a row
 * only records its theme in mCurrentTheme; the cancel button and dismissing the dialog send
 * nothing.
 */
package com.velrelor.app.xwywuxtfc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.uitl.ThemeHelper;

/**
 * Theme picker: lists the theme colours, each name drawn in its colour, with the current theme
 * checked. Confirming passes the chosen theme to the hosting activity, which implements
 * ClickListener.
 */
public class CardPickerDialog extends DialogFragment {

    /**
     * THEMES, COLORS and the theme_names string array are all read by the same position, so all
     * three must list the themes in the same order, and COLORS needs an entry for every name.
     */
    private static final int[] THEMES = {ThemeHelper.CARD_SAKURA, ThemeHelper.CARD_HOPE,
            ThemeHelper.CARD_STORM, ThemeHelper.CARD_WOOD};
    private static final int[] COLORS = {R.color.theme_sakura, R.color.theme_hope,
            R.color.theme_storm, R.color.theme_wood};

    private ClickListener mClickListener;
    private int mCurrentTheme;

    public interface ClickListener {
        void onConfirm(int currentTheme);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ClickListener; any other host fails here with a
        // ClassCastException.
        mClickListener = (ClickListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCurrentTheme = ThemeHelper.getTheme(getActivity());
        // If the stored theme is not in THEMES, the first row shows as checked while mCurrentTheme
        // keeps the stored value, so confirming without a tap leaves the theme as it was. For
        // example, a stored CARD_STORM gives checked = 2.
        int checked = 0;
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i] == mCurrentTheme) {
                checked = i;
            }
        }
        String[] names = getResources().getStringArray(R.array.theme_names);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_singlechoice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Tints each row's name with its own theme colour.
                view.setTextColor(getResources().getColor(COLORS[position]));
                return view;
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.theme_title)
                .setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentTheme = THEMES[which];
                    }
                })
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClickListener.onConfirm(mCurrentTheme);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
