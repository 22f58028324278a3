/*
 * The Builder stores the starting position and both listeners, and create turns them into a
 * single-choice AlertDialog over the feedback type strings. Tapping a row only updates mSelected,
 * which the OK handler then reads to look up the label it reports. Because the position lives in
 * the builder, a second create starts from the last tapped row rather than the first one given.
 */
package com.ixvatia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatia.transfer.R;

/**
 * Lists the feedback types (R.array.ixvatia_feedback_types) with the current one checked; OK hands
 * the chosen label and position to the OnFeedBackListener.
 */
public class FeedBackDialog {

    public interface OnFeedBackListener {
        void onPositiveClick(DialogInterface dialog, String content, int position);
    }

    public static class Builder {
        private Context mContext;
        /**
         * Shared by the row handler, which writes it, and the OK handler, which reads it; it
         * starts as the constructor's value.
         */
        private int mSelected;
        private DialogInterface.OnClickListener mNegativeListener;
        private OnFeedBackListener mPositiveListener;

        public Builder(Context context, int selected) {
            mContext = context;
            mSelected = selected;
        }

        /**
         * With no listener set, Cancel just closes the dialog.
         */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            mNegativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(OnFeedBackListener listener) {
            mPositiveListener = listener;
            return this;
        }

        public Dialog create() {
            // Final so both anonymous handlers can use the same array that the rows were built
            // from.
            final String[] types = mContext.getResources().getStringArray(R.array.ixvatia_feedback_types);
            return new AlertDialog.Builder(mContext)
                    .setTitle(R.string.feedback_type_title)
                    .setSingleChoiceItems(types, mSelected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index; the dialog stays open, so a user
                            // may change rows several times before OK.
                            mSelected = which;
                        }
                    })
                    .setNegativeButton(R.string.ixvatia_Cancel, mNegativeListener)
                    .setPositiveButton(R.string.ixvatia_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With no listener, OK only closes the dialog; otherwise it gets the
                            // label and index of the last checked row, e.g. row 2 gives types[2]
                            // and 2.
                            if (mPositiveListener != null)
                                mPositiveListener.onPositiveClick(dialog, types[mSelected], mSelected);
                        }
                    })
                    .create();
        }
    }
}
