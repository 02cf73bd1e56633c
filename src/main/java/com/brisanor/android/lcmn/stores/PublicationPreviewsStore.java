/*
 * Downloads a publication's preview archive, unpacks it, parses the unpacked info.xml into
 * PublicationPreview records and stores them in the database. obtainPreviews starts a file
 * download into the cache directory. On success, unarchivePreview unpacks the archive into the
 * publication's preview root, deletes it and starts a ParsePreviewTask. That task composes each
 * listed image onto a white canvas with shadows, encodes it as PNG and replaces the publication's
 * stored previews on the background thread. The caller's PreviewDownloaderListener gets the list,
 * or an error that is null when parsing failed. The shared singleton keeps its latest download and
 * parse task in fields, which release() cancels and a new obtainPreviews call overwrites.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.models.database.PublicationPreviewDao;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.utils.Unarchiver;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PublicationPreviewsStore
{
	private static final String TAG = "PublicationPreviewsStore";
	private static final Logger logger = LoggerFactory. getLogger( PublicationPreviewsStore.class );

	/**
	 * Created on the first getInstance call; the static field is never reset.
	 */
	private static PublicationPreviewsStore instance = null;

	/**
	 * Context from the latest obtainPreviews call; handed to each ParsePreviewTask to load the
	 * shadow drawables, dimensions and colors.
	 */
	private Context mContext;
	/**
	 * Parse task in flight; cleared by its listener callbacks or by release().
	 */
	private ParsePreviewTask mParseTask;
	/**
	 * Download in flight; nulled in both completion callbacks so a later release() does not cancel
	 * a finished request.
	 */
	private FileDownloadNetworkRequest mPreviewDownloadNetworkRequest;

/*********************************************************************************************************************/
/*****************************************     Construct & initialization     ****************************************/
/*********************************************************************************************************************/

	public static PublicationPreviewsStore getInstance()
	{
		if ( instance == null )
		{
			instance = new PublicationPreviewsStore();
		}
		return instance;
	}

/*********************************************************************************************************************/
/***************************************     Public Methods     ******************************************************/
/*********************************************************************************************************************/

	public void obtainPreviews( final Publication publication, final PreviewDownloaderListener listener, Context context )
	{
		mContext = context;

		// The archive file is named by record id, so record id 42 downloads to
		// "<cacheDir>/42.download".
		final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() + "/" +  Long.valueOf( publication.getRecordId() ).toString() + ".download";

		mPreviewDownloadNetworkRequest = new FileDownloadNetworkRequest( publication.getLibraryZIPURL(), downloadDestination );
		mPreviewDownloadNetworkRequest.runWithCompletionHandler( new INetworkRequest.CompletionHandler()
		{
			@Override
			public void onSuccess( Object response )
			{
				logger.debug( "Download preview network request completed and start unarchive" );

				// Unarchiving starts from the download's success callback and continues
				// asynchronously; the request field is cleared right after it is started.
				unarchivePreview( downloadDestination, publication, listener );

				mPreviewDownloadNetworkRequest = null;
			}

			@Override
			public void onError( Exception error )
			{
				logger.error( "Download preview network request error", error );

				// With a null listener, errors are only logged.
				if ( listener != null )
				{
					listener.onError( error );
				}

				mPreviewDownloadNetworkRequest = null;
			}
		} );
	}

	/**
	 * Returns the publication's stored previews sorted by Order, which is the position
	 * readPreviews assigned. An empty result is returned as null, so callers test for null rather
	 * than for emptiness.
	 */
	public List<PublicationPreview> getPreviewsViaPublication( Publication publication )
	{
		DaoSession session = LibraryCpgManager.getInstance().getEntity( LibraryPersistentStore.class ).getReadableSession();

		PublicationPreviewDao dao = session.getPublicationPreviewDao();

		QueryBuilder<PublicationPreview> qb = dao.queryBuilder();

		qb.where( PublicationPreviewDao.Properties.Fk_publication_id.eq( publication.getId() ) );
		qb.orderAsc( PublicationPreviewDao.Properties.Order );

		List<PublicationPreview> previewList = qb.list();

		previewList = ( previewList != null & previewList.size() > 0 ) ? previewList : null;

		return previewList;
	}

	/**
	 * Returns true only when at least one stored preview existed and was deleted. resetPreviews
	 * runs afterwards so the publication's cached preview relation does not keep the deleted rows.
	 */
	public boolean deletePreviewsByPublication( Publication publication )
	{
		boolean result = false;

		List<PublicationPreview> previewsList = getPreviewsViaPublication( publication );

		if ( previewsList != null && !previewsList.isEmpty() )
		{
			PublicationPreviewDao dao = LibraryCpgManager.getInstance().getEntity( LibraryPersistentStore.class ). getWritableSession().getPublicationPreviewDao();

			// All rows are deleted in one transaction.
			dao.deleteInTx( previewsList );

			publication.resetPreviews();

			result = true;
		}

		return result;
	}

	/**
	 * cancel(false) does not interrupt the worker thread; the task stops at its next isCancelled
	 * check, and onPostExecute is then not called, so no listener callback fires.
	 */
	public void release()
	{
		if ( mParseTask != null )
		{
			mParseTask.cancel( false );
			mParseTask = null;
		}

		if ( mPreviewDownloadNetworkRequest != null )
		{
			mPreviewDownloadNetworkRequest.cancel();
			mPreviewDownloadNetworkRequest = null;
		}
	}

/*********************************************************************************************************************/
/***************************************     Protected Methods     ***************************************************/
/*********************************************************************************************************************/

	protected void unarchivePreview( final String downloadPath, final Publication publication, final PreviewDownloaderListener listener )
	{
		// This directory is also the parse task's base path: info.xml and every image src are
		// resolved inside it.
		final String unarchiveDestination = publication.getPreviewRootPath();

		Unarchiver unarchiver = new Unarchiver( downloadPath, unarchiveDestination );
		unarchiver.unarchiveWithCompletionHandler( new Unarchiver.CompletionHandler()
		{
			@Override
			public void onSuccess( Object response )
			{
				File file = new File( downloadPath );
				// The archive is deleted once unpacking ends, on success and on failure alike.
				file.delete();

				logger.debug( "Unarchive preview completed and start parse" );

				// Bridges parse results to the caller's listener. Because
				// ParsePreviewListener.onError carries no exception, a parse failure reaches the
				// caller as onError(null).
				mParseTask = new ParsePreviewTask( publication, mContext, new ParsePreviewListener()
				{
					@Override
					public void onCompleted( List<PublicationPreview> previewsList )
					{
						logger.debug( "Parse preview completed" );

						if ( listener != null )
						{
							listener.onComplete( previewsList );
						}

						mParseTask = null;
					}

					@Override
					public void onError()
					{
						logger.debug( "Parse preview error" );

						if ( listener != null )
						{
							listener.onError( null );
						}

						mParseTask = null;
					}
				} );
				// The background step runs off the main thread, and the listener is called from
				// onPostExecute on the main thread.
				mParseTask.execute( unarchiveDestination );
			}

			@Override
			public void onError( Throwable error )
			{
				File file = new File( downloadPath );
				file.delete();

				if ( listener != null )
				{
					listener.onError( error );
				}

				logger.error( "Unarchive preview error", error );
			}
		} );
	}

	/**
	 * Runs on the parse task's background thread. Old previews are deleted first so a repeated
	 * download does not duplicate rows, then the new ones are inserted in one transaction. A null
	 * or empty list marks the publication NOT_AVAILABLE and leaves any stored previews as they
	 * were.
	 */
	protected void insertNewPreviews( List<PublicationPreview> previewsList, Publication publication )
	{
		if ( previewsList != null && !previewsList.isEmpty() )
		{
			deletePreviewsByPublication( publication );

			PublicationPreviewDao dao = LibraryCpgManager.getInstance().getEntity( LibraryPersistentStore.class ). getWritableSession().getPublicationPreviewDao();

			dao.insertInTx( previewsList );

			publication.setPreviewsAvailabilityEnum( PublicationPreviewsAvailability.AVAILABLE );
			publication.update();
		}
		else
		{
			publication.setPreviewsAvailabilityEnum( PublicationPreviewsAvailability.NOT_AVAILABLE );
			publication.update();
		}
	}

/*********************************************************************************************************************/
/***************************************     Public Interfaces     ***************************************************/
/*********************************************************************************************************************/

	public static interface PreviewDownloaderListener
	{
		/**
		 * Receives the parsed preview list.
		 */
		public void onComplete( Object response );
		/**
		 * The error is null when parsing produced no list.
		 */
		public void onError( Throwable error );
	}

	public static interface ParsePreviewListener
	{
		public void onCompleted( List<PublicationPreview> previewsList );
		public void onError();
	}

/*********************************************************************************************************************/
/***************************************     Inner classes     ******************************************************/
/*********************************************************************************************************************/

	public class ParsePreviewTask extends AsyncTask<String, Void, List<PublicationPreview>>
	{
		/**
		 * Element names, compared case-insensitively when scanning, but require() checks them
		 * exactly.
		 */
		private static final String PUBLICATION = "publication";
		private static final String PREVIEWS = "previews";
		private static final String PREVIEW = "preview";
		private static final String TITLE = "title";
		private static final String DESCRIPTION = "description";

		/**
		 * The task keeps its own Context reference, separate from the store's field of the same
		 * name.
		 */
		private Context mContext;
		private Publication mPublication;

		private XmlPullParser mParser;
		/**
		 * Unpack directory. An image src is appended with no separator added, so base "/a/7" and
		 * src "/p1.png" give "/a/7/p1.png".
		 */
		private String mBasePath;
		private ParsePreviewListener mListener;

		public ParsePreviewTask( Publication publication, Context context, ParsePreviewListener listener )
		{
			mPublication = publication;
			mContext = context;
			mListener = listener;
		}

		@Override
		protected List<PublicationPreview> doInBackground( String... params )
		{
			// A null result means failure or cancellation, and onPostExecute reports it as an
			// error.
			List<PublicationPreview> previewsList = null;

			if ( !isCancelled() )
			{
				mBasePath = params[0];

				InputStream is = null;

				File xml = new File( mBasePath + "/info.xml" );

				try
				{
					is = new FileInputStream( xml );

				}
				catch ( FileNotFoundException e )
				{
					// The stream is still null here, so nothing is closed; a missing info.xml ends
					// the task with null and so onError.
					closeInputStream( is );

					return null;
				}

				mParser = instantiateParser();
				// parse closes the stream in its finally block.
				previewsList = parse( is );

				// When cancelled after parsing, the previews are cleared and nothing is stored, so
				// the publication's availability flag stays unchanged.
				if ( isCancelled() )
				{
					closeInputStream( is );
					releasePreviews( previewsList );

					previewsList = null;
				}
				else
				{
					// This store runs on the background thread, before onPostExecute. Old
					// previews are deleted, the new ones are inserted, and the availability
					// flag is updated; no previews mark the publication NOT_AVAILABLE.
					insertNewPreviews( previewsList, mPublication );
				}
			}

			return previewsList;
		}

		@Override
		protected void onPostExecute( List<PublicationPreview> previewsList )
		{
			// A non-null but empty list, where every preview entry was skipped, still goes to
			// onCompleted even though the publication was marked NOT_AVAILABLE.
			if ( previewsList != null )
			{
				if ( mListener != null )
				{
					mListener.onCompleted( previewsList );
				}
			}
			else
			{
				if ( mListener != null )
				{
					mListener.onError();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		/**
		 * nextTag moves past the prolog to the root start tag, which read then requires to be
		 * publication. Parser and I/O exceptions are logged and give null.
		 */
		protected List<PublicationPreview> parse( InputStream in )
		{
			List<PublicationPreview> previewsList = null;

			if ( in != null && !isCancelled() )
			{
				try
				{
					mParser.setInput( in, null );
					mParser.nextTag();

					previewsList = read();
				}
				catch ( XmlPullParserException e )
				{
					logger.error( "Parse error", e );
				}
				catch ( IOException e )
				{
					logger.error( "Parse error", e );
				}
				finally
				{
					closeInputStream( in );
				}
			}

			return previewsList;
		}

		/**
		 * Scans every event to the end of the document and hands each previews start tag to
		 * readPreviews. A later previews element therefore replaces the list from an earlier one.
		 * A root other than publication makes require throw, which is logged, giving null.
		 */
		private List<PublicationPreview> read()
		{
			List<PublicationPreview> previewsList = null;

			if ( !isCancelled() )
			{
				try
				{
					mParser.require( XmlPullParser.START_TAG, null, PUBLICATION );

					String name = mParser.getName();

					while ( mParser.next() != XmlPullParser.END_DOCUMENT )
					{
						// getName is null for text events, but name is only used inside the
						// START_TAG branch.
						name = mParser.getName();

						if ( isCancelled() )
						{
							return null;
						}

						if ( mParser.getEventType() == XmlPullParser.START_TAG )
						{
							if ( name.equalsIgnoreCase( PREVIEWS ) )
							{
								previewsList = readPreviews();
							}
						}
					}
				}
				catch ( XmlPullParserException e )
				{
					logger.error( "Read Preview error", e );
				}
				catch ( IOException e )
				{
					logger.error( "Read Preview error", e );
				}
			}

			return previewsList;
		}

		/**
		 * Reads the children of previews until an end tag ends the loop. readPreview and
		 * skipPreview consume each preview element through its own end tag. If some other child
		 * element appears, its end tag stops the loop, the require check throws, and the entries
		 * read so far are returned.
		 */
		private List<PublicationPreview> readPreviews()
		{
			ArrayList<PublicationPreview> previewsList = null;

			if ( !isCancelled() )
			{
				try
				{
					mParser.require( XmlPullParser.START_TAG, null, PREVIEWS );

					// Only kept previews advance order, so entries kept, skipped, kept get orders
					// 0 and 1.
					int order = 0; //read in list order
					while ( mParser.next() != XmlPullParser.END_TAG )
					{
						if ( isCancelled() )
						{
							return null;
						}

						if ( mParser.getEventType() != XmlPullParser.START_TAG )
						{
							continue;
						}

						String name = mParser.getName();

						PublicationPreview preview;

						if ( name.equalsIgnoreCase( PREVIEW ) )
						{
							// The list is created at the first preview tag. A previews element
							// whose entries were all skipped gives an empty list, while one with
							// no preview tags gives null.
							if ( previewsList == null )
							{
								previewsList = new ArrayList<PublicationPreview>();
							}

							preview = readPreview();

							if ( preview != null )
							{
								preview.setOrder( order );
								previewsList.add( preview );

								order++;
							}
						}
					}

					mParser.require( XmlPullParser.END_TAG, null, PREVIEWS );
				}
				catch ( XmlPullParserException e )
				{
					logger.error( "Read Previews error", e );
				}
				catch ( IOException e )
				{
					logger.error( "Read Previews error", e );
				}
			}

			return previewsList;
		}

		/**
		 * Starts on a preview start tag, builds the image first, then fills title and description
		 * from child elements until the preview end tag. Returns null when the entry is skipped or
		 * the task is cancelled. After a parser exception, any preview already built is returned
		 * without its remaining text.
		 */
		private PublicationPreview readPreview()
		{
			PublicationPreview preview = null;

			if ( !isCancelled() )
			{
				try
				{
					mParser.require( XmlPullParser.START_TAG, null, PREVIEW );

					String imageSrc = mBasePath + mParser.getAttributeValue( null, "src" );

					// An entry whose src resolves outside the unpacked folder, for example through
					// "../", gives no preview and is left out of the list; the parser is moved past
					// its end tag so that the next entries are read.
					if ( !isInsideBasePath( imageSrc ) )
					{
						return skipPreview();
					}

					// decodeFile gives null for a missing or undecodable file, and such an entry
					// is skipped like an outside path.
					Bitmap bitmap = BitmapFactory.decodeFile( imageSrc );

					if ( bitmap == null )
					{
						return skipPreview();
					}

					if ( isCancelled() )
					{
						return null;
					}

					bitmap = createCombineBitmap( bitmap );

					// createCombineBitmap returns null only on cancellation; the parser is left
					// inside the entry because the whole parse is being abandoned.
					if ( bitmap == null )
					{
						return null;
					}

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					if ( bitmap != null )
					{
						bitmap.compress( Bitmap.CompressFormat.PNG, 100, byteStream );
					}

					preview = new PublicationPreview();
					preview.setPublication( mPublication );
					preview.setImage( byteStream.toByteArray() );

					String name = "";
					// nextText consumes each title or description end tag, so the first end tag
					// this loop sees is the preview's own.
					while ( mParser.next() != XmlPullParser.END_TAG )
					{
						if ( isCancelled() )
						{
							if ( preview != null )
							{
								preview.clear();
							}

							return null;
						}

						if ( mParser.getEventType() != XmlPullParser.START_TAG )
						{
							continue;
						}
						name = mParser.getName();
						if ( name.equalsIgnoreCase( TITLE ) )
						{
							String title = mParser.nextText();
							preview.setTitle( title );
						}
						else if ( name.equalsIgnoreCase( DESCRIPTION ) )
						{
							String description = mParser.nextText();
							preview.setDescription( description );
						}
					}

					mParser.require( XmlPullParser.END_TAG, null, PREVIEW );
				}
				catch ( XmlPullParserException e )
				{
					logger.error( "Read Preview error", e );
				}
				catch ( IOException e )
				{
					logger.error( "Read Preview error", e );
				}
			}

			return preview;
		}

		/**
		 * Moves the parser from a preview's start tag to its end tag and gives no preview.
		 */
		private PublicationPreview skipPreview() throws XmlPullParserException, IOException
		{
			// An end tag reports the same depth as its start tag, so the loop stops only at the
			// matching preview end tag. For example, with preview at depth 3, the title end tag at
			// depth 4 keeps the loop going, and the preview end tag at depth 3 stops it.
			int depth = mParser.getDepth();

			while ( mParser.next() != XmlPullParser.END_TAG || mParser.getDepth() != depth )
			{
			}

			return null;
		}

		/**
		 * Builds a white canvas as wide as the source plus the right shadow and as tall as the
		 * source plus the bottom shadow scaled to the source's width. Example: a 300x400 source
		 * with a 100x10 bottom shadow gives k = 3.0 and a 300x30 shadow; a 12-px right shadow
		 * makes the canvas 312x430. Returns null only when cancelled between resource loads.
		 */
		protected Bitmap createCombineBitmap( Bitmap sourceBitmap )
		{
			Bitmap bottomShadow, rightShadow;

			if ( isCancelled() )
			{
				return null;
			}

			bottomShadow = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.preview_dialog_image_bottom_shadow );

			if ( isCancelled() )
			{
				return null;
			}

			rightShadow = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.preview_dialog_image_right_shadow );

			if ( isCancelled() )
			{
				return null;
			}

			// Vertical offset of the right shadow from the top edge; it also shifts the bottom
			// shadow left by half its value.
			int shadowPadding = mContext.getResources().getDimensionPixelSize( R.dimen.preview_image_shadow_padding_size );

			float kBMPConstraint = sourceBitmap.getWidth() / (float) bottomShadow.getWidth();
			int bottomShadowWidth = (int) (bottomShadow.getWidth() * kBMPConstraint);
			int bottomShadowHeight = (int) (bottomShadow.getHeight() * kBMPConstraint);

			bottomShadow = Bitmap.createScaledBitmap( bottomShadow, bottomShadowWidth, bottomShadowHeight, true );

			int rightShadowWidth = rightShadow.getWidth();
			int rightShadowHeight = rightShadow.getHeight();

			rightShadow = Bitmap.createScaledBitmap( rightShadow, rightShadowWidth, rightShadowHeight, true );

			int comboImageWidth = sourceBitmap.getWidth() + rightShadowWidth;
			int comboImageHeight = sourceBitmap.getHeight() + bottomShadowHeight;

			Bitmap comboImage = Bitmap.createBitmap( comboImageWidth, comboImageHeight, Bitmap.Config.ARGB_8888 );

			Paint colorPaint = new Paint();
			colorPaint.setColor( Color.WHITE );

			int strokeWidth = mContext.getResources().getDimensionPixelSize( R.dimen.button_stroke_size );
			int strokeColor = mContext.getResources().getColor( R.color.image_frame_stroke_color );

			Paint strokePaint = new Paint();
			strokePaint.setStyle( Paint.Style.STROKE );
			strokePaint.setStrokeWidth( strokeWidth );
			strokePaint.setColor( strokeColor );

			Canvas comboImageCanvas = new Canvas( comboImage );

			comboImageCanvas.drawRect( 0, 0, comboImageWidth, comboImageHeight, colorPaint );

			comboImageCanvas.drawBitmap( rightShadow, comboImageWidth - rightShadowWidth, shadowPadding, null );
			// In the example with padding 4, the bottom shadow starts at x = (312 - 300 - 4) / 2 =
			// 4 and the source at x = (312 - 300) / 2 = 6, so the source sits half the right
			// shadow's width in from the left.
			comboImageCanvas.drawBitmap( bottomShadow, ( comboImageWidth - bottomShadowWidth - shadowPadding ) / 2, comboImageHeight - bottomShadowHeight, null );
			comboImageCanvas.drawBitmap( sourceBitmap, ( comboImageWidth - sourceBitmap.getWidth() ) / 2, 0, null );

			// In the example the frame spans x from 6 to 312 - 6 = 306 over the source's full
			// height, drawn last so it lies on top of the image.
			comboImageCanvas.drawRect( ( comboImageWidth - sourceBitmap.getWidth() ) / 2, 0, comboImageWidth - rightShadowWidth / 2, sourceBitmap.getHeight(), strokePaint );

			return comboImage;
		}

		/**
		 * Canonical paths resolve ".", ".." and symbolic links before comparing. The target must
		 * start with the base plus a separator, so base "/a/7" rejects "/a/70/p.png" and accepts
		 * "/a/7/p.png". Any IOException counts as outside, so the entry is skipped.
		 */
		private boolean isInsideBasePath( String path )
		{
			try
			{
				String base = new File( mBasePath ).getCanonicalPath();
				String target = new File( path ).getCanonicalPath();
				String prefix = base.endsWith( File.separator ) ? base : base + File.separator;

				return target.startsWith( prefix );
			}
			catch ( IOException e )
			{
				return false;
			}
		}

		/**
		 * When the factory cannot create a parser the exception is dropped and null is returned.
		 */
		protected XmlPullParser instantiateParser()
		{
			XmlPullParser parser = null;

			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware( true );
				parser = factory.newPullParser();
			}
			catch ( XmlPullParserException e )
			{
			}

			return parser;
		}

		/**
		 * Close failures are printed and otherwise ignored; a null stream is ignored.
		 */
		protected void closeInputStream( InputStream is )
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Removes previews from the end and clears each one, leaving the list empty.
		 */
		protected void releasePreviews( List<PublicationPreview> previewsList )
		{
			if ( previewsList != null && !previewsList.isEmpty() )
			{
				while ( previewsList.isEmpty() == false )
				{
					PublicationPreview preview = 	previewsList.remove( previewsList.size() - 1 );

					preview.clear();
				}
			}
		}
	}
}
