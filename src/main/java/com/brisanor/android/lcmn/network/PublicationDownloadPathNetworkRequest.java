/*
 * Builds the POST to "Get_Purchased_Publication" that asks the server where a publication can be
 * downloaded, with the proof of access that fits how it was obtained. The constructor reads the
 * publication's purchase type and adds parameters for it: store receipts taken from BillingStore,
 * account credentials from AuthenticationManager, or nothing beyond the type for free and sandbox
 * items. For subscriptions, SubscriptionStore first finds the interval that covered the release
 * date, and that interval names the billing transaction. The inner XML serializer reads the "url"
 * attribute of the reply's root element into a URL, which getDownloadURL returns after the
 * response has been processed.
 */
package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.serializer.BaseCoverpageXMLResponseSerializer;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.billing.models.BillingTransaction;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import java.net.URL;

public class PublicationDownloadPathNetworkRequest extends CoverpageNetworkRequest
{
//------------------------------------------------------------------------------------------------------------------
	public PublicationDownloadPathNetworkRequest(Publication publication)
	{
		// Method and service name go to the base class; the response serializer is set last, after
		// every parameter.
		super(NetworkRequest.NetworkRequestMethod.POST, "Get_Purchased_Publication");
		PurchaseType purchaseType = publication.getPurchaseTypeEnum();
		// The record id is always sent; a purchase type matching none of the branches below sends
		// only this field.
		setRequestParameter("project_id", Long.valueOf(publication.getRecordId()).toString());
		// Free and sandbox items need only the type to be sent.
		if (purchaseType == PurchaseType.FREE)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
		}
		else if (purchaseType == PurchaseType.SANDBOX)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
		}
		else if (purchaseType == PurchaseType.MARKET_NON_CONSUMABLE)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
			// One-time store purchases use the most recent stored transaction for the
			// publication's product identifier as proof: its receipt and its signature.
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			setRequestParameter("purchase_signature", billingTransaction.getTransactionSignature());
		}
		else if (purchaseType == PurchaseType.SAMSUNG_NON_CONSUMABLE)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
			// The Samsung variant sends the receipt without a signature, and adds the transaction
			// identifier only when it is set.
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			if (billingTransaction.getTransactionIdentifier() != null)
			{
				setRequestParameter("transaction_identifier", billingTransaction.getTransactionIdentifier());
			}
		}
		else if (purchaseType == PurchaseType.EXTERNAL_NON_CONSUMABLE)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
			// The external purchase types, including web and external subscription, prove access
			// with the stored account username and password.
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		}
		else if (purchaseType == PurchaseType.EXTERNAL_WEB)
		{
			setRequestParameter("purchase_type", purchaseType.toString());
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		}
		else if (purchaseType == PurchaseType.EXTERNAL_SUBSCRIPTION)
		{
			setRequestParameter("purchase_type", PurchaseType.EXTERNAL_SUBSCRIPTION.toString());
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		}
		else if (purchaseType == PurchaseType.MARKET_SUBSCRIPTION)
		{
			// A subscription is proven by the billing transaction of whichever active interval
			// covers the publication's release date, not by the latest purchase.
			SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
			setRequestParameter("purchase_type", PurchaseType.MARKET_SUBSCRIPTION.toString());
			// Looked up by the identifier saved on that interval, so the transaction sent is the
			// one that covers this publication.
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getTransactionWithIdentifier(interval.getBillingTransactionIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			setRequestParameter("purchase_signature", billingTransaction.getTransactionSignature());
		}
		else if (purchaseType == PurchaseType.SAMSUNG_SUBSCRIPTION)
		{
			// Same lookup as the store subscription; like the one-time Samsung branch it sends no
			// signature and only an optional transaction identifier.
			SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
			setRequestParameter("purchase_type", PurchaseType.SAMSUNG_SUBSCRIPTION.toString());
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getTransactionWithIdentifier(interval.getBillingTransactionIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			if (billingTransaction.getTransactionIdentifier() != null)
			{
				setRequestParameter("transaction_identifier", billingTransaction.getTransactionIdentifier());
			}
		}

		// Replaces any serializer set by the base class so the reply is read as XML with a
		// download URL.
		setResponseSerializer(new DownloadPathXMLParser());
	}
//------------------------------------------------------------------------------------------------------------------
	class DownloadPathXMLParser extends BaseCoverpageXMLResponseSerializer
	{
	//------------------------------------------------------------------------------------------------------------------
		private URL downloadURL;
	//------------------------------------------------------------------------------------------------------------------
		public URL get_downloadURL()
		{
			// Holds null until processResponse has run.
			return downloadURL;
		}
	//------------------------------------------------------------------------------------------------------------------
		@Override
		public void processResponse(String response)
			throws Exception
		{
			// The base class parses the text first and fills xmlDocument, which the next line
			// reads.
			super.processResponse(response);
			// Reads the "url" attribute of the root element; getAttribute gives an empty string
			// when the attribute is absent.
			String downloadPath = xmlDocument.getDocumentElement().getAttribute("url");
			// A malformed or empty path makes the URL constructor throw, which processResponse
			// passes on to its caller.
			downloadURL = new URL(downloadPath);
		}
	//------------------------------------------------------------------------------------------------------------------
		@Override
		public Object getSerializedResponse()
		{
			// The generic accessor returns the same URL, so callers that only know the base
			// serializer can still get it.
			return downloadURL;
		}
	//------------------------------------------------------------------------------------------------------------------
	}
	public URL getDownloadURL()
	{
		// Casts the generic result back to URL; this works as long as the serializer set in the
		// constructor is still in place.
		return (URL) getResponseSerializer().getSerializedResponse();
	}

//------------------------------------------------------------------------------------------------------------------
}
