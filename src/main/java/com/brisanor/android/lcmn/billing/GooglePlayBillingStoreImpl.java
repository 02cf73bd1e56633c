/*
 * Implements the billing interface on top of IabHelper. Setup starts in the constructor, and its
 * outcome gates every later call. A purchase flow ends in processPurchasedPublication or
 * processPurchasedSubscription, which mark the local model as bought and record the transaction
 * through the shared persistence provider; restorePurchases runs the same processing for every
 * owned item in the inventory. Price updates query SKU details and write them into Price rows in
 * one transaction run by PricesRunnable. Events go out on the default EventBus when setup ends and
 * when a restore changed data.
 */
package com.brisanor.android.lcmn.billing;

import android.app.Activity;
import android.content.Intent;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.util.IabHelper;
import com.brisanor.android.lcmn.billing.util.IabResult;
import com.brisanor.android.lcmn.billing.util.Inventory;
import com.brisanor.android.lcmn.billing.util.Purchase;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;
import com.brisanor.android.lcmn.billing.util.SkuDetails;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PriceDao;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlayBillingStoreImpl implements IBillingStoreImpl {
	// The request code must be > 0. The request code is used by the framework to
    // match responses to requests.
    static final int RC_REQUEST = 10001;

	/**
	 * Supplied by BillingStore through setPersistenceProvider; both purchase-processing methods
	 * write through it.
	 */
	private BillingStorePersistenceProvider persistenceProvider;
	private IabHelper billingsHelper = null;
	/**
	 * Only the setup callback writes this, so it stays false until setup finishes. Until then
	 * purchase flows and restores do nothing, and updateProductPrices reports failure.
	 */
	private boolean initialisedSuccessfully = false;
	private final Logger logger = LoggerFactory.getLogger(GooglePlayBillingStoreImpl.class);

	GooglePlayBillingStoreImpl() {
		billingsHelper = new IabHelper(ApplicationManager.getInstance().getApplicationContext(), null);
		billingsHelper.enableDebugLogging(true);
		// Setup is asynchronous, and its outcome is known only when this listener runs. The
		// listener also posts BillingStoreFinishedInitialisatoinEvent with the success flag so
		// other components can wait for it.
		billingsHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					initialisedSuccessfully = true;
				} else {
					logger.error("Problem setting up in-app billing", result);
					initialisedSuccessfully = false;
				}
				EventBus.getDefault().post(new BillingStoreFinishedInitialisatoinEvent(result.isSuccess()));
			}
		});
	}

	@Override
	public BillingStorePersistenceProvider getPersistenceProvider() {
		return persistenceProvider;
	}

	@Override
	public void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider) {
		this.persistenceProvider = persistenceProvider;
	}

	@Override
	public void launchPurchaseFlowForPublication(final Publication publication, final BillingStore.CompletionHandler completion) {
		// Without successful setup the flow is not started and completion is never called.
		if (initialisedSuccessfully) {

			// The purchase UI is launched from whichever activity the application manager reports
			// as current, and its result has to reach handleActivityResult.
			Activity activity = ApplicationManager.getInstance().getCurrentActivity();
			final String productIdentifier = publication.getProductIdentifier();
			billingsHelper.launchPurchaseFlow(activity, productIdentifier, RC_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							// The already-owned response is tested first, so it takes the
							// inventory path whatever isFailure reports for it. That path queries
							// owned items without SKU details (false, no identifiers).
							if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
								// item is already owned - we should check it in more details
								billingsHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inv) {
										if (result.isFailure()) {
											completion.onFailure();
											logger.warn("Product already purchased " + publication.getName() + " restore purchase failed", result);
										} else {
											// Processes the owned purchase found in the inventory
											// as if it had just been bought, then reports success.
											processPurchasedPublication(publication, inv.getPurchase(productIdentifier));
											completion.onSuccess();
										}
									}
								});
							} else if (result.isFailure()) {
								logger.error("Product " + publication.getName() + " purchase failed", result);
								completion.onFailure();
							} else if (result.isSuccess()) {
								processPurchasedPublication(publication, info);
								completion.onSuccess();
							}
						}
					});
		}
	}

	@Override
	public void launchPurchaseFlowForSubscription(final Subscription subscription, final BillingStore.CompletionHandler completion) {
		if (initialisedSuccessfully) {
			Activity activity = ApplicationManager.getInstance().getCurrentActivity();
			// Uses the subscription purchase flow instead of launchPurchaseFlow, with the same
			// request code.
			billingsHelper.launchSubscriptionPurchaseFlow(activity, subscription.getProductIdentifier(), RC_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							// Mirrors the publication flow: an already-owned subscription is read
							// back from the inventory and processed, then completion reports
							// success.
							if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
								// item is already owned - we should check it in more details
								billingsHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inv) {
										if (result.isFailure()) {
											completion.onFailure();
											logger.warn("Product for subscription already exists" + subscription.getTitle() + "restore purchase failed", result);
										} else {
											processPurchasedSubscription(subscription, inv.getPurchase(subscription.getProductIdentifier()));
											completion.onSuccess();
										}
									}
								});
							} else if (result.isFailure()) {
								logger.error("Subscription " + subscription.getTitle() + " purchase failed", result);
								completion.onFailure();
							} else if (result.isSuccess()) {
								processPurchasedSubscription(subscription, info);
								completion.onSuccess();
							}
						}
					});
		}
	}

	@Override
	public void updateProductPrices(final List<String> productIdentifiers, final BillingStore.CompletionHandler completionHandler) {
		if (!initialisedSuccessfully) {
			completionHandler.onFailure();
		} else {
			// Unlike the other inventory queries in this class, this one passes true and the
			// identifier list, and PricesRunnable reads prices from the SKU details it returns.
			billingsHelper.queryInventoryAsync(true, productIdentifiers, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isFailure()) {
						logger.error("Update product prices failed", result, productIdentifiers);
						completionHandler.onFailure();
					} else {
						// onSuccess receives the number of identifiers that came back with SKU
						// details. For example, three identifiers of which two have details report
						// 2, even if no local publication or subscription matches them.
						final int skuUpdatedCount = updateProductPricesFromInventory(productIdentifiers, inv);
						completionHandler.onSuccess(skuUpdatedCount);
					}
				}
			});
		}
	}

	@Override
	public void restorePurchases(final BillingStore.CompletionHandler completion) {
		// Before setup succeeds the call returns at once and completion is not invoked.
		if (!initialisedSuccessfully)
			return;

		billingsHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) {
					logger.error("Restore purchases failed");
					if (completion != null) {
						completion.onFailure();
					}
				} else {
					boolean foundAnySubscription = false;
					boolean dispatchOnFinish = false;
					// Each owned product is matched to a local publication or subscription by
					// product identifier; products with no local match are skipped.
					for (String productId : inv.getPurchaseKeys()) {
						Purchase purchase = inv.getPurchase(productId);
						if (purchase.getItemType() == IabHelper.ITEM_TYPE_INAPP) { // we are dealing with IN APP
							PublicationStore publicationStore = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
							Publication publication = publicationStore.getPublicationWithProductIdentifier(productId);
							if (publication != null) {
								processPurchasedPublication(publication, purchase);
								dispatchOnFinish = true;
							}
						} else if (purchase.getItemType() == IabHelper.ITEM_TYPE_SUBS) { // we are dealing with SUBSCRIPTIONS
							// Set for any owned subscription, even one with no matching local
							// Subscription, so that case does not lead to the deletion below.
							foundAnySubscription = true;
							SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
							Subscription subscription = subscriptionStore.getSubscriptionWithProductIdentifier(productId);
							if (subscription != null) {
								processPurchasedSubscription(subscription, purchase);
								dispatchOnFinish = true;
							}
						}
					}

					// HACK: no purchased subscription was found, so all subscription intervals are deleted
					if (!foundAnySubscription) {
						SubscriptionStore subStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
						// The deletion's boolean result also decides whether the restore event
						// fires, so a restore that finds no purchases still announces a change
						// when intervals were removed.
						dispatchOnFinish = (dispatchOnFinish || subStore.deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK());
					}
					
					// The event is posted only when some local record was processed or deleted,
					// while completion.onSuccess is called either way.
					if (dispatchOnFinish) {
						EventBus.getDefault().post(new BillingPurchasesRestoredEvent());
					}

					if (completion != null) {
						completion.onSuccess();
					}
				}
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns the opposite of what billingsHelper.handleActivityResult returns, matching the
		// interface convention that false means the result was handled.
		return !billingsHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	private int updateProductPricesFromInventory(List<String> productIdentifiers, Inventory inv) {
		// The session and its PriceDao both come from LibraryPersistentStore, so the price writes
		// and the store lookups inside the runnable share one session and one transaction.
		DaoSession writableSession = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
		PriceDao priceDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class)
				.getWritableSession().getPriceDao();
		
		PricesRunnable pricesRunnable = new PricesRunnable(productIdentifiers, inv, priceDao, writableSession);
		writableSession.runInTx(pricesRunnable);
		// runInTx runs the runnable synchronously, so skuUpdatedCount is complete when read here.
		return pricesRunnable.skuUpdatedCount;
	}
	
	private void processPurchasedPublication(Publication publication, Purchase purchase) {
		// update publication
		publication.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
		// Saves the publication as a non-consumable market purchase before the transaction is
		// recorded.
		publication.update();

		// record transaction
		PurchaseInfo pi = new PurchaseInfo(purchase.getOrderId(), purchase.getSku(),
				purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
		// The order id, SKU, purchase time, original JSON and signature are copied into the
		// PurchaseInfo form that the persistence provider stores.
		persistenceProvider.recordPurchase(pi);
	}

	private void processPurchasedSubscription(Subscription subscription, Purchase purchase) {
		// add purchase transaction details to subscription
		Date notValidBefore = new Date(Long.MIN_VALUE);
		Date notValidAfter = new Date(Long.MAX_VALUE);

		SubscriptionInterval interval = subscription.addSubscriptionInterval(notValidBefore, notValidAfter);
		interval.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
		// The order id links the interval to the transaction row that recordPurchase writes below.
		interval.setBillingTransactionIdentifier(purchase.getOrderId());

		interval.update();
		subscription.update();

		// record transaction
		PurchaseInfo pi = new PurchaseInfo(purchase.getOrderId(), purchase.getSku(),
				purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
		persistenceProvider.recordPurchase(pi);
	}

	/**
	 * Does the per-SKU price writes for updateProductPricesFromInventory. It runs inside a DAO
	 * transaction and exposes skuUpdatedCount for the caller to read afterwards.
	 */
	public static class PricesRunnable implements Runnable {
		
		public int skuUpdatedCount = 0;

		private List<String> productIdentifiers;
		private Inventory inventory;
		private PriceDao priceDao;
		private DaoSession session;
		
		public PricesRunnable(List<String> productIdentifiers, Inventory inventory, PriceDao priceDao, DaoSession session) {
			this.productIdentifiers = productIdentifiers;
			this.inventory = inventory;
			this.priceDao = priceDao;
			this.session = session;
		}

		@Override
		public void run() {
			for (String productIdentifier: productIdentifiers) {
				// Identifiers without SKU details are skipped and not counted.
				if (inventory.hasDetails(productIdentifier)) { // get prices for the publication
					SkuDetails sku = inventory.getSkuDetails(productIdentifier);
					skuUpdatedCount++;

					if (sku.getType().equals(IabHelper.ITEM_TYPE_INAPP)) {
						PublicationStore publicationStore = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
						// Every publication sharing the product identifier gets the same price,
						// looked up through the transaction's session.
						List<Publication> publications = publicationStore.getAllPublicationsWithProductIdentifier(productIdentifier, session);
						for (Publication publication: publications) {
							Price price = publication.getPrice();
							if (price == null) { // price not set, but we got one update
								// A missing Price is inserted first, then linked both ways, and
								// the publication is saved, so the value write below always
								// updates a stored row.
								price = new Price();
								priceDao.insert(price);
								publication.setPrice(price);
								price.setPublication(publication);
								publication.update();
							}
							// The SKU's price string is stored as is and the dirty flag is
							// cleared.
							price.setValue(sku.getPrice());
							price.setIsDirty(false);
							price.update();
						}
						
					} else if (sku.getType().equals(IabHelper.ITEM_TYPE_SUBS)) {
						SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
						// Subscriptions follow the same steps as publications: every match
						// receives the price, and a Price row is created and linked first when
						// none exists.
						List<Subscription> subscriptions = subscriptionStore.getAllSubscriptionsWithProductIdentifier(productIdentifier, session);
						for (Subscription subscription: subscriptions) {
							Price price = subscription.getPrice();
							if (price == null) { // price not set, but we got one update
								price = new Price();
								priceDao.insert(price);
								subscription.setPrice(price);
								price.setSubscription(subscription);
								subscription.update();
							}
							price.setValue(sku.getPrice());
							price.setIsDirty(false);
							price.update();
						}
					}
				}
			}
		}
	}
}
