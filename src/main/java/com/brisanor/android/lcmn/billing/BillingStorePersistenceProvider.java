/*
 * Keeps a local record of billing transactions in its own SQLite database, opened lazily on first
 * use and reused through one cached session. recordPurchase merges a purchase into an existing row
 * when one matches, found by order id or, without one, by the newest row for the product.
 * Otherwise it inserts a fresh row. The lookup methods read the same table.
 */
package com.brisanor.android.lcmn.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.billing.models.BillingTransaction;
import com.brisanor.android.lcmn.billing.models.BillingTransactionDao;
import com.brisanor.android.lcmn.billing.models.DaoMaster;
import com.brisanor.android.lcmn.billing.models.DaoSession;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;

import java.util.List;

public class BillingStorePersistenceProvider {

	private DaoSession writableSession;
	
	private DaoSession getDaoSession() {
		if (writableSession == null) {
			Context appCtx = ApplicationManager.getInstance().getApplicationContext();
			// The database lives under the app's internal files directory at
			// market/transactions.sqlite.
			String mourldTransactionsDatabasePath = ApplicationManager.getInstance().getInternalFilesDirPath() + "/market/transactions.sqlite";

			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appCtx, mourldTransactionsDatabasePath, null);
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			writableSession = daoMaster.newSession();
		}
		return writableSession;
	}
	
	public void recordPurchase(PurchaseInfo purchase) {
		BillingTransactionDao transactionDao = getDaoSession().getBillingTransactionDao();
		BillingTransaction transaction = null;
		// A purchase without an order id takes the identifier of the newest stored transaction for
		// its product, so it updates that row instead of adding another.
		if (purchase.getOrderId() == null) {
			transaction = getLatestTransactionForProductIdentifier(purchase.getProductId());
			if (transaction  != null) {
				purchase.setOrderId(transaction.getTransactionIdentifier());
			}
		} else {
			transaction = getTransactionWithIdentifier(purchase.getOrderId());
		}
		
		if (transaction == null) { // we got nothing from previous search create new object
			// The row is inserted before it is filled, so it already exists when the update below
			// writes the purchase fields into it.
			transaction = new BillingTransaction();
			transactionDao.insert(transaction);
		}

		transaction.updateWithPurchaseInfo(purchase);
		transactionDao.update(transaction);
	}

	public BillingTransaction getTransactionWithIdentifier(String transactionIdentifier) {
		BillingTransactionDao transactionDao = getDaoSession().getBillingTransactionDao();
		List<BillingTransaction> transactions = transactionDao.queryBuilder()
				.where(BillingTransactionDao.Properties.TransactionIdentifier.eq(transactionIdentifier))
				.limit(1)
				.list();

		// Returns null when no row carries the identifier.
		return (transactions.size() > 0) ? transactions.get(0) : null;
	}

	/**
     * Get the latest transaction for the supplied product identifier.
     *
     * @param productIdentifier is the product identifier of the transaction
     * @return the transaction or null
     */
	public BillingTransaction getLatestTransactionForProductIdentifier(String productIdentifier) {
		BillingTransactionDao transactionDao = getDaoSession().getBillingTransactionDao();
		List<BillingTransaction> transactions = transactionDao.queryBuilder()
				.where(BillingTransactionDao.Properties.ProductIdentifier.eq(productIdentifier))
				.orderDesc(BillingTransactionDao.Properties.TransactionDate)
				.limit(1)
				.list();

		return (transactions.size() > 0) ? transactions.get(0) : null;
	}

	public boolean hasValidTransactionForProductIdentifier(String productIdentifier) {
		BillingTransactionDao transactionDao = getDaoSession().getBillingTransactionDao();
		// True as soon as any transaction row exists for the product; the row's contents are not
		// inspected.
		return (transactionDao.queryBuilder()
				.where(BillingTransactionDao.Properties.ProductIdentifier.eq(productIdentifier))
				.limit(1).count() > 0);
	}
}
