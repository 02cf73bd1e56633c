/*
 * Decides which action a publication's button should offer and builds the alerts those actions
 * use. configure derives a PublicationActionState from the download state, the free and purchased
 * flags, subscription coverage, the device sandbox flag and the price;
 * PublicationActionButtonConfigurator turns that state into button behaviour. The alert builders
 * create dialogs on the current activity. Where an alert confirms a sandbox download, it sets the
 * purchase type before starting the publication's downloader.
 */
package com.brisanor.android.lcmn.models;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

public class PublicationActionConfigurator {

    /**
     * The first four values mirror download states and take precedence; the rest describe how an
     * idle publication can be obtained.
     */
    public enum PublicationActionState {
        DELETING,
        FINISHED,
        WAITING,
        DOWNLOADING_OR_UNPACKING,
        // Available states
        IS_FREE,
        IS_PURCHASED,
        DOWNLOAD_VIA_SUBSCRIPTIONS,
        IS_SANDBOX_WITH_PRICE,
        IS_SANDBOX_UNAVAILABLE_PRICE,
        NO_SANDBOX_WITH_PRICE,
        MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE,
        UNAVAILABLE_PRICE
    }

    public static PublicationActionState configure(Publication publication) {

        // Checks run in priority order and the first match wins: any listed download state beats
        // the free and purchased flags, so a free publication that is downloading yields
        // DOWNLOADING_OR_UNPACKING.
        if (publication.getDownloadStateEnum() == PublicationDownloadState.DELETING) {
            return PublicationActionState.DELETING;
        } else if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
            return PublicationActionState.FINISHED;
        } else if (publication.getDownloadStateEnum() == PublicationDownloadState.WAITING) {
            return PublicationActionState.WAITING;
        } else
        if (publication.getDownloadStateEnum() == PublicationDownloadState.DOWNLOADING ||
                publication.getDownloadStateEnum() == PublicationDownloadState.UNPACKING) {
            return PublicationActionState.DOWNLOADING_OR_UNPACKING;
        } else if (publication.getIsFree()) {
            return PublicationActionState.IS_FREE;
        } else if (publication.isPurchased()) {
            return PublicationActionState.IS_PURCHASED;
        }

        // Reached only for publications in none of those download states that are neither free nor
        // purchased; a subscription covering the release date wins before any price check.
        SubscriptionInterval activeInterval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
        if (activeInterval != null) {
            return PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS;
        } else {
            // The sandbox flag comes from the device that DeviceStore's anyDevice returns.
            boolean isSandbox = LibraryCpgManager.getInstance().getEntity(DeviceStore.class).anyDevice().getIsSandbox().booleanValue();
            if (isSandbox) {
                // A null price picks the unavailable variant; for example, a sandbox device with
                // no price gives IS_SANDBOX_UNAVAILABLE_PRICE.
                if (publication.getPrice() != null) {
                    return PublicationActionState.IS_SANDBOX_WITH_PRICE;
                } else {
                    return PublicationActionState.IS_SANDBOX_UNAVAILABLE_PRICE;
                }
            } else {
                if (publication.getPrice() != null) {
                    return PublicationActionState.NO_SANDBOX_WITH_PRICE;
                } else {
                    return PublicationActionState.UNAVAILABLE_PRICE;
                }
            }
        }
    }

    public static AlertDialog priceUnavailableAlertSandboxForPublication(final Publication publication) {
        // The dialog is attached to whichever activity ApplicationManager reports as current when
        // it is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(R.string.Library_SandboxConfirmationAlert_Title);
        builder.setMessage(R.string.Library_AndroidSandboxIssueUnavailableConfirmationAlert_Body);
        builder.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The purchase type is set to SANDBOX before initiateDownload runs, the same order
                // as in the sandbox purchase confirmation.
                publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
                publication.getDownloader().initiateDownload();
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so a back press or an outside tap does not close it; the user must pick
        // one of the two buttons.
        builder.setCancelable(false);
        return builder.create();
    }

    public static AlertDialog priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(R.string.Library_PublicationUnavailableSubscribeAlert_Body);
        builder.setPositiveButton(R.string.Library_NavigationBar_SubscribeButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    public static AlertDialog priceUnavailableAlertNonSandboxWithPublicationTitle(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(R.string.Library_PublicationUnavailableAlert_Body);
        // A null listener still closes the dialog on tap, since AlertDialog buttons dismiss by
        // default; unlike the other alerts, this one stays cancelable.
        builder.setNegativeButton(R.string.Global_Alert_OKButton_Title, null);
        return builder.create();
    }

    public static AlertDialog sandboxPurchaseConfirmationAlertForPublication(final Publication publication) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(R.string.Library_SandboxConfirmationAlert_Title);
        builder.setMessage(R.string.Library_SandboxConfirmationAlert_Body);
        builder.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
                publication.getDownloader().initiateDownload();
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Like the unavailable-price sandbox alert, it can only be left through continue or
        // cancel.
        builder.setCancelable(false);
        return builder.create();
    }
}
