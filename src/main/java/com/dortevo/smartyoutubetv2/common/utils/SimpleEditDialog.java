/*
 * Shows an AlertDialog with one or two single-line text fields stacked vertically and passes their
 * text to a callback when OK is pressed. Both public entry points build their fields with
 * createField and funnel into showDialog through an OnDone lambda that reads the fields at click
 * time. OK dismisses only when the callback returns true; Cancel closes the dialog.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog with one or two text fields. The dialog stays open while the callback returns false.
 */
public class SimpleEditDialog {
    public interface OnChange {
        boolean onChange(String newValue);
    }

    public interface OnTwoFieldsChange {
        boolean onChange(String first, String second);
    }

    public static void show(Context context, String title, String hint, String defaultValue, OnChange callback) {
        EditText field = createField(context, hint, defaultValue);
        // The field is read when OK is pressed, not now, so the callback gets what the user typed.
        showDialog(context, title, () -> callback.onChange(field.getText().toString()), field);
    }

    public static void showTwoFields(Context context, String title, String hint1, String hint2,
                                     String defaultValue1, String defaultValue2, OnTwoFieldsChange callback) {
        EditText field1 = createField(context, hint1, defaultValue1);
        EditText field2 = createField(context, hint2, defaultValue2);
        showDialog(context, title,
                () -> callback.onChange(field1.getText().toString(), field2.getText().toString()), field1, field2);
    }

    /**
     * Joins the one- and two-field callbacks so showDialog has a single click path.
     */
    private interface OnDone {
        boolean onDone();
    }

    private static EditText createField(Context context, String hint, String defaultValue) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setText(defaultValue);
        return field;
    }

    private static void showDialog(Context context, String title, OnDone onDone, EditText... fields) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px. The bottom padding is 0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        for (EditText field : fields) {
            layout.addView(field);
        }
        // OK gets a null listener here because listeners set through the builder always dismiss
        // the dialog. The real handler is attached after the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button can only be fetched once the dialog is shown, so its click listener
        // is replaced here. That replacement keeps the dialog open when onDone returns false.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (onDone.onDone()) {
                dialog.dismiss();
            }
        }));
        dialog.show();
    }
}
