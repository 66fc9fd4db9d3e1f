/*
 * Stand-in for the styled-dialogs library (not served): what a host of a SimpleDialogFragment
 * hears when a button is pressed.
 */
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
    public void onPositiveButtonClicked(int requestCode);

    public void onNegativeButtonClicked(int requestCode);
}
