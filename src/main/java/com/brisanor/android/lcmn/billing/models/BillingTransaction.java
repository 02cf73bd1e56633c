/*
 * Holds one billing transaction as a plain entity that BillingTransactionDao stores as a table
 * row. Dates are java.util.Date values and the receipt data are strings.
 */
package com.brisanor.android.lcmn.billing.models;

import com.brisanor.android.lcmn.billing.util.PurchaseInfo;

import java.util.Date;

public class BillingTransaction {

    /**
     * Null until the entity is inserted; the DAO then sets it to the new row ID.
     */
    private Long id;
    private String productIdentifier;
    private java.util.Date transactionDate;
    /**
     * updateWithPurchaseInfo never sets this field, so it keeps whatever value it had before.
     */
    private java.util.Date expirationDate;
    private String transactionIdentifier;
    private String transactionReceipt;
    private String transactionSignature;

    public BillingTransaction() {
    }

    public BillingTransaction(Long id) {
        this.id = id;
    }

    public BillingTransaction(Long id, String productIdentifier, java.util.Date transactionDate, java.util.Date expirationDate, String transactionIdentifier, String transactionReceipt, String transactionSignature) {
        this.id = id;
        this.productIdentifier = productIdentifier;
        this.transactionDate = transactionDate;
        this.expirationDate = expirationDate;
        this.transactionIdentifier = transactionIdentifier;
        this.transactionReceipt = transactionReceipt;
        this.transactionSignature = transactionSignature;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public java.util.Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(java.util.Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public java.util.Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(java.util.Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public String getTransactionReceipt() {
        return transactionReceipt;
    }

    public void setTransactionReceipt(String transactionReceipt) {
        this.transactionReceipt = transactionReceipt;
    }

    public String getTransactionSignature() {
        return transactionSignature;
    }

    public void setTransactionSignature(String transactionSignature) {
        this.transactionSignature = transactionSignature;
    }
    
    /**
     * Overwrites five fields from the purchase and leaves id and expirationDate alone. Calling
     * this on a loaded entity and then updating it therefore changes the same row.
     */
    public void updateWithPurchaseInfo(PurchaseInfo purchase) {
    	transactionIdentifier = purchase.getOrderId();
    	productIdentifier = purchase.getProductId();
    	// The purchase time is read as milliseconds since the epoch.
    	transactionDate = new Date(purchase.getPurchaseTime());
    	transactionReceipt = purchase.getOriginalJson();
    	transactionSignature = purchase.getSignature();
    }
}
