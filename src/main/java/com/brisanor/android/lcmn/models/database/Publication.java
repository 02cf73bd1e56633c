/*
 * Stores one library publication as a database record. It holds the persisted columns and lazily
 * loads a price, a title and three to-many lists (keywords, previews, tag links) through an
 * attached DaoSession. It also writes itself back through the session's publication DAO. Sync data
 * arrives as JSON in updateWithJSONObject, which, once the base class accepts it, relinks the
 * title, rebuilds tag links keyed by recordId, copies scalar fields and drops cached previews and
 * keywords. Downloaded files live in a per-record folder under the application's publications
 * directory. deleteStorredFiles wipes that folder on a new thread, and a main-thread handler then
 * resets the download state and saves. Relation getters and update, delete and refresh need
 * __setDaoSession to have been given a non-null session first.
 */
package com.brisanor.android.lcmn.models.database;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.PublicationTagsStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two ids matter here: id is the local row key used to query keywords and previews, while recordId
 * is used to query tags, to name the storage folder and to decide equality.
 */
public class Publication extends BasicSyncEntity {
	/**
	 * Not persisted; built on first getDownloader call and kept for the life of this instance.
	 */
	private PublicationDownloader downloader;

	/**
	 * Null means detached: every relation getter that must query throws DaoException while it is
	 * null.
	 */
	private transient DaoSession daoSession;
	private List<Keyword> keywords;
	private List<PublicationPreview> previews;
	private Price price;
	/**
	 * Key the cached price was loaded for; getPrice compares it with fk_price_id, so changing
	 * fk_price_id through its setter makes the next getPrice reload.
	 */
	private Long price__resolvedKey;
	private List<PublicationTag> publicationTags;
	private Title title;
	private Long title__resolvedKey;

	private Long id;
	private long recordId;
	private Date modificationDate;
	private Boolean deletedLogical;
	private String coverImageURL;
	private Integer currentReadingPage;
	private Integer downloadState;
	private Float downloadedVersion;
	private Float fileFormatVersion;
	private Float version;
	private Boolean isFree;
	private Boolean isSandbox;
	private String libraryZIPURL;
	private String name;
	private Integer origin;
	private Integer previewsAvailability;
	private String productIdentifier;
	private Integer purchaseType;
	private Date releaseDate;
	private String sampleURL;
	private Long sizeInBytes;
	private Double coverAspectRatio;
	private Boolean clearedForSale;
	private Date lastReadDate;
	private Date downloadDate;
	/**
	 * Primitive, so a new entity starts at 0; updateWithJSONObject also writes 0 to mark that
	 * there is no price.
	 */
	private long fk_price_id;
	private long fk_title_id;

	public PublicationDownloader getDownloader() {
		if (downloader == null) {
			// Built by PublicationStore on first use, then reused by later calls.
			downloader = LibraryCpgManager.getInstance()
					.getEntity(PublicationStore.class)
					.instantiatePublicationDownloader(this);
		}
		return downloader;
	}

	@Override
	public boolean equals(Object o) {
		boolean res = false;

		if (o != null && o instanceof Publication) {
			Publication p = (Publication) o;

			// Publications compare by recordId plus modification time in milliseconds, e.g. two
			// instances with recordId 7 and times of 1000 ms are equal even if names differ; both
			// dates must be set, because getTime is called on each.
			res = (p.getRecordId() == getRecordId() && p.getModificationDate()
					.getTime() == getModificationDate().getTime());

		} else {
			// Anything that is not a Publication falls back to the base class equality.
			res = super.equals(o);
		}

		return res;
	}

	/** Used for active entity operations. */
	private transient PublicationDao myDao;

	public Publication() {
	}

	public Publication(Long id) {
		this.id = id;
	}

	public Publication(Long id, long recordId, Date modificationDate,
			Boolean deletedLogical, String coverImageURL,
			Integer currentReadingPage, Integer downloadState,
			Float downloadedVersion, Float fileFormatVersion, Float version,
			Boolean isFree, Boolean isSandbox, String libraryZIPURL,
			String name, Integer origin, Integer previewsAvailability,
			String productIdentifier, Integer purchaseType, Date releaseDate,
			String sampleURL, Long sizeInBytes, Double coverAspectRatio,
			Boolean clearedForSale, Date lastReadDate, Date downloadDate,
			long fk_price_id, long fk_title_id) {
		this.id = id;
		this.recordId = recordId;
		this.modificationDate = modificationDate;
		this.deletedLogical = deletedLogical;
		this.coverImageURL = coverImageURL;
		this.currentReadingPage = currentReadingPage;
		this.downloadState = downloadState;
		this.downloadedVersion = downloadedVersion;
		this.fileFormatVersion = fileFormatVersion;
		this.version = version;
		this.isFree = isFree;
		this.isSandbox = isSandbox;
		this.libraryZIPURL = libraryZIPURL;
		this.name = name;
		this.origin = origin;
		this.previewsAvailability = previewsAvailability;
		this.productIdentifier = productIdentifier;
		this.purchaseType = purchaseType;
		this.releaseDate = releaseDate;
		this.sampleURL = sampleURL;
		this.sizeInBytes = sizeInBytes;
		this.coverAspectRatio = coverAspectRatio;
		this.clearedForSale = clearedForSale;
		this.lastReadDate = lastReadDate;
		this.downloadDate = downloadDate;
		this.fk_price_id = fk_price_id;
		this.fk_title_id = fk_title_id;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null also clears myDao, detaching the entity for both relation loads and writes.
		myDao = daoSession != null ? daoSession.getPublicationDao() : null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public long getRecordId() {
		return recordId;
	}

	@Override
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	@Override
	public Date getModificationDate() {
		return modificationDate;
	}

	@Override
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	@Override
	public Boolean getDeletedLogical() {
		return deletedLogical;
	}

	@Override
	public void setDeletedLogical(Boolean deletedLogical) {
		this.deletedLogical = deletedLogical;
	}

	public String getCoverImageURL() {
		return coverImageURL;
	}

	public void setCoverImageURL(String coverImageURL) {
		this.coverImageURL = coverImageURL;
	}

	public Integer getCurrentReadingPage() {
		return currentReadingPage;
	}

	public void setCurrentReadingPage(Integer currentReadingPage) {
		this.currentReadingPage = currentReadingPage;
	}

	public Integer getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(Integer downloadState) {
		this.downloadState = downloadState;
	}

	public Float getDownloadedVersion() {
		return downloadedVersion;
	}

	public void setDownloadedVersion(Float downloadedVersion) {
		this.downloadedVersion = downloadedVersion;
	}

	public Float getFileFormatVersion() {
		return fileFormatVersion;
	}

	public void setFileFormatVersion(Float fileFormatVersion) {
		this.fileFormatVersion = fileFormatVersion;
	}

	public Float getVersion() {
		return version;
	}

	public void setVersion(Float version) {
		this.version = version;
	}

	public Boolean getIsFree() {
		return isFree;
	}

	public void setIsFree(Boolean isFree) {
		this.isFree = isFree;
	}

	public Boolean getIsSandbox() {
		return isSandbox;
	}

	public void setIsSandbox(Boolean isSandbox) {
		this.isSandbox = isSandbox;
	}

	public String getLibraryZIPURL() {
		return libraryZIPURL;
	}

	public void setLibraryZIPURL(String libraryZIPURL) {
		this.libraryZIPURL = libraryZIPURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOrigin() {
		return origin;
	}

	public void setOrigin(Integer origin) {
		this.origin = origin;
	}

	public Integer getPreviewsAvailability() {
		return previewsAvailability;
	}

	public void setPreviewsAvailability(Integer previewsAvailability) {
		this.previewsAvailability = previewsAvailability;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public Integer getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseType(Integer purchaseType) {
		this.purchaseType = purchaseType;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getSampleURL() {
		return sampleURL;
	}

	public void setSampleURL(String sampleURL) {
		this.sampleURL = sampleURL;
	}

	public Long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(Long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public Double getCoverAspectRatio() {
		return coverAspectRatio;
	}

	public void setCoverAspectRatio(Double coverAspectRatio) {
		this.coverAspectRatio = coverAspectRatio;
	}

	public Boolean getClearedForSale() {
		return clearedForSale;
	}

	public void setClearedForSale(Boolean clearedForSale) {
		this.clearedForSale = clearedForSale;
	}

	public Date getLastReadDate() {
		return lastReadDate;
	}

	public void setLastReadDate(Date lastReadDate) {
		this.lastReadDate = lastReadDate;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public long getFk_price_id() {
		return fk_price_id;
	}

	public void setFk_price_id(long fk_price_id) {
		this.fk_price_id = fk_price_id;
	}

	public long getFk_title_id() {
		return fk_title_id;
	}

	public void setFk_title_id(long fk_title_id) {
		this.fk_title_id = fk_title_id;
	}

	/** To-one relationship, resolved on first access. */
	public Price getPrice() {
		long __key = this.fk_price_id;
		// Reloads when nothing was resolved yet or the key changed, e.g. with fk_price_id 5 and
		// resolved key 5 the cached object is returned, but after setFk_price_id(9) the next call
		// loads row 9.
		if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			PriceDao targetDao = daoSession.getPriceDao();
			// A missing row yields null, which is cached under this key, so repeated calls for the
			// same key do not query again.
			Price priceNew = targetDao.load(__key);
			// The query runs outside the lock; only the paired assignment is locked so price and
			// its resolved key change together.
			synchronized (this) {
				price = priceNew;
			  	price__resolvedKey = __key;
			}
		}
		return price;
	}

	public void setPrice(Price price) {
		if (price == null) {
			throw new DaoException(
					"To-one property 'fk_price_id' has not-null constraint; cannot set to-one to null");
		}

		synchronized (this) {
			this.price = price;
			// Both keys come from the new price's id, so a following getPrice returns this same
			// object without a query.
			fk_price_id = price.getId();
			price__resolvedKey = fk_price_id;
		}
	}

	/** To-one relationship, resolved on first access. */
	public Title getTitle() {
		long __key = this.fk_title_id;
		// Same cache rule as getPrice: a changed fk_title_id forces a reload through the title
		// DAO.
		if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			TitleDao targetDao = daoSession.getTitleDao();
			Title titleNew = targetDao.load(__key);
			synchronized (this) {
				title = titleNew;
			  	title__resolvedKey = __key;
			}
		}
		return title;
	}

	public void setTitle(Title title) {
		if (title == null) {
			throw new DaoException(
					"To-one property 'fk_title_id' has not-null constraint; cannot set to-one to null");
		}

		synchronized (this) {
			this.title = title;
			// Foreign and resolved keys both take the title's id, so getTitle will not query until
			// fk_title_id changes.
			fk_title_id = title.getId();
			title__resolvedKey = fk_title_id;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<Keyword> getKeywords() {
		if (keywords == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			KeywordDao targetDao = daoSession.getKeywordDao();
			// Keywords are looked up by the local row id, not by recordId.
			List<Keyword> keywordsNew = targetDao._queryPublication_Keywords(id);
			synchronized (this) {
				// Checked again under the lock so that if another thread filled the list first,
				// its list is kept and all callers share one instance.
				if (keywords == null) {
					keywords = keywordsNew;
				}
			}
		}
		return keywords;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetKeywords() {
		// Only drops the cache; the next getKeywords runs the query again.
		keywords = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<PublicationPreview> getPreviews() {
		if (previews == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			PublicationPreviewDao targetDao = daoSession
					.getPublicationPreviewDao();
			List<PublicationPreview> previewsNew = targetDao
					._queryPublication_Previews(id);
			synchronized (this) {
				if (previews == null) {
					previews = previewsNew;
				}
			}
		}
		return previews;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetPreviews() {
		previews = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<PublicationTag> getPublicationTags() {
		if (publicationTags == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			PublicationTagDao targetDao = daoSession.getPublicationTagDao();
			List<PublicationTag> publicationTagsNew = targetDao
					._queryPublication_PublicationTags(recordId);
			synchronized (this) {
				if (publicationTags == null) {
					publicationTags = publicationTagsNew;
				}
			}
		}
		return publicationTags;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetPublicationTags() {
		publicationTags = null;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	public void delete() {
		// Requires __setDaoSession to have been called with a session; otherwise the DAO reference
		// is null and this throws.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	/**
	 * Checks if the publication has a purchase associated
	 * 
	 * @return true if a purchase is associated to it
	 */
	public boolean isPurchased() {
		// A null purchase type maps to NONE in getPurchaseTypeEnum, so an unset value reads as not
		// purchased.
		return getPurchaseTypeEnum() != PurchaseType.NONE;
	}

	/**
	 * Get a enum object of getPreviewsAvailability() method
	 * 
	 * @see PublicationPreviewsAvailability
	 */
	public PublicationPreviewsAvailability getPreviewsAvailabilityEnum() {
		return PublicationPreviewsAvailability
				.fromInt(getPreviewsAvailability());
	}

	/**
	 * Set a property using a enum
	 * 
	 * @param type
	 *            the availability
	 * @see PublicationPreviewsAvailability
	 */
	public void setPreviewsAvailabilityEnum(
			PublicationPreviewsAvailability type) {
		// Stores the enum's integer form through the plain setter.
		setPreviewsAvailability(type.toInt());
	}

	/**
	 * Get a enum object of getOrigin() method
	 * 
	 * @see PublicationOrigin
	 */
	public PublicationOrigin getOriginEnum() {
		return PublicationOrigin.fromInt(getOrigin());
	}

	/**
	 * Set a property using a enum
	 * 
	 * @param type
	 *            the origin
	 * @see PublicationOrigin
	 */
	public void setOriginEnum(PublicationOrigin type) {
		// Writes the field directly, the same result as setOrigin(type.toInt()).
		origin = type.toInt();
	}

	/**
	 * Get a enum object of getDownloadState() method
	 * 
	 * @see PublicationDownloadState
	 */
	public PublicationDownloadState getDownloadStateEnum() {
		// A null stored state reads as NONE rather than being passed to fromInt.
		return getDownloadState() == null ? PublicationDownloadState.NONE
				: PublicationDownloadState.fromInt(getDownloadState());
	}

	/**
	 * Set a property using a enum
	 * 
	 * @param state
	 *            the state
	 * @see PublicationDownloadState
	 */
	public void setDownloadStateEnum(PublicationDownloadState state) {
		// Only the integer form is stored; nothing is saved until update is called.
		downloadState = state.toInt();
	}

	/**
	 * Get a enum object of getPurchaseType() method
	 * 
	 * @see PurchaseType
	 */
	public PurchaseType getPurchaseTypeEnum() {
		// Like the download state, a null stored value reads as NONE.
		return getPurchaseType() == null ? PurchaseType.NONE : PurchaseType
				.fromInt(getPurchaseType());
	}

	/**
	 * Set a property using a enum
	 * 
	 * @param type
	 *            the purchase type
	 * @see PurchaseType
	 */
	public void setPurchaseTypeEnum(PurchaseType type) {
		purchaseType = type.toInt();
	}

	public static String getSyncCollectionIdentifier() {
		return "publications";
	}

	@Override
	public Boolean updateWithJSONObject(JSONObject json, DaoSession session)
			throws JSONException {
		// Stays false when the base class declines the JSON, and in that case no field or relation
		// here is touched.
		Boolean res = false;

		// The title is linked first; a missing titleId key throws JSONException, and a null record
		// from TitleStore makes setTitle throw DaoException.
		if (super.updateWithJSONObject(json, session)) {

			// Pub-title relation
			setTitle(LibraryCpgManager.getInstance()
					.getEntity(TitleStore.class)
					.getRecordWithId(json.getLong("titleId")));

			// Tags
			if (json.has("tags")) {
				// All tag links for this record are removed and rebuilt from the array, so tags
				// absent from the new JSON disappear; when the tags key is missing, existing links
				// are left alone.
				PublicationTagsStore pubTagsStore = LibraryCpgManager
						.getInstance().getEntity(PublicationTagsStore.class);

				pubTagsStore.removeAllForPubRecordId(getRecordId());

				JSONArray jsonTags = json.getJSONArray("tags");

				// An empty array leaves the record with no tag links and skips the insert.
				if (jsonTags.length() > 0) {
					List<PublicationTag> pubTags = new ArrayList<PublicationTag>();

					for (int i = 0; i < jsonTags.length(); i++) {
						Long tagId = jsonTags.getLong(i);

						// Skips a tag id that already has a stored link for this record.
						if (pubTagsStore.getRecordWithTagIdAndPubRecordId(
								tagId, getRecordId()) == null) {
							PublicationTag pubTag = new PublicationTag();
							pubTag.setFk_tag_id(tagId);
							// The link is keyed by recordId, as getPublicationTags queries it.
							pubTag.setFk_publication_id(getRecordId());

							pubTags.add(pubTag);
						}
					}

					// All new links go in with one transaction call rather than one write each.
					PublicationTag.getDao().insertOrReplaceInTx(pubTags);
				}
				// Clears the cached list so the next getPublicationTags reads the rebuilt links.
				resetPublicationTags();
			}

			name = json.getString("name");
			productIdentifier = json.getString("appStoreProductIdentifier");
			// The JSON value is in seconds and Date takes milliseconds, e.g. 1000 becomes
			// 1,000,000 ms.
			releaseDate = new Date(json.getLong("releaseDate") * 1000L);
			isSandbox = json.getBoolean("sandbox");
			// JSON numbers arrive as double and are narrowed to float, e.g. 1.5 stays exactly 1.5.
			fileFormatVersion = (float) json.getDouble("formatVersion");
			version = (float) json.getDouble("version");
			coverAspectRatio = json.getDouble("coverAspectRatio");
			clearedForSale = json.getBoolean("clearedForSale");
			setIsFree(json.getBoolean("isFree"));
			if (getIsFree() == null) {
				setIsFree(false);
			}

			// Tests the cached price field, not fk_price_id, so a price row is deleted only if it
			// was already loaded into this instance.
			if (isFree == true && price != null) {
				session.getPriceDao().delete(getPrice());
				// setPrice rejects null, so the link is cleared directly: key 0 means no price.
				price = null;
				fk_price_id = 0;
			}

			// A price that survives is flagged dirty and saved through the session passed in.
			if (price != null) {
				price.setIsDirty(true);
				session.getPriceDao().update(price);
			}

			// Every accepted update marks the record as coming from the content server.
			setOriginEnum(PublicationOrigin.CONTENT_SERVER);

			coverImageURL = json.getString("coverURL");
			libraryZIPURL = json.getString("libraryZIPURL");
			sampleURL = json.getString("sampleURL");

			// Preview availability is set back to UNKNOWN whenever the server data changes.
			setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.UNKNOWN);

			// Only lists already cached on this instance are deleted, since getPreviews returns
			// the cached list; the reset then forces a fresh query.
			if (previews != null) {
				session.getPublicationPreviewDao().deleteInTx(getPreviews());
				resetPreviews();
			}

			// Same rule as previews: cached keyword rows are deleted, then the cache is cleared.
			if (keywords != null) {
				session.getKeywordDao().deleteInTx(getKeywords());
				resetKeywords();
			}

			res = true;
		}

		return res;
	}

	/**
	 * Listener to get notifications about the state of the deletion process
	 * 
	 */
	public interface DeleteStoredFilesListener {
		public void onStart();

		public void onEnd();
	}

	/**
	 * Shared with the handler, which reads it when deletion ends; a later call replaces the
	 * listener an earlier call set.
	 */
	private DeleteStoredFilesListener mDeleteStorredFilesListener;

	/**
	 * Starts deletion of the stored files on background
	 * 
	 * @param listener
	 *            notified when the deletion starts and ends, may be null
	 */
	public void deleteStorredFiles(DeleteStoredFilesListener listener) {
		mDeleteStorredFilesListener = listener;

		// The state change, the save and onStart happen only when a listener is given; with null
		// the folder is still removed and the handler still resets the state and saves.
		if (mDeleteStorredFilesListener != null) {
			setDownloadStateEnum(PublicationDownloadState.DELETING);
			setLastReadDate(null);
			setDownloadDate(null);
			setDownloadedVersion(0f);
			// Runs before the thread starts, so a detached entity throws here and no files are
			// deleted.
			update();

			// onStart runs on the caller's thread before the worker is started.
			mDeleteStorredFilesListener.onStart();
		}
		(new Thread(deleteStoredFilesRunnable)).start();
	}

	/**
	 * Bound to the main thread's Looper, so an entity may be constructed on any thread (the
	 * migration loads records on its worker). onEnd and the final update run on the main thread.
	 */
	protected Handler deleteStoredFilesHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread once the worker finishes; the state goes from DELETING back
			// to NONE, and update needs an attached session.
			setDownloadStateEnum(PublicationDownloadState.NONE);
			setDownloadedVersion(0f);
			update();

			if (mDeleteStorredFilesListener != null) {
				mDeleteStorredFilesListener.onEnd();
			}
		}
	};

	protected final Runnable deleteStoredFilesRunnable = new Runnable() {
		@Override
		public void run() {
			// Removes the whole record folder, including its preview subfolder; getStorageRootPath
			// creates the folder first if it is missing, so the path exists when deletion begins.
			DeleteRecursive(new File(getStorageRootPath()));

			// The message content is unused; any message tells the handler that deletion is over.
			deleteStoredFilesHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Children are removed before their parent because File.delete only removes empty directories;
	 * delete results are not checked.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	public File getStorageRootFolder() {
		// The path is the publications directory plus the recordId, e.g. record 42 maps to its
		// publications directory followed by /42/.
		String storageDirString = (ApplicationManager.getInstance())
				.getPublicationsDirPath()
				+ "/"
				+ Long.valueOf(getRecordId()).toString() + "/";

		File storageDir = new File(storageDirString);

		// Created on demand, so every caller gets an existing folder unless mkdirs fails, whose
		// result is not checked.
		if (!storageDir.exists())
			storageDir.mkdirs();

		return storageDir;
	}

	public String getStorageRootPath() {
		// A trailing slash is added so callers can append file names directly.
		return getStorageRootFolder().getAbsolutePath() + "/";
	}

	/**
	 * Returns the built string itself, with its trailing slash, rather than an absolute path from
	 * File.
	 */
	public String getPreviewRootPath() {
		String storageDirString = (ApplicationManager.getInstance())
				.getPublicationsDirPath()
				+ "/"
				+ Long.valueOf(getRecordId()).toString() + "/preview/";

		File storageDir = new File(storageDirString);

		// The preview folder is created here, so merely asking for the path creates it.
		if (!storageDir.exists())
			storageDir.mkdirs();

		return storageDirString;
	}

	public static PublicationDao getDao() {
		// Uses the store's readable session, so this DAO is not tied to any session an instance
		// may be attached to.
		LibraryPersistentStore store = LibraryCpgManager.getInstance()
				.getEntity(LibraryPersistentStore.class);

		return store.getReadableSession().getPublicationDao();
	}

}
