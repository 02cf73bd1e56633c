/*
 * Shows the app settings in a dialog by placing SettingsFragmentCompat in the layout's frameLayout
 * container. Sizing and background follow a large/small split: large layouts get a fixed size in
 * onStart, and on small ones onCreateView hides the action bar and paints the content view white.
 * The window background is set to white in onActivityCreated whenever a dialog exists. Closing can
 * post a SettingsCloseEvent on the default EventBus.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.SettingsCloseEvent;

import de.greenrobot.event.EventBus;

/**
 * Dialog for displaying app settings. It hosts SettingsFragmentCompat as a
 * child fragment.
 */
public class SettingsDialogFragment extends BaseDialogFragment {


    @Override
    protected int getLayoutResId() {
        return R.layout.settings_dialog_layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getResources().getBoolean(R.bool.is_large_layout)) {
            // Reuses the preview dialog's dimensions, so both dialogs share one size on large
            // layouts.
            int width = getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_width);
            int height = getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_height);

            setDialogSize(width, height);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null) {
            //set up dialog's background drawable
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            rootView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        // The settings fragment is added only when the layout has the container and holds none
        // yet, so a recreated view keeps the restored instance.
        if (rootView.findViewById(R.id.frameLayout) != null
                && getChildFragmentManager().findFragmentById(R.id.frameLayout) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.frameLayout,
                    new SettingsFragmentCompat()).commit();
        }

        return rootView;
    }


    @Override
    protected void setDialogSize(int width, int height) {
        // Without a dialog, as when the fragment is not shown as one, nothing is resized.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void close(boolean shouldSendEvents) {
        super.close(shouldSendEvents);

        // Posted after the base close, and only when the caller asks for events.
        if (shouldSendEvents) {
            EventBus.getDefault().post(new SettingsCloseEvent());
        }
    }
}
