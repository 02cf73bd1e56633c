/*
 * An IntentService that takes a "product-identifier" extra, looks up the Publication, shows a
 * progress notification with a Cancel action, and starts the download with itself registered as
 * the downloader's observer. Downloader callbacks drive the notification's progress bar. When the
 * publication reaches FINISHED, the notification becomes a read prompt; on ERROR or CANCELED it is
 * removed. Both end paths detach the observer, turn the downloader's own finish notification back
 * on, and release the latch that onHandleIntent waits on. ButtonReceiver serves the Cancel action.
 */
package com.brisanor.android.lcmn.managers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewIssueAvailableForDownloadService extends IntentService implements PublicationDownloader.PublicationDownloadObserver {
    private static final Logger logger = LoggerFactory.getLogger(NewIssueAvailableForDownloadService.class);
    private Context mContext;
    private NotificationManager mNotificationManager;
    private Handler mMainThreadHandler;
    /**
     * Toggled by the downloader through setDownloadStateEnabled; progress reaches the notification
     * only while this is true.
     */
    private boolean mDownloadStateEnabled = false;
    private Publication mPublication;
    private NotificationCompat.Builder mNotificationBuilder;
    private PublicationDownloader mPublicationDownloader;
    /**
     * A fresh latch for each handled intent. It is counted down by handleDownloadFailed or
     * handleDownloadFinished, or by handleNewIssueAvailable when there is nothing to wait for.
     */
    private CountDownLatch mDownloadEnded;

    public NewIssueAvailableForDownloadService() {
        // Name given to the IntentService worker thread.
        super("publication-download-service");
    }

    @Override
    public void setDownloadStateEnabled(boolean enabled, boolean animated) {
        mDownloadStateEnabled = enabled;
    }

    @Override
    public boolean isDownloadingStateEnabled() {
        return mDownloadStateEnabled;
    }

    @Override
    public void setDownloadProgress(final float progress, final String reason) {
        if (mNotificationBuilder != null && mDownloadStateEnabled) {

            // Example: a progress of 0.374 becomes Math.round(37.4) = 37 out of 100, and the
            // reason string becomes the content text.
            updateNotification(100, Math.round(100 * progress), reason);
        }
    }

    @Override
    public void updateActionButton() {
        // ERROR and CANCELED are both treated as failure. The switch below still runs afterwards
        // for every state.
        if (mPublication.getDownloadStateEnum() == PublicationDownloadState.ERROR) {
            handleDownloadFailed();
        } else if (mPublication.getDownloadStateEnum() == PublicationDownloadState.CANCELED) {
            handleDownloadFailed();
        }

        // Only the FINISHED action state triggers anything here; other states leave the
        // notification as it is.
        switch (PublicationActionConfigurator.configure(mPublication)) {
            case FINISHED:
                logger.info("New issue downloaded successfully");
                handleDownloadFinished();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept for the notification and for building pending intents.
        mContext = getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // onCreate runs on the main thread, so this Handler posts to the main thread.
        mMainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && intent.hasExtra("product-identifier")) {
            // onHandleIntent runs on a worker thread; the download and the notification work are
            // moved to the main thread, and the intent waits for the download to end, so the
            // service lives until then and handles the next intent after it.
            mDownloadEnded = new CountDownLatch(1);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleNewIssueAvailable(intent.getStringExtra("product-identifier"));
                }
            });
            try {
                // Blocks the worker until an end path counts down. On interruption the flag is
                // restored and handling ends without waiting further.
                mDownloadEnded.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void handleDownloadFailed() {
        // clean-up
        if (mNotificationManager != null) {
            // The notification id is the publication id, the same one used by notify in
            // handleNewIssueAvailable.
            mNotificationManager.cancel(mPublication.getId().intValue());
        }

        // A null builder makes later setDownloadProgress and updateNotification calls do nothing,
        // so the cancelled notification is not re-posted.
        mNotificationBuilder = null;

        // The observer is detached in a later main-thread message rather than inside the current
        // callback; the latch is released only after that.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPublicationDownloader != null) {
                    mPublicationDownloader.removeDownloadObserver(NewIssueAvailableForDownloadService.this);
                    // Turns the finish-notification flag back on, after it was switched off when
                    // the download started.
                    mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(true);
                }
                mDownloadEnded.countDown();
            }
        });
    }

    private void handleDownloadFinished() {
        // change notification to be able to read
        // if notification is clicked, we have to show library and focus publication

        if (mNotificationBuilder != null) {
            // Clearing mActions removes the Cancel button. Passing max 0 and progress 0 drops the
            // progress bar, and the read-button title is shown as sub text.
            mNotificationBuilder.mActions.clear();
            updateNotification(0, 0, mContext.getResources().getString(R.string.Application_NewIssueAvailableToDownloadNotification_Body), mContext.getResources().getString(R.string.Library_ReadButton_Title));
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPublicationDownloader != null) {
                    mPublicationDownloader.removeDownloadObserver(NewIssueAvailableForDownloadService.this);
                    mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(true);
                }
                mDownloadEnded.countDown();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleNewIssueAvailable(String productIdentifier) {
        // get the Publication record from DB

        mPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);

        if (mPublication != null) {
            // show the notification
            mNotificationBuilder = makeNotificationBuilder();
            // The notification is posted before the download starts, so that early progress
            // callbacks already have a builder to update.
            mNotificationManager.notify(mPublication.getId().intValue(), mNotificationBuilder.build());

            // and download
            mPublicationDownloader = mPublication.getDownloader();
            // Uses the downloader the record already holds, creating one only when there is none.
            if (mPublicationDownloader == null) {

                mPublicationDownloader = new PublicationDownloader(mPublication);
            }

            mPublicationDownloader.addDownloadObserver(this);
            // Holds back the downloader's own finish notification while this service's
            // notification is showing.
            mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(false);
            mPublicationDownloader.initiateDownload();
        }
        // Nothing to wait for when there is no record or the download did not start.
        if (mPublication == null || !mPublicationDownloader.isDownloadInProgress()) {
            mDownloadEnded.countDown();
        }
    }


    private void updateNotification(int max, int progress, String text, String detail) {
        if (mNotificationBuilder != null && mNotificationManager != null) {
            mNotificationBuilder.setProgress(max, progress, false);
            mNotificationBuilder.setContentText(text);
            mNotificationBuilder.setSubText(detail);
            // Clearing the sound on updates stops each progress refresh from replaying the sound
            // set when the builder was created.
            mNotificationBuilder.setSound(null);
            // Reusing the publication id replaces the existing notification instead of adding a
            // new one.
            mNotificationManager.notify(mPublication.getId().intValue(), mNotificationBuilder.build());
        }
    }

    private void updateNotification(int max, int progress, String text) {
        updateNotification(max, progress, text, null);
    }

    private NotificationCompat.Builder makeNotificationBuilder() {
        Intent notificationIntent = new Intent(mContext, LibraryActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing LibraryActivity forward, and the extras
        // tell it which publication to focus.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("new_publication_available", true);
        notificationIntent.putExtra("product-identifier", mPublication.getProductIdentifier());

        // The publication id as request code gives each notification its own PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, mPublication.getId().intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default_channel_id");
        builder.setContentTitle(mPublication.getName()).setSmallIcon(NotificationIconSupport.getNotificationIcon(mContext)).setColor(NotificationIconSupport.getHighlightColor(mContext)).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pIntent).setAutoCancel(true).setProgress(100, 0, false);
        Intent cancelIntent = new Intent(mContext, ButtonReceiver.class);
        cancelIntent.setAction(ButtonReceiver.ACTION_CANCEL);
        cancelIntent.putExtra("product-identifier", mPublication.getProductIdentifier());
        // This broadcast is also keyed by publication id, and FLAG_UPDATE_CURRENT refreshes its
        // extras when it is built again.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(mContext, mPublication.getId().intValue(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int resId = R.drawable.ic_close;
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(resId, mContext.getResources().getString(com.brisanor.android.lcmn.R.string.Library_CancelDownloadButton_Title), cancelPendingIntent).build();
        builder.addAction(action);
        return builder;
    }

    /**
     * Looks up the publication from the broadcast's extra. If the record holds a downloader, it
     * cancels the download and removes the notification carrying the publication's id; otherwise
     * it does nothing.
     */
    public static class ButtonReceiver extends BroadcastReceiver {
        public static final String ACTION_CANCEL = "action_cancel";

        @Override
        public void onReceive(Context context, Intent intent) {
            String productIdentifier = intent.getExtras().getString("product-identifier");

            Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
            if (publication != null && publication.getDownloader() != null) {
                publication.getDownloader().cancelDownload();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(publication.getId().intValue());
            }
        }
    }
}
