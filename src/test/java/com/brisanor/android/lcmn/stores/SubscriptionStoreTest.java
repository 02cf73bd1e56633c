/*
 * Robolectric tests for SubscriptionStore against a live DaoSession. Each test writes
 * Subscription, SubscriptionInterval, Price and Title rows straight through the session's DAOs,
 * then asks the store which interval is active on a date or which subscriptions need a price. The
 * sync helpers act like server updates: they feed a JSONObject to updateWithJSONObject, then
 * insert or update the row. syncWithPrice also adds a Price linked by the new row id.
 */
package com.brisanor.android.lcmn.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.LibraryTestSupport;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.models.database.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionStoreTest {

    private DaoSession session;
    private SubscriptionStore store;

    @Before
    public void setUp() throws Exception {
        // Runs before the entity lookups below. JUnit runs setUp and tearDown around every test,
        // so each start is paired with a stop.
        LibraryTestSupport.start();
        session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
        store = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
    }

    @After
    public void tearDown() throws Exception {
        LibraryTestSupport.stop();
    }

    /**
     * Takes a 1-based month and turns it into Calendar's 0-based one. For example, day(3, 1)
     * becomes GregorianCalendar(2024, 2, 1), which is midnight on the first of March in the
     * default time zone.
     */
    private static Date day(int month, int day) {
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }

    @Test
    public void activeIntervalIsTheOneHoldingTheDate() {
        Subscription print = store.createPrintSubscriptionIfDoesNotExists();
        SubscriptionInterval january = print.addSubscriptionInterval(day(1, 1), day(1, 31));
        print.addSubscriptionInterval(day(3, 1), day(3, 31));

        assertEquals(january.getId(), store.getActiveSubscriptionIntervalForDate(day(1, 15)).getId());
        // The last day still counts: the interval ends at day(1, 31), the very instant asked for.
        assertEquals(january.getId(), store.getActiveSubscriptionIntervalForDate(day(1, 31)).getId());
        assertEquals(day(3, 1), store.getActiveSubscriptionIntervalForDate(day(3, 1)).getNotValidBefore());
        // Mid-February falls in the gap between the two intervals, so null is expected.
        assertNull(store.getActiveSubscriptionIntervalForDate(day(2, 15)));
        assertEquals(SubscriptionType.PRINT, store.getActiveSubscriptionIntervalForDate(day(1, 15)).getSubscription().getTypeEnum());
        // Adding an interval with the same bounds again is expected to hand back the existing row,
        // not a second one.
        assertEquals(january.getId(), print.addSubscriptionInterval(day(1, 1), day(1, 31)).getId());

        Subscription market = new Subscription();
        market.setTypeEnum(SubscriptionType.ONE_MONTH);
        session.getSubscriptionDao().insert(market);
        // Long.MIN_VALUE to Long.MAX_VALUE covers every Date, so from here on this subscription
        // has an interval for any day.
        market.addSubscriptionInterval(new Date(Long.MIN_VALUE), new Date(Long.MAX_VALUE));

        // Only the ONE_MONTH interval holds mid-February, so the lookup that gave null above now
        // finds it.
        assertEquals(SubscriptionType.ONE_MONTH, store.getActiveSubscriptionIntervalForDate(day(2, 15)).getSubscription().getTypeEnum());
    }

    /**
     * The JSON carries the id and type, and builds appStoreProductIdentifier from the id, so
     * record 11 gets subscription.11. A row without a database id is inserted; a stored row is
     * updated in place.
     */
    private Subscription sync(Subscription subscription, long id, String type) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("titleId", 1)
                .put("type", type)
                .put("appStoreProductIdentifier", "subscription." + id)
                .put("clearedForSale", true);
        subscription.updateWithJSONObject(json, session);
        if (subscription.getId() == null) {
            session.getSubscriptionDao().insert(subscription);
        } else {
            subscription.update();
        }
        return subscription;
    }

    /**
     * The subscription is synced, and so inserted, first, because the price's foreign key needs
     * its id. The dirty flag sets Price.isDirty, which decides whether a price counts as clean.
     */
    private Subscription syncWithPrice(long id, String type, boolean dirty) throws Exception {
        Subscription subscription = sync(new Subscription(), id, type);
        Price price = new Price();
        price.setValue("4.99");
        price.setIsDirty(dirty);
        price.setFk_subscription_id(subscription.getId());
        session.getPriceDao().insert(price);
        subscription.setPrice(price);
        subscription.update();
        return subscription;
    }

    private List<Long> recordsForPriceUpdate() {
        List<Long> records = new ArrayList<>();
        for (Subscription subscription : store.getSubscriptionsForPriceUpdate()) {
            records.add(subscription.getRecordId());
        }
        // Sorted so the comparison does not depend on the order in which the store returns rows.
        Collections.sort(records);
        return records;
    }

    @Test
    public void syncedMarketSubscriptionsWithoutACleanPriceNeedAPrice() throws Exception {
        // Record 1 matches the titleId of 1 that sync writes into every JSON.
        Title title = new Title();
        title.setRecordId(1);
        title.setName("Magazine");
        session.getTitleDao().insert(title);

        sync(new Subscription(), 10, "print");
        Subscription monthly = sync(new Subscription(), 11, "one_month");
        Subscription yearly = syncWithPrice(12, "one_year", false);
        syncWithPrice(13, "one_week", true);

        assertEquals(SubscriptionType.ONE_MONTH, monthly.getTypeEnum());
        assertEquals(SubscriptionType.PRINT, store.getPrintSubscription().getTypeEnum());
        // Of records 10 to 13, record 10 is print and record 12 has a price with isDirty false.
        // Only 11 (no price) and 13 (dirty price) remain.
        assertEquals(Arrays.asList(11L, 13L), recordsForPriceUpdate());

        // Re-syncing record 12 over its stored row is expected to put it back on the list, even
        // though its price was clean.
        sync(yearly, 12, "one_year");

        assertEquals(Arrays.asList(11L, 12L, 13L), recordsForPriceUpdate());
    }
}
