/*
 * Stand-in for the styled-dialogs library (not served): a dialog with a title, a message and two
 * buttons. A pressed button closes it and reaches the ISimpleDialogListener: the parent fragment
 * when it is one (callers show it on their child fragment manager), else the activity.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class SimpleDialogFragment extends BaseDialogFragment {
    private static final String ARG_TITLE = "title", ARG_MESSAGE = "message",
            ARG_POSITIVE = "positive_button", ARG_NEGATIVE = "negative_button", ARG_REQUEST_CODE = "request_code";

    /**
     * The context is ignored here, whereas the library's builder keeps it to read resources.
     */
    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args.getInt(ARG_TITLE) != 0) builder.setTitle(args.getInt(ARG_TITLE));
        if (args.getInt(ARG_MESSAGE) != 0) builder.setMessage(args.getInt(ARG_MESSAGE));
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(getString(args.getInt(ARG_POSITIVE)), buttonListener(true));
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(getString(args.getInt(ARG_NEGATIVE)), buttonListener(false));
        }
        return builder;
    }

    private View.OnClickListener buttonListener(final boolean positive) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISimpleDialogListener listener = getDialogListener();
                int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
                dismiss();
                if (listener != null && positive) listener.onPositiveButtonClicked(requestCode);
                if (listener != null && !positive) listener.onNegativeButtonClicked(requestCode);
            }
        };
    }

    private ISimpleDialogListener getDialogListener() {
        if (getParentFragment() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getParentFragment();
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    public static class SimpleDialogBuilder {
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        SimpleDialogBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(int titleId) {
            args.putInt(ARG_TITLE, titleId);
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageId) {
            args.putInt(ARG_MESSAGE, messageId);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            args.putInt(ARG_POSITIVE, textId);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textId) {
            args.putInt(ARG_NEGATIVE, textId);
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            args.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        public SimpleDialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, "simple_dialog");
            return fragment;
        }
    }
}
