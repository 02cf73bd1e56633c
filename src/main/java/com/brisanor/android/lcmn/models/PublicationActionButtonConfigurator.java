/*
 * Maps a publication's action state to how a PriceActionButton looks and what a tap on it does.
 * configure asks PublicationActionConfigurator for the state, then sets the style, label and
 * tapCallback for that case. A tap posts a read event, cancels or starts the publication's
 * downloader (in some cases after setting the purchase type), launches billing, or shows one of
 * PublicationActionConfigurator's alerts. In each case the if guards only the setStyle call; the
 * lines after it also run for accented buttons. Nothing here listens for changes, so the button
 * reflects the state at the time of the call.
 */
package com.brisanor.android.lcmn.models;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.PriceActionButton;

import de.greenrobot.event.EventBus;

public class PublicationActionButtonConfigurator {

    public static void configure(final PriceActionButton button, final Publication publication) {

        PublicationActionConfigurator.PublicationActionState state = PublicationActionConfigurator.configure(publication);

        switch (state) {
            // A publication being deleted offers no action: a non-accented button is hidden, the
            // callback is cleared and the label is left as it was.
            case DELETING: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.HIDDEN);
                button.tapCallback = null;
            } break;

            case FINISHED: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                    button.setText(R.string.Library_ReadButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // Reading is handed off through the default EventBus as a
                            // PublicationReadEvent for its subscribers to act on.
                            EventBus.getDefault().post(new PublicationReadEvent(publication));
                        }
                    };
            } break;

            // A waiting download is handled like deleting: hidden unless accented, with no tap
            // action.
            case WAITING: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.HIDDEN);
                button.tapCallback = null;
            } break;

            case DOWNLOADING_OR_UNPACKING: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                    button.setText(R.string.Library_CancelDownloadButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // Cancels through the same downloader object that the download cases
                            // start.
                            publication.getDownloader().cancelDownload();
                        }
                    };
            } break;

            case IS_FREE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.RED);
                    button.setText(R.string.Library_BuyFreeButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // The publication is marked as a FREE acquisition before
                            // initiateDownload runs, so the purchase type is already recorded when
                            // the download begins.
                            publication.setPurchaseTypeEnum(PurchaseType.FREE);
                            publication.getDownloader().initiateDownload();
                        }
                    };
            } break;

            case IS_PURCHASED: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                    button.setText(R.string.Library_DownloadButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // Already purchased: the existing purchase type is left unchanged and
                            // the download starts directly.
                            publication.getDownloader().initiateDownload();
                        }
                    };
            } break;

            case DOWNLOAD_VIA_SUBSCRIPTIONS: {
                // The active interval for the release date is looked up when the button is
                // configured and captured for use at tap time.
                final SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                    button.setText(R.string.Library_DownloadButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // PRINT subscriptions are recorded as EXTERNAL_SUBSCRIPTION and every
                            // other type as MARKET_SUBSCRIPTION, before the download starts.
                            boolean isPrintSubscription = interval.getSubscription().getTypeEnum() == SubscriptionType.PRINT;
                            publication.setPurchaseTypeEnum(isPrintSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION : PurchaseType.MARKET_SUBSCRIPTION);
                            publication.getDownloader().initiateDownload();
                        }
                    };
            } break;

            case IS_SANDBOX_WITH_PRICE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.RED);
                    // The buy label shows the publication's price; configure picks this state only
                    // when getPrice() is non-null.
                    button.setBuyTitleWithPrice(publication.getPrice());
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // A sandbox tap only opens a confirmation alert; that alert's continue
                            // button sets the purchase type and starts the download.
                            PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
                        }
                    };
            } break;

            case IS_SANDBOX_UNAVAILABLE_PRICE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.RED);
                    button.setText(R.string.Library_UnavailableButton_Title);
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            // Even without a price, the sandbox alert's continue button still
                            // starts a download as SANDBOX.
                            PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
                        }
                    };
            } break;

            case NO_SANDBOX_WITH_PRICE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.RED);
                    button.setBuyTitleWithPrice(publication.getPrice());
                    button.tapCallback = new BaseActionButton.TapCallback() {
                        @Override public void onTapHandler() {
                            BillingStore billingStore = LibraryCpgManager.getInstance().getEntity(BillingStore.class);
                            // Real purchases go through BillingStore; nothing further happens on
                            // this tap until its completion handler runs.
                            billingStore.launchPurchaseFlowForPublication(publication, new BillingStore.CompletionHandler() {
                                @Override public void onSuccess() {
                                    // Allow downloading only after successful purchase
                                    publication.getDownloader().initiateDownload();
                                    // Analytics are logged only on a successful purchase;
                                    // onFailure below does nothing, so a failed purchase leaves
                                    // the button unchanged.
                                    LibraryAnalyticsManager libraryAnalyticsManager = LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
                                    libraryAnalyticsManager.logIssuePurchases(
                                        publication.getProductIdentifier(),
                                        publication.getName(),
                                        publication.getPrice()
                                    );
                                }

                                @Override public void onFailure() {}
                            });
                    }
                };
            } break;

            case MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                // Labelled as coming soon; a tap shows the subscribe alert titled with the
                // publication name.
                button.setText(R.string.Library_SoonButton_Title);
                button.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        String publicationTitle = publication.getName();
                        PublicationActionConfigurator.priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(publicationTitle).show();
                    }
                };
            } break;

            case UNAVAILABLE_PRICE: {
                if (!button.isAccented())
                    button.setStyle(BaseActionButton.Style.BLACK);
                button.setText(R.string.Library_UnavailableButton_Title);
                button.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        String publicationTitle = publication.getName();
                        // A tap shows an alert with only an OK button.
                        PublicationActionConfigurator.priceUnavailableAlertNonSandboxWithPublicationTitle(publicationTitle).show();
                    }
                };
            } break;
        }
    }
}
