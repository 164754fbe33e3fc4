/*
 * Shows a list of items with checkboxes, taking its title, button labels, items and initial ticks
 * from the fragment arguments. Items come from a string-array resource when EXTRA_ITEMS_RES_ID is
 * non-zero, otherwise from EXTRA_ITEMS. Ticks are kept in mSelected as the user toggles them. Each
 * way of closing reports back to the target fragment through onActivityResult if one is set,
 * otherwise to the host activity if it implements OnSelectedListener, otherwise to no one.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

public class MultiChoiceDialog extends DialogFragment {

    /**
     * Keys for the arguments and the result Intent. EXTRA_TITLE, EXTRA_YES_BUTTON and
     * EXTRA_NO_BUTTON hold string resource IDs, because they are passed to the int overloads of
     * the builder.
     */
    public static String REQUEST_CODE = "requestCode";
    public static String EXTRA_ITEMS = "items";
    public static String EXTRA_ITEMS_RES_ID = "itemsResId";
    public static String EXTRA_SELECTED = "selected";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_YES_BUTTON = "yesButton";
    public static String EXTRA_NO_BUTTON = "noButton";

    /**
     * One flag per item, indexed like the items. The tick listener writes into it by position, so
     * its length must be at least the number of items.
     */
    private boolean[] mSelected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        // A missing REQUEST_CODE reads as 0. This code is used only on the activity path; the
        // fragment path uses getTargetRequestCode instead.
        final int requestCode = b.getInt(REQUEST_CODE);
        int title = b.getInt(EXTRA_TITLE);
        int yesButton = b.getInt(EXTRA_YES_BUTTON);
        int noButton = b.getInt(EXTRA_NO_BUTTON);
        int items_res_id = b.getInt(EXTRA_ITEMS_RES_ID);
        mSelected = b.getBooleanArray(EXTRA_SELECTED);

        String[] items;
        // getInt gives 0 for an absent key, so 0 means there is no resource and the array under
        // EXTRA_ITEMS is used.
        if (items_res_id != 0){
            items = getActivity().getResources().getStringArray(items_res_id);
        }
        else {
            items = b.getStringArray(EXTRA_ITEMS);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment != null) {
                            Intent data = new Intent();
                            // The positive result carries the current ticks under EXTRA_SELECTED,
                            // in item order, and the items under EXTRA_ITEMS.
                            data.putExtra(EXTRA_SELECTED, mSelected);
                            data.putExtra(EXTRA_ITEMS, items);
                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                        else if (getActivity() instanceof OnSelectedListener) {
                            ((OnSelectedListener)getActivity()).onSelected(requestCode, Activity.RESULT_OK, mSelected);
                        }
                    }
                })
                .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        if (fragment != null) {
                            // A cancel carries no Intent, so receivers must accept a null data
                            // argument for RESULT_CANCELED.
                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                        }
                        else if (getActivity() instanceof OnSelectedListener) {
                            ((OnSelectedListener)getActivity()).onSelected(requestCode, Activity.RESULT_CANCELED, null);
                        }
                    }
                })
                .setMultiChoiceItems(items, mSelected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mSelected[which] = isChecked;
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs after super.onStart has shown the dialog, because getButton returns null
        // before then. A weight of 1 with a width of 0 splits the button row evenly between the
        // two buttons. The cast assumes the buttons sit in a LinearLayout.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getLayoutParams();
            l.weight = 1;
            l.width = 0;

            l = (LinearLayout.LayoutParams) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getLayoutParams();
            l.weight = 1;
            l.width = 0;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or other cancel is reported like the negative button. The request code is
        // read again from the arguments because the local in onCreateDialog is out of scope here.
        super.onCancel(dialog);
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        else if (getActivity() instanceof OnSelectedListener) {
            ((OnSelectedListener)getActivity()).onSelected(getArguments().getInt(REQUEST_CODE), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Callback for the activity when there is no target fragment. selected is null for
     * RESULT_CANCELED and is mSelected for RESULT_OK.
     */
    public interface OnSelectedListener {
        void onSelected(int requestCode, int resultCode, boolean[] selected);
    }
}
