/*
 * Feedback form dialog with title, email and description fields, a checkbox for attaching
 * diagnostics, a submit button and a send overlay. On submit it checks connectivity and the email,
 * optionally zips the log folder into diagnostics.zip, gets a NetworkRequest from the subclass,
 * and on success or error deletes the zip, hides the overlay and closes. After the first layout it
 * stretches the description field over the remaining height, and on large screens it shrinks the
 * dialog by the measured keyboard height through a global layout listener. Closing hides the
 * keyboard, sets the host window's soft input to hidden and may post FeedbackScreenCloseEvent on
 * the default EventBus.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.utils.LoggerConfigurator;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeedbackDialogFragment extends BaseDialogFragment {

    private static final Logger logger = LoggerFactory.getLogger(BaseFeedbackDialogFragment.class);

    protected RelativeLayout mContent;
    protected EditText mTitleEditText;
    protected EditText mEmailEditText;
    protected EditText mDescriptionEditText;
    protected CheckBox mCheckBox;
    protected RelativeLayout mSendOverlay;
    protected View mRoot;

    /**
     * Holds the zip from sendFeedback until the completion callback deletes it and sets it back to
     * null; it stays null when no logs are attached, and the subclass then receives null.
     */
    protected File diagnosticsFile = null;

    /**
     * Last keyboard height measured in pixels; 0 means not measured, and any value of 100 or less
     * is measured again on the next global layout.
     */
    private int keyboardHeight = 0;

    /**
     * Built by the subclass from the form values; diagnostics may be null.
     */
    protected abstract NetworkRequest getFeedbackNetworkRequest(String title, String email, String description, File diagnostics);

    @Override
    protected int getLayoutResId() {
        return ResourcesUtil.getResId(getContext(), "feedback_dialog_layout", ResourcesUtil.Type.LAYOUT);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset on every start so each new showing measures the keyboard from scratch.
        keyboardHeight = 0;
    }

    @Override
    public void onDestroyView() {
        // On large screens a view teardown alone does not close, so a rotation on a tablet does
        // not fire the close event. Decided here, so BaseDialogFragment does not close again.
        if (!isPreventBackButton && !isLargeScreen()) {
            close(true);
        }
        isPreventBackButton = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            // The dialog window gets the same white drawable that small screens put on the root
            // view.
            getDialog().getWindow().setBackgroundDrawableResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));
        }

        if (!isLargeScreen() && getActivity() != null) {
            // Small screens only: the host window resizes for the keyboard and shows it, until
            // close switches the state to hidden.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Callers need this same listener instance to remove it from a ViewTreeObserver later.
     */
    public ViewTreeObserver.OnGlobalLayoutListener getContent_onGlobalLayoutListener() {
        return content_onGlobalLayoutListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // super inflates the layout and applies the screen-size setup; a null root is returned
        // without binding anything.
        mRoot = super.onCreateView(inflater, container, savedInstanceState);
        if (mRoot != null) {

            mContent = (RelativeLayout)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "feedback_content", ResourcesUtil.Type.ID));
            if (isLargeScreen()) {
                // runAdjustResize registers the keyboard listener only when the dialog already
                // exists.
                runAdjustResize();
            }

            // The layout must contain the title field and the submit button, because both are used
            // right away.
            mTitleEditText = (EditText)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "title_edit_text", ResourcesUtil.Type.ID));
            mTitleEditText.requestFocus();
            mEmailEditText = (EditText)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "email_edit_text", ResourcesUtil.Type.ID));
            mDescriptionEditText = (EditText)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "description_edit_text", ResourcesUtil.Type.ID));

            BaseActionButton submit = (BaseActionButton) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "submit_button", ResourcesUtil.Type.ID));
            submit.setStyle(BaseActionButton.Style.ACCENT);
            submit.setIcon(ResourcesUtil.getResId(getContext(), "ic_feedback",ResourcesUtil.Type.DRAWABLE));
            submit.setText(ResourcesUtil.getResId(getContext(), "FeedbackForm_SubmitButton_Title", ResourcesUtil.Type.STRING));
            submit.setOnClickListener(submitButton_onCLickListener);

            mCheckBox = (CheckBox)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "checkbox", ResourcesUtil.Type.ID));

            mSendOverlay = (RelativeLayout)mRoot.findViewById(ResourcesUtil.getResId(getContext(), "send_overlay", ResourcesUtil.Type.ID));
            // The overlay stays hidden until sendFeedback shows it.
            hideSendOverlay();

            // The listener removes itself on its first call, so the description is sized once per
            // created view.
            mRoot.addOnLayoutChangeListener(onLayoutChangeListener);
            showSoftKeyboard(mTitleEditText);
        }

        return mRoot;
    }

    protected View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    };

    protected void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed first, so the size change below cannot run this again.
        mRoot.removeOnLayoutChangeListener(onLayoutChangeListener);

        int padding = v.getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_padding_top", ResourcesUtil.Type.DIMENSION));
        if ((getActivity() != null) && (mDescriptionEditText != null)) {

            int offset = 0;
            // offset adds each sibling's height plus half the padding on small screens, or the
            // full padding on large ones; ids missing from the layout are skipped. Example on a
            // small screen with padding 16 and heights 40, 48, 48 and 56: offset = 192 + 4*8 =
            // 224, and a bottom of 800 gives a description height of 800 - 224 - 8 = 568.
            int[] children = new int[] { ResourcesUtil.getResId(getContext(), "title_group", ResourcesUtil.Type.ID),
                                            ResourcesUtil.getResId(getContext(), "title_edit_text", ResourcesUtil.Type.ID),
                                            ResourcesUtil.getResId(getContext(), "email_edit_text", ResourcesUtil.Type.ID),
                                            ResourcesUtil.getResId(getContext(), "actionGroup", ResourcesUtil.Type.ID)  };

            if (mRoot != null) {
                View child;
                for (int childId : children) {
                    child = mRoot.findViewById(childId);
                    if (child != null) {
                        offset += child.getHeight();
                        if (!isLargeScreen()) {
                            offset += padding / 2;
                        } else {
                            offset += padding;
                        }
                    }
                }

                child = mRoot.findViewById(ResourcesUtil.getResId(getContext(), "description_edit_text", ResourcesUtil.Type.ID));
                ViewGroup.LayoutParams params = (child != null) ? child.getLayoutParams() : null;
                if (params != null) {
                    if (!isLargeScreen()) {
                        // bottom is the root's new bottom edge and serves as the available height.
                        params.height = bottom - offset - padding / 2;
                    } else {
                        params.height = bottom - offset - padding;
                    }

                    mDescriptionEditText.invalidate();
                    mRoot.invalidate();
                }
            }
        }
    }

    private View.OnClickListener submitButton_onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When there is no connection nothing more happens here; the email only needs to be
            // non-empty and contain '@', so "a@" passes while "ab" shows the toast if that string
            // resource exists.
            if (NetworkUtil.checkInternetConnection(getActivity(), true)) {
                if (mEmailEditText.getText() != null && mEmailEditText.getText().toString().length() > 0 && mEmailEditText.getText().toString().contains("@")) {
                    String title = mTitleEditText.getText().toString();
                    String email = mEmailEditText.getText().toString();
                    String description = mDescriptionEditText.getText().toString();
                    boolean attachAnonymous = mCheckBox.isChecked();
                    sendFeedback(title, email, description, attachAnonymous);
                } else if (getActivity() != null) {
                    int id = getResources().getIdentifier("FeedbackForm_InvalidEmailNotification_Text", "string", getActivity().getPackageName());
                    if (id > 0) {
                        Toast.makeText(getActivity(), getResources().getString(id), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    protected void sendFeedback(String title, String email, String description, boolean attachAnonymous) {
        // The overlay is shown before zipping, and the zip is built on the calling thread before
        // the request starts.
        showSendOverlay();

        if (attachAnonymous) {
            File logsFolder = new File(LoggerConfigurator.getLogPath());
            if (logsFolder.isDirectory()) {
                // A zip left from an earlier send is not zipped into the new one.
                File[] logs = logsFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return !file.getName().equals("diagnostics.zip");
                    }
                });
                // Every remaining entry in the folder, not only regular files, is passed to zip.
                String[] files = new String[logs.length];
                for (int i = 0; i < logs.length; i++) {
                    files[i] = logs[i].getAbsolutePath();
                }

                // The zip is written into the logs folder itself, which is why the filter above
                // excludes it.
                diagnosticsFile = zip(files, LoggerConfigurator.getLogPath() + File.separator + "diagnostics.zip");
            }
        }

        NetworkRequest request = getFeedbackNetworkRequest(title, email, description, diagnosticsFile);
        // Both outcomes clean up the same way: delete the zip, hide the overlay, raise the flag so
        // teardown does not close again, then close and post the event.
        request.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                deleteDiagnosticsFile();
                hideSendOverlay();
                isPreventBackButton = true;
                close(true);
            }

            @Override
            public void onError(Exception error) {
                deleteDiagnosticsFile();
                hideSendOverlay();
                isPreventBackButton = true;
                close(true);
            }
        });
    }

    /**
     * Does nothing when there is no file; it clears the field so a later send without diagnostics
     * passes null.
     */
    protected void deleteDiagnosticsFile() {
        if (diagnosticsFile != null && diagnosticsFile.exists()) {
            boolean deleted = diagnosticsFile.delete();
            logger.debug("Diagnostics file was deleted " + deleted);
            diagnosticsFile = null;
        }
    }

    /**
     * Entries are flattened to the file name after the last '/'.
     */
    protected File zip(String[] files, String destFilepath) {

        // Each path is copied in 512-byte chunks into its own entry; any exception ends the whole
        // archive in the catch, and a File for destFilepath is still returned whether or not
        // writing succeeded.
        logger.debug("Compress started: " + destFilepath);

        try (FileOutputStream dest = new FileOutputStream(destFilepath);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte[] data = new byte[512];
            for (int i = 0; i < files.length; i++) {
                try (FileInputStream fi = new FileInputStream(files[i]);
                     BufferedInputStream origin = new BufferedInputStream(fi, 512)) {

                    // Example: "/x/logs/app.log" becomes the entry "app.log"; ZipOutputStream
                    // rejects two entries with the same name.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    // read returns -1 at end of stream, and count may be less than 512 on the last
                    // chunk.
                    while ((count = origin.read(data, 0, 512)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        } catch(Exception e) {
            logger.error("Compress error", e);
        }

        logger.debug("Compress completed: " + destFilepath);

        return new File(destFilepath);
    }

    protected void hideSendOverlay() {
        // Assumes onCreateView has already bound mSendOverlay.
        mSendOverlay.setVisibility(View.GONE);
    }

    protected void showSendOverlay() {
        mSendOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setDialogSize(int w, int h) {
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(w, h);
        }
    }

    @Override
    public void close(boolean dispatchEvent) {

        // The keyboard is hidden first, while the fields still hold their window tokens before the
        // dismiss.
        hideSoftKeyboard();

        if (getActivity() != null) {
            // Replaces the SOFT_INPUT_STATE_VISIBLE set in onActivityCreated, so the keyboard does
            // not stay open on the host screen.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // super releases the orientation lock and dismisses the dialog or pops the back stack; the
        // event is posted only after that, and with dispatchEvent false the close is silent.
        super.close(dispatchEvent);

        if (dispatchEvent) {
            EventBus.getDefault().post(new FeedbackScreenCloseEvent());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            keyboardHeight = 0;

            if (getDialog() != null) {
                getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                        getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
            }
        }
    }

    private boolean hideSoftKeyboard() {
        boolean out = false;

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mDescriptionEditText != null) {
                // Each call overwrites out, so the result reflects only the last field present,
                // the email field when all exist.
                out = imm.hideSoftInputFromWindow(mDescriptionEditText.getWindowToken(), 0);
            }

            if (mTitleEditText != null) {
                out = imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
            }

            if (mEmailEditText != null) {
                out = imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
            }
        }

        return out;
    }

    protected void showSoftKeyboardFinished(View view) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void runAdjustResize() {
        if (getDialog() != null) {
            mContent.getViewTreeObserver().addOnGlobalLayoutListener(content_onGlobalLayoutListener);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener content_onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (getActivity() != null) {
                int screenHeight = getActivity().getWindow().getDecorView().getHeight();
                int screenWidth = getActivity().getWindow().getDecorView().getWidth();

                // A portrait or square decor view clears the stored height so it is measured
                // again.
                if (screenHeight >= screenWidth) {
                    keyboardHeight = 0;
                }

                if (keyboardHeight <= 100) {
                    int heightDifference = calculateKeyboardHeight();
                    // Differences of 100 px or less count as no keyboard. Example: a default
                    // height of 600 and a keyboard of 300 set the window height to 300.
                    if (heightDifference > 100) {

                        keyboardHeight = heightDifference;
                        if (getDialog() != null) {
                            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                                    getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)) - keyboardHeight);
                        }
                    }

                    Log.d("Keyboard Size", "Size: " + keyboardHeight);
                }
            }
        }
    };

    /**
     * Takes the smaller side of the decor view as the screen height, then subtracts the visible
     * frame height and the status bar height. Example with a 1280x800 decor, a 380-pixel visible
     * frame and a 48-pixel status bar: 800 - 380 - 48 = 372.
     */
    private  int calculateKeyboardHeight() {
        Rect r = new Rect();
        mContent.getWindowVisibleDisplayFrame(r);

        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        int screenWidth = getActivity().getWindow().getDecorView().getWidth();

        if (screenHeight > screenWidth) {
            screenHeight = screenWidth;
        }

        int visibleHeight = r.bottom - r.top;

        int statusBarHeight = 0;
        // The platform's status_bar_height dimension is looked up in the "android" package; when
        // it is absent the status bar counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return screenHeight - visibleHeight - statusBarHeight;
    }

    private void showSoftKeyboard(final View view) {
        if (view != null) {
            view.requestFocus();

            // The 150 ms post puts the keyboard request after the current view creation;
            // showSoftKeyboardFinished does nothing if the activity is gone by then.
            view.postDelayed(new Runnable() {
                public void run() {
                    showSoftKeyboardFinished(view);
                }
            }, 150);
        }
    }
}
