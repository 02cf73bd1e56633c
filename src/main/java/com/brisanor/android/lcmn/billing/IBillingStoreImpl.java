package com.brisanor.android.lcmn.billing;

import android.content.Intent;

import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;

import java.util.List;

/**
 * Contract for a store backend; BillingStore picks one at construction and forwards to it. Results
 * arrive through the handler callbacks. The Google Play backend records purchases through the
 * persistence provider, so set the provider before any purchase flow.
 */
public interface IBillingStoreImpl {

	/**
	 * Get the persistence provider in this billing store.
	 * @return persistence provider.
	 */
	public BillingStorePersistenceProvider getPersistenceProvider();

	/**
	 * Set the persistence provider for this billing store.
	 * @param persistenceProvider
	 */
	public void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider);

	/**
	 * Get the purchase prices of many products.
	 * @param productIdentifiers - list of product identifiers to get purchase price.
	 * @param completionHandler - handler to receive response.
	 */
	public void updateProductPrices(List<String> productIdentifiers, BillingStore.CompletionHandler completionHandler);

	/**
	 * Restore any purchases, if app has been reinstalled, etc.
	 * @param completion - handler to receive response.
	 */
	public void restorePurchases(BillingStore.CompletionHandler completion);  
	
	/**
	 * Use this method to handle payment activity results. Call start activity for
	 * result with RC_REQUEST status codes from the responding activity (that you've
	 * started from this activity) and than call this method from parent activity
	 * onActivityResult method. If activity requestCode was supported from library
	 * result will be handled and method will return false. True otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Start the payment flow for Publication
	 * @param publication
	 */
	public void launchPurchaseFlowForPublication(Publication publication, final BillingStore.CompletionHandler completion);

	/**
	 * Start the payment flow for Subscription
	 * @param subscription
	 */
	public void launchPurchaseFlowForSubscription(Subscription subscription, final BillingStore.CompletionHandler completion);

}
