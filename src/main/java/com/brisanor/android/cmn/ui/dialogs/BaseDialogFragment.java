/*
 * Base for dialog fragments that inflate a layout supplied by a subclass, adapt to the screen
 * size, and close on a close button, the back key or view teardown. On small screens it hides the
 * host's action bar, gives the root a white background drawable and locks the activity to
 * portrait; on large screens it allows full-sensor orientation. Resources are looked up by name
 * through ResourcesUtil or getIdentifier. The back-key and close-button handlers set
 * isPreventBackButton before calling close, so the later onDestroyView does not close again.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Raised by the back key, the close button and subclasses before they close; once true,
     * onDestroyView skips its own close, and this class never clears it.
     */
    protected boolean isPreventBackButton = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment attaches the returned view itself.
        View root = inflater.inflate(getLayoutResId(), container, false);
        if (root != null) {

            // The is_large_layout boolean resource decides between the small-screen setup (no
            // action bar, white background, portrait lock) and the large-screen one.
            if (!isLargeScreen()) {
                hideActionBar();
                root.setBackgroundResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));
                if (getActivity() != null) {
                    // The portrait lock lasts until close sets SCREEN_ORIENTATION_FULL_SENSOR
                    // again.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            } else {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }

            int resId =  ResourcesUtil.getResId(getContext(), "close_button", ResourcesUtil.Type.ID);
            View closeButton = root.findViewById(resId);
            // The close button and the close icon are optional; when the layout lacks them,
            // nothing is bound.
            if (closeButton != null) {
                closeButton.setOnClickListener(closeButton_onClickListener);
            }

            resId = getResources().getIdentifier("close_icon", "id", getContext().getPackageName());
            ImageView closeIcon = (ImageView)root.findViewById(resId);
            if (closeIcon != null) {
                resId = getResources().getIdentifier("cpg_accent_color", "color", getContext().getPackageName());
                int color = ContextCompat.getColor(getContext(), resId);
                // SRC_IN keeps only the icon's shape and fills it with the accent colour.
                closeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // When the view goes away without a prior close by back key or button (for example after a
        // dismiss from elsewhere or a recreation), close still runs so the orientation lock is
        // released.
        if (!isPreventBackButton) {
            close(true);
        }
        super.onDestroyView();
    }

    protected abstract int getLayoutResId();

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart because the dialog window exists and is shown by then; the size comes
        // from the dialog_default_width and dialog_default_height dimensions.
        setDialogSize(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
    }

    public void hideActionBar() {
        if (getBaseActivity() != null) {
            getBaseActivity().hideActionBar();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog != null) {
            // Window features must be requested before content is set, which is why this happens
            // in onCreateDialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // With outside touches ignored, only the back key, the close button or code can close
            // the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(dialogOnKeyListener);
        }
        return dialog;
    }

    private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Acting only on an uncanceled ACTION_UP closes once per press; returning true
            // consumes the key so the dialog's default cancel does not also run.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                isPreventBackButton = true;
                close(true);
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isPreventBackButton = true;
            close(true);
        }
    };

    public void close(boolean dispatchEvent) {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // With a dialog, dismissing it ends the fragment; with no dialog (the fragment was added
        // as a plain fragment), the back stack is popped instead and any exception from the pop is
        // only printed.
        if (getDialog() != null) {
            getDialog().dismiss();
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                try {
                    fragmentManager.popBackStackImmediate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected void setDialogSize(int w, int h) {
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(w, h);
        }
    }

    protected boolean isLargeScreen() {
        return getResources().getBoolean(ResourcesUtil.getResId(getContext(), "is_large_layout", ResourcesUtil.Type.BOOLEAN));
    }

    protected BaseAppCompatActivity getBaseActivity() {
        // Returns null when there is no activity or it is not a BaseAppCompatActivity, so callers
        // must check.
        return (getActivity() != null && (getActivity() instanceof BaseAppCompatActivity)) ? (BaseAppCompatActivity)getActivity() : null;
    }
}
