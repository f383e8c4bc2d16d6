/*
 * Content text, title and single-button settings are read once in the constructor, while width and
 * height are read again by show(), after the dialog is shown, as fractions of the display size. A
 * click on the single button hands this wrapper, not the inner Dialog, to the listener.
 */
package com.wevey.selector.dialog;

/*
 * Stand-in for the dialog library's NormalAlertDialog (no registry here serves that library):
 * a plain android.app.Dialog built from the builder calls that SearchActivity makes: a content text,
 * one button in single mode, its size as fractions of the screen, the title hidden.
 */

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NormalAlertDialog {

    private final Dialog dialog;
    private final Builder builder;

    private NormalAlertDialog(final Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        dialog = new Dialog(context);
        if (!builder.titleVisible) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(context);
        content.setText(builder.contentText);
        layout.addView(content);
        if (builder.singleMode) {
            Button button = new Button(context);
            button.setText(builder.singleButtonText);
            button.setTextColor(context.getResources().getColor(builder.singleButtonTextColor));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (builder.singleListener != null) {
                        builder.singleListener.clickSingleButton(NormalAlertDialog.this, view);
                    }
                }
            });
            layout.addView(button);
        }
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
    }

    public void show() {
        dialog.show();
        DisplayMetrics metrics = builder.context.getResources().getDisplayMetrics();
        dialog.getWindow().setLayout((int) (metrics.widthPixels * builder.width),
                (int) (metrics.heightPixels * builder.height));
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private float width;
        private float height;
        private boolean titleVisible = true;
        private String contentText;
        private boolean singleMode;
        private String singleButtonText;
        private int singleButtonTextColor;
        private boolean canceledOnTouchOutside;
        private DialogInterface.OnSingleClickListener<NormalAlertDialog> singleListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public Builder setTitleVisible(boolean titleVisible) {
            this.titleVisible = titleVisible;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setSingleMode(boolean singleMode) {
            this.singleMode = singleMode;
            return this;
        }

        public Builder setSingleButtonText(String singleButtonText) {
            this.singleButtonText = singleButtonText;
            return this;
        }

        /** colorRes: a colour resource id */
        public Builder setSingleButtonTextColor(int colorRes) {
            this.singleButtonTextColor = colorRes;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setSingleListener(DialogInterface.OnSingleClickListener<NormalAlertDialog> singleListener) {
            this.singleListener = singleListener;
            return this;
        }

        public NormalAlertDialog build() {
            return new NormalAlertDialog(this);
        }
    }
}
