/*
 * Shows the user's subscription state and, when none is active today, lists the subscriptions
 * cleared for sale. onCreateView shows the banner from SubscriptionStore and checks for an
 * interval active now. If there is none, it adds one row per subscription and, when the arguments
 * carry "extra_schema_subscription_id", starts the purchase flow at once for the matching
 * subscription. Each row's price button and the argument path both go through
 * launchPurchaseFlowForSubscription, which asks BillingStore to buy and logs a successful purchase
 * to analytics. close may post a SubscriptionCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.SubscriptionCloseEvent;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Dialog to work with subscription.
 *
 */

public class SubscriptionDialogFragment extends BaseDialogFragment {

    /**
     * Holds the arguments that carry the requested subscription id. It is only set when arguments
     * exist.
     */
    private Bundle mSchemaBundle;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            // The background is looked up by name through ResourcesUtil and set only when it is
            // found.
            Object resource = ResourcesUtil.getResource(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE);
            if (resource != null) {
                getDialog().getWindow().setBackgroundDrawable((Drawable) resource);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            contentView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        LinearLayout contentGroup = (LinearLayout) contentView.findViewById(R.id.content_group);

        TextView subscriptionInfoText = (TextView) contentView.findViewById(R.id.subscription_info_text_view);
        ImageView bannerImage = (ImageView) contentView.findViewById(R.id.banner_image);

        Bitmap data = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).readSubscriptionBannerImage();
        // The banner is hidden when the store has no bitmap.
        bannerImage.setVisibility(data == null ? View.GONE : View.VISIBLE);
        bannerImage.setImageBitmap(data);

        // With an interval active at the current date, only the status text is shown; no rows are
        // added and no purchase flow starts.
        SubscriptionInterval activeSubscriptionInterval = LibraryCpgManager.getInstance()
                .getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(new Date());
        if (activeSubscriptionInterval != null) {
            subscriptionInfoText.setText(getResources().getString(R.string.SubscriptionStatus_ActivePrintSubscription_Text));
        } else {
            subscriptionInfoText.setText(getResources().getString(R.string.SubscriptionStatus_NoActiveSubscription_Text));

            populateSupscriptionItems(contentGroup);

            if (getArguments() != null) {
                mSchemaBundle = getArguments();
            }

            // Without arguments the list is shown but no purchase starts automatically.
            if (mSchemaBundle == null) {
                return contentView;
            }

            List<Subscription> marketSubscriptions = LibraryCpgManager.getInstance()
                    .getEntity(SubscriptionStore.class).getMarketSubscriptionsClearedForSale();
            String subscriptionProductId = mSchemaBundle.getString("extra_schema_subscription_id", "");

            // launch the purchase flow for the subscription requested by the schema, if any
            for (Subscription subscription : marketSubscriptions) {
                // The match ignores case. The loop stops at the first match, so at most one
                // purchase flow starts here.
                if (subscriptionProductId.equalsIgnoreCase(subscription
                        .getProductIdentifier())) {
                    launchPurchaseFlowForSubscription(subscription);
                    break;
                }
            }
        }

        return contentView;
    }

    protected DateFormat getDateFormat() {

        // Uses the system "date_format" setting as a SimpleDateFormat pattern when it is set;
        // otherwise it falls back to the locale's medium date format.
        String dateTimeFormatString = Settings.System.getString(
                getActivity().getContentResolver(), "date_format");

        if (TextUtils.isEmpty(dateTimeFormatString)) {
            return android.text.format.DateFormat.getMediumDateFormat(
                    getActivity().getApplicationContext());
        } else {
            return new SimpleDateFormat(dateTimeFormatString);
        }
    }

    protected void populateSupscriptionItems(LinearLayout parent) {

        List<Subscription> marketSubscriptions = LibraryCpgManager.getInstance()
                .getEntity(SubscriptionStore.class).getMarketSubscriptionsClearedForSale();
        if (marketSubscriptions != null) {
            for (Subscription subscription : marketSubscriptions) {
                populateSubscriptionItem(subscription, parent);
            }
        }
    }

    protected void populateSubscriptionItem(final Subscription subscription, LinearLayout parent) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to parent, so the row root's own layout_
        // attributes are not applied.
        View view = inflater.inflate(R.layout.subscription_item_layout, null);

        TextView subscriptionDateText = (TextView) view.findViewById(R.id.subscriptionDateText);
        subscriptionDateText.setText(getSubscriptionType(subscription));

        PriceActionButton subscriptionButton = (PriceActionButton) view.findViewById(R.id.subscriptionButton);
        subscriptionButton.setStyle(BaseActionButton.Style.ACCENT);

        Price price = subscription.getPrice();

        // With no price the button only shows the unavailable label and gets no click listener.
        if (price != null) {
            subscriptionButton.setBuyTitleWithPrice(price);

            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchPurchaseFlowForSubscription(subscription);
                }
            });
        } else {
            subscriptionButton.setText(getResources()
                    .getString(R.string.Library_UnavailableButton_Title));
        }

        parent.addView(view);
    }

    private String getSubscriptionType(Subscription subscription) {
        // The label comes from a string resource named by the prefix plus the type enum's name:
        // type X looks up "SubscriptionNameX" in the app's package at runtime.
        final String subscriptionPrefix = "SubscriptionName";
        String resourceName = subscriptionPrefix + subscription.getTypeEnum().toString();
        int resourceId = getResources().getIdentifier(resourceName, "string", getActivity().getPackageName());

        return getResources().getString(resourceId);
    }

    private void launchPurchaseFlowForSubscription(final Subscription subscription) {

        // Only success is logged, with the title name, the type label and the price. A failure is
        // ignored and the dialog stays open.
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).launchPurchaseFlowForSubscription(subscription, new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                LibraryCpgManager.getInstance()
                        .getEntity(LibraryAnalyticsManager.class)
                        .logSubscriptionPurchase(subscription
                                        .getTitle().getName(),
                                getSubscriptionType(subscription),
                                subscription.getPrice());
            }

            @Override
            public void onFailure() {
            }
        });
    }


    @Override
    public void close(boolean shouldSendEvents) {
        super.close(shouldSendEvents);

        // Posted after the base close, and only when the caller asks for events.
        if (shouldSendEvents) {
            EventBus.getDefault().post(new SubscriptionCloseEvent());
        }
    }
}
