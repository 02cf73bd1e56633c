/*
 * Owns the library's SQLite database and opens it lazily, handing out one shared greenDAO session
 * to the other stores. It also keeps product prices filled in: it registers with EventBus, and
 * after a successful sync or once billing has initialised it collects the product identifiers of
 * publications and subscriptions that need prices and asks BillingStore to fetch them. While any
 * prices come back it posts PricesUpdatedEvent and runs again after a short delay, and a running
 * flag keeps two loops from overlapping. The nested open helper upgrades the schema one version at
 * a time through migration helper classes located by name.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.DaoMaster;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.migration.AbstractMigrationHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryPersistentStore extends AbstractEntity
{
	//------------------------------------------------------------------------------------------------------------------------------------
	private static final Logger logger 						= LoggerFactory.getLogger(LibraryPersistentStore.class);

	/**
	 * Created on first use by getOpenHelper.
	 */
	private DaoMaster.OpenHelper openHelper;
	/**
	 * The one session all DAOs come from; it is created once and reused.
	 */
	private DaoSession writableSession;

	/**
	 * True from the start of a fetch pass until a pass finds nothing to fetch or fails, including
	 * the delay between repeats, so new events don't start a second loop.
	 */
	private boolean fetchingMissingProducPricesRunning;

	//------------------------------------------------------------------------------------------------------------------------------------
	public LibraryPersistentStore(IAbstractEntityProvider provider)
	{
		super(provider);
		// Registers right away so the onEventMainThread handlers receive sync and billing events;
		// EventBus calls them on the main thread.
		EventBus.getDefault().register(this);

	}
	//------------------------------------------------------------------------------------------------------------------------------------
	public DaoSession getReadableSession()
	{
		// Reads share the writable session, and so the same connection and entity cache.
		return getWritableSession();
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public DaoSession getWritableSession()
	{
		if (writableSession == null)
		{
			// Opening a writable database creates the file, or upgrades it through
			// LibraryOpenHelper.onUpgrade when the schema version has risen.
			SQLiteDatabase db = getOpenHelper().getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			writableSession = daoMaster.newSession();
		}
		return writableSession;
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	private DaoMaster.OpenHelper getOpenHelper()
	{
		if (openHelper == null)
		{
			Context context = ApplicationManager.getInstance().getApplicationContext();
			// Path under the app's internal files directory, in a "library" subfolder, so the
			// database is private to the app.
			String databaseName = ApplicationManager.getInstance().getInternalFilesDirPath() + "/library/library.sqlite";
			openHelper = new LibraryOpenHelper(context, databaseName, null);
		}
		return openHelper;
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public void onEventMainThread(SyncEvent syncEvent)
	{
		// Only a successful sync starts a fetch, and only when no fetch loop is running.
		if (syncEvent.success && !fetchingMissingProducPricesRunning)
		{
			fetchMissingProductPrices();
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	public void onEventMainThread(BillingStoreFinishedInitialisatoinEvent billingStoreFinishedInitialisationEvent)
	{
		// Billing initialisation starts a fetch unconditionally apart from the running check,
		// since prices can be asked for only once billing is ready.
		if (!fetchingMissingProducPricesRunning)
		{
			fetchMissingProductPrices();
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	private void fetchMissingProductPrices()
	{
		// Set before any work so an event arriving during this pass doesn't start another.
		fetchingMissingProducPricesRunning = true;
		List<Publication> publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationsForPriceUpdate();
		List<Subscription> subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getSubscriptionsForPriceUpdate();
		// Publication and subscription identifiers go into one list, with publications first, for
		// a single price request.
		List<String> productIdentifiers = new ArrayList<>();
		for (Publication publication: publications)
		{
			productIdentifiers.add(publication.getProductIdentifier());
		}
		for (Subscription subscription: subscriptions)
		{
			productIdentifiers.add(subscription.getProductIdentifier());
		}

		// Nothing needs a price, so the loop ends here and the flag is cleared.
		if (productIdentifiers.isEmpty())
		{
			fetchingMissingProducPricesRunning = false;
		}
		else
		{
			LibraryCpgManager.getInstance().getEntity(BillingStore.class).updateProductPrices(productIdentifiers, new BillingStore.CompletionHandler()
			{
				@Override
				public void onSuccess(int count)
				{
					// A pass that updated no prices ends the loop; this also stops products that
					// never get a price from causing endless retries.
					if (count == 0)
					{
						fetchingMissingProducPricesRunning = false;
					}
					else
					{
						// The event is posted only while this store is still registered.
						if (EventBus.getDefault().isRegistered(LibraryPersistentStore.this))
						{
							EventBus.getDefault().post(new PricesUpdatedEvent());
						}
						// repeat shortly until no prices are missing anymore
						Handler mainHandler = new Handler();
						mainHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								fetchMissingProductPrices();
							}
						}, 150);
					}
				}
				@Override
				public void onFailure()
				{
					// A failure ends the loop; the next sync or billing event can start it again.
					fetchingMissingProducPricesRunning = false;
				}
			});
		}
	}
//------------------------------------------------------------------------------------------------------------------------------------
	public static class LibraryOpenHelper extends DaoMaster.OpenHelper
	{
		public LibraryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory)
		{
			super(context, name, factory);
		}

//------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// One step per version: upgrading from 3 to 5 runs the helpers for 3 and then 4, each
			// taking the schema up by one.
			for (int i = oldVersion; i < newVersion; i++)
			{
				try
				{
					// The helper class name is the fixed prefix plus the starting version, so a
					// helper must exist for every version step.
					Class   migrationHelperClass   = Class.forName("com.brisanor.android.lcmn.models.database.migration.DatabaseMigrationHelper" + i);
					Object migrationHelperObject = migrationHelperClass.newInstance();
					if (migrationHelperObject != null)
					{
						// A class that isn't an AbstractMigrationHelper fails this cast and ends
						// up in the catch below, like a missing class.
						AbstractMigrationHelper migrationhelper = (AbstractMigrationHelper) migrationHelperObject;
						migrationhelper.onUpgrade(db);
					}
				}
				catch (Exception e)
				{
					// The log names the step that failed, for example 3 to 4, before the exception
					// is thrown again.
					logger.error("Could not migrate from schema to schema: "+ i +" to "+ (i + 1), e);
					// Fails the upgrade at the first failing step, so its transaction is rolled back
					// and the database keeps its old version for the next open to migrate again.
					throw new RuntimeException("Could not migrate from schema " + i + " to " + (i + 1), e);
				}
			}
		}
		//------------------------------------------------------------------------------------------------------------------------------------
	}
}
