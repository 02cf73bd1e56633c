/*
 * Connects the library's billing calls to an in-app purchase helper: buying a publication,
 * refreshing prices and restoring purchases each send the item group ID read from a string
 * resource to the helper, and the results come back through asynchronous listener callbacks.
 * Bought items and inbox entries are turned into PurchaseInfo records for the persistence
 * provider, after the publication's purchase type has been saved. A price lookup writes each
 * returned item's price into the Price rows of every publication or subscription that matches its
 * item ID. setPersistenceProvider must be called before a purchase or restore is recorded, because
 * recording dereferences mProvider.
 */
package com.brisanor.android.lcmn.billing;

import android.content.Context;
import android.content.Intent;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PriceDao;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamsungBillingStoreImpl implements IBillingStoreImpl {
	private SamsungIapHelper mBillingsHelper;
	private BillingStorePersistenceProvider mProvider;		
	/**
	 * Stays null when the app has no samsung_store_group_id string resource, and then the
	 * publication purchase, price and restore calls fail at once through their completion handler.
	 */
	private String mItemGroupId = null;
	
	private static final String TAG = SamsungBillingStoreImpl.class.getSimpleName();
	private final Logger logger = LoggerFactory.getLogger(SamsungBillingStoreImpl.class);
	private final static int MODE = 0;
	/**
	 * Parsed with Locale.US, so reading the purchase dates the helper returns does not depend on
	 * the device locale.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss"; 
	
	SamsungBillingStoreImpl(){
		Context ctx = ApplicationManager.getInstance().getApplicationContext();
		mBillingsHelper = SamsungIapHelper.getInstance(ctx, MODE);
		// get group ID
		int id = ctx.getResources().getIdentifier("samsung_store_group_id", "string", ctx.getPackageName());
		// getIdentifier returns 0 when no resource of that name exists, and in that case
		// mItemGroupId keeps its null default.
		if (id != 0)
			mItemGroupId = ctx.getResources().getString(id);
		
	}
	
	@Override
	public BillingStorePersistenceProvider getPersistenceProvider() {
		return mProvider;
	}

	@Override
	public void setPersistenceProvider(
			BillingStorePersistenceProvider provider) {
		mProvider = provider;
		
	}

	/**
	 * The result arrives later in onPayment. It either records the purchase directly or, when the
	 * item is already owned, reads the inbox and records the matching entry. Each branch of the
	 * callbacks ends in a single onSuccess or onFailure call.
	 */
	@Override
	public void launchPurchaseFlowForPublication(
			final Publication publication, final BillingStore.CompletionHandler completion) {
		final String productIdentifier = publication.getProductIdentifier();		
		if (mItemGroupId == null){
			logger.error("Product " + publication.getName() + " purchase failed", "item group ID is not set");
			completion.onFailure();
			return;
		}
		
		mBillingsHelper.startPayment(mItemGroupId, productIdentifier, true, new OnPaymentListener() {
			
			@Override
			public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
				// -1003: the item has already been purchased, look it up in the inbox
				if(_errorVO.getErrorCode() == -1003){
					
					// Reading the inbox recovers the earlier purchase's data, so an item that is
					// already owned is recorded and reported as a success, not a failure.
					mBillingsHelper.getItemInboxList(mItemGroupId, new Integer(1), new Integer(Integer.MAX_VALUE), "20000101", "20300101", new OnGetInboxListener() {
						
						@Override
						public void onGetItemInbox(ErrorVo _errorVO,
								ArrayList<InboxVo> _inboxList) {
							if (_errorVO.getErrorCode() != 0) {
								logger.error(_errorVO.getErrorString(), _errorVO);
								completion.onFailure();
							} else {
								// Takes the first inbox entry whose item ID equals the product
								// identifier, or null when none does.
								InboxVo vo = getInboxVOForProduct(productIdentifier, _inboxList);
								if (vo == null) {
									logger.error("Cannot find InboxVO for product " + productIdentifier, _inboxList);
									completion.onFailure();
								} else {
									// The purchase is recorded before onSuccess, so the handler's
									// code already sees the publication marked as purchased.
									processPurchasedPublication(publication, vo);
									completion.onSuccess();
								}
							}
						}
					});
				} else {											
					// Any other error code fails the purchase; code 0 means the payment went
					// through and _purchaseVO holds its data.
					if (_errorVO.getErrorCode() != 0) {
						logger.error(_errorVO.getErrorString(), _errorVO);
						completion.onFailure();
					} else {
						processPurchasedPublication(publication, _purchaseVO);
						completion.onSuccess();
					}
				}
			}
			
		});
		
	}
	
	@Override
	public void launchPurchaseFlowForSubscription(Subscription subscription,
			BillingStore.CompletionHandler completion) {
		// for now the subscriptions are not supported		
	}

	/**
	 * On success the handler gets the count returned by updateProductPricesFromInventory, not a
	 * yes/no flag.
	 */
	@Override
	public void updateProductPrices(final List<String> productIdentifiers,
			final BillingStore.CompletionHandler completionHandler) {
		
		if (mItemGroupId == null) {
			completionHandler.onFailure();			
			return;
		}		
		
		mBillingsHelper.getItemList(mItemGroupId, new Integer(1), new Integer(Integer.MAX_VALUE), "10", 0, new OnGetItemListener() {
			
			@Override
			public void onGetItem(ErrorVo _errorVO, ArrayList<ItemVo> _itemList) {
				if (_errorVO.getErrorCode() != 0) {
					logger.error(_errorVO.getErrorString(), _errorVO);
					completionHandler.onFailure();
				} else {
					completionHandler.onSuccess(updateProductPricesFromInventory(productIdentifiers, _itemList));
				}
			}
		});		
	}

	/**
	 * completion may be null here, unlike in the other store calls, and every use of it checks for
	 * that.
	 */
	@Override
	public void restorePurchases(final BillingStore.CompletionHandler completion) {
		if (mItemGroupId == null) {
			if (completion != null)
				completion.onFailure();
			return;
		}
		
		mBillingsHelper.getItemInboxList(mItemGroupId, new Integer(1), new Integer(Integer.MAX_VALUE), "20000101", "20300101", new OnGetInboxListener() {
			
			@Override
			public void onGetItemInbox(ErrorVo _errorVO,
					ArrayList<InboxVo> _inboxList) {
				if (_errorVO.getErrorCode() != 0) {
					logger.error(_errorVO.getErrorString(), _errorVO);
					if (completion != null)
						completion.onFailure();
				} else {
					boolean notifySubscription = false;
					boolean shouldNotify = false;
					// Items of type "01" are matched to publications and items of type "02" to
					// subscriptions. An item with no local match changes nothing, and the
					// subscription handler it reaches does nothing, so a matched subscription only
					// sets shouldNotify.
					for (InboxVo ivo : _inboxList) {
				        String productIdentifier = ivo.getItemId();	
			            if ("01".equals(ivo.getType())) {
			            	Publication p = LibraryCpgManager.getInstance()
									.getEntity(PublicationStore.class)
									.getPublicationWithProductIdentifier(productIdentifier);
			            	if (p != null) {
			            		processPurchasedPublication(p, ivo);
			            		shouldNotify = true;
			            	}
			            } else if ("02".equals(ivo.getType())) {
			            	notifySubscription = true;
			            	Subscription s = LibraryCpgManager.getInstance()
								.getEntity(SubscriptionStore.class)
								.getSubscriptionWithProductIdentifier(productIdentifier);
			            	if (s != null) {
			            		processPurchasedSubscription(s, ivo);
			            		shouldNotify = true;
			            	}
			            }
					}
					
					// Because of the && short-circuit, the subscription store method runs only
					// when the inbox had no "02" item and nothing has set shouldNotify yet. If it
					// returns true, the event is posted too.
					if (!notifySubscription) {
						// remove active transactions from all subscriptions, unless a change is already pending
						if (!shouldNotify && LibraryCpgManager.getInstance()
								.getEntity(SubscriptionStore.class)
								.deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK()) {
							shouldNotify = true;
						}
					}
					
					// Posted at most once per restore, after the whole loop. For example, an inbox
					// holding two owned publications gives one event, not two.
					if (shouldNotify) {
						EventBus.getDefault().post(new BillingPurchasesRestoredEvent());
					}
					
					if (completion != null) {
						completion.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * Returns true for any request code, including codes this class never issued.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Samsung billing doesn't require activity result
		return true;
	}
	
	/**
	 * Saves the purchase type first and then records a PurchaseInfo with the purchase ID, item ID,
	 * purchase time in milliseconds and the raw JSON.
	 */
	private void processPurchasedPublication(Publication publication, PurchaseVo purchaseVO) {
        publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
        publication.update();
        
        String dts = purchaseVO.getPurchaseDate();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date date;
		try {
			// A malformed date string falls back to the current time, so the purchase is still
			// recorded.
			date = format.parse(dts);
		} catch (ParseException e) {
			date = new Date();
		}
		PurchaseInfo pi = new PurchaseInfo( purchaseVO.getPurchaseId(),
											purchaseVO.getItemId(), 
											date.getTime(), 
											purchaseVO.getJsonString());		
		mProvider.recordPurchase(pi);
    }
	
	/**
	 * Does the same as the payment overload, but passes null as the first PurchaseInfo field.
	 */
	private void processPurchasedPublication(Publication publication, InboxVo inboxVO) {
        publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
        publication.update();
        
        String dts = inboxVO.getPurchaseDate();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date date;
		try {
			date = format.parse(dts);
		} catch (ParseException e) {
			date = new Date();
		}
		PurchaseInfo pi = new PurchaseInfo( null,
											inboxVO.getItemId(), 
											date.getTime(), 
											inboxVO.getJsonString());		
		mProvider.recordPurchase(pi);
    }
	
	private void processPurchasedSubscription(Subscription subscription, InboxVo inboxVO) {
		// subscriptions are not supported
	}
	
	/**
	 * Every returned item's price is written, but only requested IDs are counted. For example,
	 * with [a, b] requested and items a and c returned, the result is 1, yet the rows for both a
	 * and c are updated. An ID that appears twice in the items counts twice.
	 */
	private int updateProductPricesFromInventory(final List<String> productIdentifiers, ArrayList<ItemVo> items){
		int skuUpdatedCount = 0;
		final DaoSession writableSession = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
        final PriceDao priceDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPriceDao();

		for (ItemVo item : items) {
			String productIdentifier = item.getItemId();
			List<Publication> publications;
            Price price;
			if (productIdentifiers.contains(productIdentifier)) {
				skuUpdatedCount++;
			}
			
			if(item.getType().equals("01")){
	            // get publications
	            publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getAllPublicationsWithProductIdentifier(productIdentifier, writableSession);
	       
	            // update prices for all publications
	            for (Publication publication : publications) {
	                price = publication.getPrice();

	                // Inserting the new Price first gives it a row ID, so publication.update() can
	                // store the link to it.
	                if (price == null) {
	                    price = new Price();
	                    priceDao.insert(price);
	                    publication.setPrice(price);
	                    price.setPublication(publication);
	                    publication.update();
	                }
	                
	                // Writes the store's display string as the value and clears the dirty flag,
	                // whether the Price is new or existing.
	                price.setValue(item.getItemPriceString());
	                price.setIsDirty(false);
	                price.update();
	            }
			}
            

			// Same steps as for publications, but for subscriptions that share the item ID.
			if(item.getType().equals("02")){
	            // get subscriptions
	            final List<Subscription> subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getAllSubscriptionsWithProductIdentifier(productIdentifier, writableSession);

	            // update prices for all subscriptions
	            for (Subscription subscription : subscriptions) {
	                price = subscription.getPrice();

	                if (price == null) {
	                    price = new Price();
	                    priceDao.insert(price);
	                    subscription.setPrice(price);
	                    price.setSubscription(subscription);
	                    subscription.update();
	                }
	                
	                price.setValue(item.getItemPriceString());
	                price.setIsDirty(false);
	                price.update();
	            }
			}
		}
		return skuUpdatedCount;
	}
	
	/**
	 * Linear search that stops at the first match, so if the inbox has duplicate IDs, the earliest
	 * entry wins.
	 */
	private InboxVo getInboxVOForProduct(String productId, ArrayList<InboxVo> inbox){
		InboxVo resVO = null;
		for(InboxVo vo : inbox){
			if(vo.getItemId().equals(productId)){
				resVO = vo;
				break;
			}
		}
		return resVO;
	}

}
