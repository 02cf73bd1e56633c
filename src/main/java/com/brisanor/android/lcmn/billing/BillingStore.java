/*
 * Fronts in-app billing for the app. The constructor reads a string resource to choose a
 * store-specific implementation and hands it this object's persistence provider. Every public
 * method then forwards its arguments to that implementation unchanged, and results come back
 * asynchronously through the completion handlers.
 */
package com.brisanor.android.lcmn.billing;

import android.content.Intent;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;

import java.util.List;

public class BillingStore extends AbstractEntity {

	public interface ICompletionHandler {
		/**
		 * Called for events which return business objects.
		 */
		void onSuccess(int entityCount);

		/**
		 * Called for events without business objects results.
		 */
		void onSuccess();

		/**
		 * Called for events which execution failed for some reason.
		 */
		void onFailure();
	}

	/**
	 * Implements all three callbacks as no-ops, so a caller can subclass it and override only the
	 * ones it needs; the delegating methods take this class rather than the interface.
	 */
	public static class CompletionHandler implements ICompletionHandler {
		@Override
		public void onSuccess(int businessObjectCount) {
			// STUB
		}

		@Override
		public void onSuccess() {
			// STUB
		}

		@Override
		public void onFailure() {
			// STUB
		}
	}

	private IBillingStoreImpl mImpl;
	/**
	 * Created once per store and shared with the chosen implementation, so purchases that
	 * implementation records can be read back through getPersistenceProvider.
	 */
	private BillingStorePersistenceProvider persistenceProvider = new BillingStorePersistenceProvider();

	public BillingStore(IAbstractEntityProvider entityProvider) {
		super(entityProvider);
		String implName = ApplicationManager.getInstance().getApplicationContext().getString(R.string.billing_store_impl);

		// The resource value "google-play" selects the Google Play implementation and
		// "samsung-store" selects the Samsung one.
		if (implName.equals("google-play")) {
			mImpl = new GooglePlayBillingStoreImpl();
		} else if (implName.equals("samsung-store")) {
			mImpl = new SamsungBillingStoreImpl();
		}

		mImpl.setPersistenceProvider(persistenceProvider);
	}

	public BillingStorePersistenceProvider getPersistenceProvider() {
		return persistenceProvider;
	}

	public void launchPurchaseFlowForPublication(Publication publication, CompletionHandler completion) {
		mImpl.launchPurchaseFlowForPublication(publication, completion);
	}

	public void launchPurchaseFlowForSubscription(Subscription subscription, CompletionHandler completion) {
		mImpl.launchPurchaseFlowForSubscription(subscription, completion);
	}

	public void updateProductPrices(final List<String> productIdentifiers, final CompletionHandler completionHandler) {
		mImpl.updateProductPrices(productIdentifiers, completionHandler);
	}

	public void restorePurchases(CompletionHandler completion) {
		mImpl.restorePurchases(completion);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mImpl.handleActivityResult(requestCode, resultCode, data);
	}
}
