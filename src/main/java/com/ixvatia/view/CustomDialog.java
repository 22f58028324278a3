/*
 * Wraps a platform AlertDialog.Builder: each setter passes its value straight to the wrapped
 * builder and returns this so calls chain, and create builds the dialog from what was set.
 */
package com.ixvatia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's question dialog: a title, a message and two buttons.
 */
public class CustomDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        /**
         * Takes a string resource id; the String overload below takes literal text.
         */
        public Builder setMessage(int message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /**
         * Each call builds a new Dialog from the current settings; the caller shows and dismisses
         * it.
         */
        public Dialog create() {
            return builder.create();
        }
    }
}
