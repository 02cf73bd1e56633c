/*
 * Supplies the base feedback dialog with the request that sends the user's feedback, passing the
 * title, email, description and diagnostics file unchanged into a FeedbackNetworkRequest.
 */
package com.brisanor.android.lcmn.ui;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.dialogs.BaseFeedbackDialogFragment;
import com.brisanor.android.lcmn.network.FeedbackNetworkRequest;

import java.io.File;

/**
 * The library's feedback form: sends to the content server's "Feedback" service.
 */
public class FeedbackDialogFragment extends BaseFeedbackDialogFragment {

    @Override
    protected NetworkRequest getFeedbackNetworkRequest(String title, String email, String description, File diagnostics) {
        return new FeedbackNetworkRequest(title, email, description, diagnostics);
    }
}
