/*
 * Stand-in for the styled-dialogs library (not served): a support DialogFragment whose subclass
 * fills a Builder with a title, a message or view, and up to two buttons; the dialog is laid out
 * in code.
 */
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The library gives this dialog its own theme; this stub keeps the activity's default
        // dialog theme and only removes the title bar.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity())).create();
    }

    protected abstract Builder build(Builder initialBuilder);

    /**
     * Unlike the library's Builder, this one has no neutral button or item list, and its title and
     * message come only from resource ids; create builds the whole dialog from plain views instead
     * of the library's layouts.
     */
    protected static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private String positiveText, negativeText;
        private View.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        View create() {
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setId(android.R.id.title);
                titleView.setTextSize(20);
                titleView.setText(title);
                layout.addView(titleView);
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setId(android.R.id.message);
                messageView.setText(message);
                layout.addView(messageView);
            }
            if (view != null) {
                layout.addView(view);
            }
            LinearLayout buttons = new LinearLayout(context);
            addButton(buttons, android.R.id.button2, negativeText, negativeListener);
            addButton(buttons, android.R.id.button1, positiveText, positiveListener);
            layout.addView(buttons);
            return layout;
        }

        private void addButton(LinearLayout buttons, int id, String text, View.OnClickListener listener) {
            if (text != null) {
                Button button = new Button(context);
                button.setId(id);
                button.setText(text);
                button.setOnClickListener(listener);
                buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
}
