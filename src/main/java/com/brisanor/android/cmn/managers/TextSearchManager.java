/*
 * Runs text searches over a per-publication SQLite database, text.db, through a LoaderManager so
 * queries execute off the main thread. A caller sets the publication path and then calls init,
 * which opens the database, builds a list adapter and starts the search loader. search and
 * executeQueryAsync store the query in lastQuery and restart a loader, whose loadInBackground
 * reads the query it captured at creation. Match searches normalize the typed string through an
 * accent map, then turn each matching block into one row per found word, with a short snippet and
 * highlight offsets. Results reach the adapter and the OnQueryListener in onLoadFinished, and
 * onDestroy releases the loaders and the database and clears the state.
 */
package com.brisanor.android.cmn.managers;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CursorAdapter;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.fulltextsearch.AccentMapParser;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSearchManager implements LoaderManager.LoaderCallbacks
{
    // --------------------
    //   Static Constants
    // --------------------

    private static final String TAG = TextSearchManager.class.getSimpleName();

    /**
     * Normalized search strings shorter than this make the search loader return null instead of
     * querying, so listeners get onLoadFinished(null).
     */
    public static final int MIN_SEARCH_CHARACTER_COUNT = 3;

    private static final String DB_NAME = "text.db";

    /**
     * Loader ids passed to LoaderManager; onCreateLoader and onLoadFinished switch on them, so the
     * two values must differ.
     */
    private static final int SEARCH_LOADER_ID = 1;

    private static final int QUERY_LOADER_ID = 2;


    // --------------------
    //   Interfaces
    // --------------------

    public interface OnQueryListener
    {
        /**
         * Receives the resulting cursor, or null when the loader produced no cursor or the search
         * was skipped.
         */
        void onLoadFinished(Cursor cursor);
    }


    // --------------------
    //   Static Fields
    // --------------------

    private static TextSearchManager instance;

    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private static Object lock = new Object();


    // --------------------
    //   Fields
    // --------------------

    private SQLiteDatabase database;

    private LoaderManager loaderManager;

    private Context context;

    /**
     * Set by init only when the database file exists; it stays null otherwise, so getAdapter may
     * return null.
     */
    private CursorAdapter adapter;

    /**
     * Listener of the most recent executeQueryAsync call; each new call replaces it, so earlier
     * callers get no further results.
     */
    private OnQueryListener queryListener;

    /**
     * Query handed to the next loader created; both loader factories copy it at creation, so a new
     * value only takes effect after the loader is restarted.
     */
    private TextSearchContract.Query lastQuery;

    /**
     * Holds the raw string from search until the search loader runs, after which it is overwritten
     * with the lowercased, accent-mapped form.
     */
    private String lastSearchString;

    /**
     * Loaded lazily by the first search loader run and kept for the life of the instance,
     * including across onDestroy.
     */
    private JSONObject accentMap;

    private int lastSearchItemPosition;

    private String publicationPath;


    // --------------------
    //   Properties
    // --------------------

    public CursorAdapter getAdapter()
    {
        return adapter;
    }

    public void setPublicationPath(String publicationPath)
    {
        this.publicationPath = publicationPath;
    }

    private String getPublicationPath()
    {
        return publicationPath;
    }

    private String getDatabasePath()
    {
        // Plain concatenation, so the path must already end with a separator: "/data/pub/" gives
        // "/data/pub/text.db". A null or empty path gives an empty string.
        return (publicationPath != null && publicationPath.length() > 0) ? (publicationPath + DB_NAME) : "";
    }

    public synchronized String getLastSearchString()
    {
        return lastSearchString;
    }

    private synchronized void setSearchString(String searchString)
    {
        lastSearchString = searchString;
    }

    public void setLastSearchItemPosition(int position)
    {
        lastSearchItemPosition = position;
    }

    public int getLastSearchItemPosition()
    {
        return lastSearchItemPosition;
    }

    public synchronized JSONObject getAccentMap()
    {
        return accentMap;
    }

    private synchronized void setAccentMap(JSONObject accentMap)
    {
        this.accentMap = accentMap;
    }


    // --------------------
    //   Private Methods
    // --------------------

    private synchronized String validateSearchString(String searchString)
    {
        // Lowercases first, then, for each character with a non-empty mapping in the accent map,
        // replaces every occurrence of it with the first character of the mapped value; a mapping
        // that fails to read as a string is skipped. Without a map, only lowercasing happens.
        String res = searchString.toLowerCase();
        if (getAccentMap() != null)
        {
            for (int i = 0; i < res.length(); i++)
            {
                char ch = res.charAt(i);
                String sCh = String.valueOf(ch);
                String replaceCh = null;
                if (getAccentMap().length() > 0 && getAccentMap().has(sCh))
                {
                    try
                    {
                        replaceCh = getAccentMap().getString(sCh);
                    }
                    catch (JSONException ex)
                    {
                    }

                    if (replaceCh != null && replaceCh.length() > 0)
                    {
                        // String.replace swaps all occurrences at once and keeps the length
                        // unchanged, so index i still lines up with the loop.
                        res = res.replace(ch, replaceCh.toCharArray()[0]);
                    }
                }
            }
        }

        return res;
    }


    // --------------------
    //   Singleton
    // --------------------

    public static TextSearchManager getInstance()
    {
        // The unsynchronized test skips the lock once the instance exists; the second test inside
        // the lock keeps two racing threads from creating two instances.
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new TextSearchManager();
                }
            }
        }

        return instance;
    }


    // --------------------
    //   Public Methods
    // --------------------

    public boolean isTextSearchSupported()
    {
        // Search is available only when text.db exists under the publication path, so
        // setPublicationPath must be called before this and before init.
        File databaseFile = new File(getDatabasePath());

        return databaseFile.exists();
    }

    public void init(Context context, LoaderManager loaderManager)
    {
        this.context = context;
        this.loaderManager = loaderManager;
        // When the file is absent, database and adapter stay null, so executeQuery returns null
        // and loaders built later return no cursor.
        if (isTextSearchSupported())
        {
            database = initializeDatabase(getDatabasePath());
            adapter = initializeAdapter(this.context);

            // initLoader reuses a search loader already registered under this id instead of
            // building a new one.
            loaderManager.initLoader(SEARCH_LOADER_ID, null, this);
        }
    }

    public void onDestroy()
    {
        if (loaderManager != null)
        {
            // Loaders are destroyed before the database closes below, since their loadInBackground
            // methods read it.
            loaderManager.destroyLoader(SEARCH_LOADER_ID);
            loaderManager.destroyLoader(QUERY_LOADER_ID);
            loaderManager = null;
        }

        if (database != null)
        {
            database.close();
            database = null;
        }

        // The singleton itself survives, so init must be called again before the next search; the
        // accent map and publication path are kept.
        lastQuery = null;
        lastSearchItemPosition = 0;
        lastSearchString = null;
        queryListener = null;
        adapter = null;
    }

    public void onPause()
    {
        // Restarting rebuilds the search loader from the current lastQuery and search string.
        restartLoader(SEARCH_LOADER_ID);
    }

    public void onResume()
    {
        restartLoader(SEARCH_LOADER_ID);
    }

    public Cursor executeQuery(TextSearchContract.Query query)
    {
        Cursor c = null;
        lastQuery = query;
        if (database != null)
        {
            // Runs on the caller's thread, unlike executeQueryAsync, yet still records the query
            // as lastQuery.
            c = database.rawQuery(query.query, query.selectArgs);
        }

        return c;
    }

    public void executeQueryAsync(TextSearchContract.Query query, OnQueryListener queryListener)
    {
        this.lastQuery = query;
        this.queryListener = queryListener;

        // Match and like searches go through the search loader, which also feeds the adapter;
        // every other type uses the one-shot query loader.
        switch (query.type)
        {
            case BLOCKS_MATCH_SEARCH:
            case BLOCKS_MATCH_SEARCH_WITH_SNIPPET:
            case BLOCKS_LIKE_SEARCH:
                restartLoader(SEARCH_LOADER_ID);

                break;
            default:
                loaderManager.initLoader(QUERY_LOADER_ID, null, this);
                // restartLoader forces a fresh loader, so createQueryLoader picks up the new
                // lastQuery instead of a loader built for an older query being reused.
                restartLoader(QUERY_LOADER_ID);

                break;
        }
    }

    /**
     * The search string is stored before building the query, because the search loader takes it
     * when it is created.
     */
    public void search(String searchString, OnQueryListener queryListener)
    {
        setSearchString(searchString);

        // The raw string goes into the query here; the search loader later replaces the select
        // arguments with ones built from the normalized string.
        TextSearchContract.Query q = TextSearchContract.makeQuery(TextSearchContract.QueryType.BLOCKS_MATCH_SEARCH,
                getLastSearchString());
        executeQueryAsync(q, queryListener);
    }


    // --------------------
    //   Implementation of LoaderManager.LoaderCallbacks
    // --------------------

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader = null;

        switch (id)
        {
            case SEARCH_LOADER_ID:
                loader = createSearchLoader();

                break;
            case QUERY_LOADER_ID:
                loader = createQueryLoader();

                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // A missing or non-cursor result is reported to the listener as null without touching the
        // adapter.
        Cursor result = (data != null && data instanceof Cursor) ? (Cursor) data : null;

        if (result == null)
        {
            if (queryListener != null)
            {
                queryListener.onLoadFinished(null);
            }
        }
        else
        {
            switch (loader.getId())
            {
                case SEARCH_LOADER_ID:

                    if (adapter != null)
                    {
                        // swapCursor, unlike changeCursor, does not close the previous cursor.
                        adapter.swapCursor(result);
                    }

                    if (queryListener != null)
                    {
                        queryListener.onLoadFinished(result);
                    }

                    break;
                case QUERY_LOADER_ID:

                    if (queryListener != null)
                    {
                        queryListener.onLoadFinished(result);

                        // The query loader is single-use: it is destroyed after delivering, so the
                        // next executeQueryAsync starts a new one. Without a listener it is left
                        // in place.
                        destroyLoader(QUERY_LOADER_ID);
                    }

                    break;
                default:

                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        switch (loader.getId())
        {
            case SEARCH_LOADER_ID:

                if (adapter != null)
                {
                    // Detaches the cursor from the adapter before the loader releases it.
                    adapter.swapCursor(null);
                }

                break;
            default:
                break;
        }
    }


    // --------------------
    //   Private Methods
    // --------------------

    protected SQLiteDatabase initializeDatabase(String databasePath)
    {
        // Opens the database at the given path, creating it if absent; corruption is only logged.
        return SQLiteDatabase.openOrCreateDatabase(databasePath, null, new DatabaseErrorHandler()
        {
            @Override
            public void onCorruption(SQLiteDatabase dbObj)
            {
                Log.e(TAG, "Search database corruption.");
            }
        });
    }

    /**
     * Starts with no cursor; the search loader supplies one through swapCursor.
     */
    protected CursorAdapter initializeAdapter(Context context)
    {
        return new TextSearchAdapter(context, null);
    }

    private CursorLoader createQueryLoader()
    {
        // Captured once, so this loader keeps running the query it was created for even if
        // lastQuery later changes.
        final TextSearchContract.Query query = lastQuery;

        return new CursorLoader(context)
        {
            @Override
            public Cursor loadInBackground()
            {
                Cursor cursor = null;
                if (query != null && database != null)
                {
                    cursor = database.rawQuery(query.query, query.selectArgs);
                }

                return cursor;
            }
        };
    }

    private CursorLoader createSearchLoader()
    {
        final TextSearchContract.Query query = lastQuery;
        // Captured with the query, so a search typed while this loader runs does not change it.
        final String lastSearch = getLastSearchString();

        // URI given to the CursorLoader; rows come from the overridden loadInBackground, not from
        // a content provider.
        Uri path = Uri.parse("content://text_search");

        return new CursorLoader(context, path, null, null, null, null)
        {
            // Forces a reload of this loader when the cursor it is registered on reports a content
            // change.
            private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground()
            {
                Cursor cursor = null;

                if (query == null || database == null)
                {
                    return null;
                }

                // Load accented chars map
                if (getAccentMap() == null)
                {
                    // Parsed on the loader's background thread the first time a search runs; later
                    // runs reuse it.
                    setAccentMap(AccentMapParser.parseToJsonObject(getContext(), "accent-map.json"));
                }

                // Validate search string
                String searchString = validateSearchString(lastSearch);
                // Stores the normalized form, so getLastSearchString then returns the lowercased,
                // accent-mapped string.
                setSearchString(searchString);

                // Short strings skip the database: with a minimum of 3, "ab" returns null.
                if (searchString.length() < MIN_SEARCH_CHARACTER_COUNT)
                {
                    return null;
                }

                String[] regexMetaCharacters = new String[]{"\\", ".", "^", "$", "*", "+", "?", "(", ")", "[", "{", "|", "^", "]", ";"};
                String escapeSearchString = searchString;
                // Backslash is escaped first, so backslashes added for later characters are not
                // doubled; a.b becomes a\.b and then matches only a literal dot.
                for (String s : regexMetaCharacters)
                {
                    escapeSearchString = escapeSearchString.replace(s, "\\" + s);
                }

                // Overwrites the select arguments on the shared query object with ones built from
                // the normalized string.
                query.selectArgs = TextSearchContract.makeMatchSelectArguments(searchString);
                cursor = database.rawQuery(query.query, query.selectArgs);

                if (cursor != null)
                {
                    // Only plain match searches are expanded into snippet rows; other types return
                    // the database cursor as is.
                    if (query.type == TextSearchContract.QueryType.BLOCKS_MATCH_SEARCH)
                    {
                        // No matching blocks returns null, which listeners see as
                        // onLoadFinished(null).
                        if (!cursor.moveToFirst())
                        {
                            cursor.close();
                            return null;
                        }

                        String[] columns = new String[]
                                {
                                        "_id",
                                        "page",
                                        "text",
                                        "snippet_text",
                                        "snippet_find_offset",
                                        "snippet_find_length"
                                };

                        // One row per regex hit: a block with three hits gives three rows sharing
                        // _id, page and text, and a block where the regex finds nothing gives no
                        // row even though the database matched it.
                        MatrixCursor mc = new MatrixCursor(columns);
                        do
                        {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            int page = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
                            String text = cursor.getString(cursor
                                    .getColumnIndexOrThrow("text"));
                            List<Bundle> snippets = makeSnippets(cursor, text, escapeSearchString, searchString);

                            for (Bundle phrase : snippets)
                            {
                                String snippetText = phrase.getString("snippet_text");
                                int snippetFindOffset = phrase.getInt("snippet_find_offset");
                                int snippetFindLength = phrase.getInt("snippet_find_length");

                                mc.addRow(new Object[]
                                        {
                                                id,
                                                page,
                                                text,
                                                snippetText,
                                                snippetFindOffset,
                                                snippetFindLength
                                        });
                            }
                        }
                        while (cursor.moveToNext());

                        // The database cursor is closed once copied, and the in-memory
                        // MatrixCursor is returned in its place.
                        cursor.close();
                        cursor = mc;
                    }
                    else
                    {
                        // getCount makes the cursor fill its window here on the background thread
                        // rather than on first use in the UI.
                        cursor.getCount();
                        cursor.registerContentObserver(observer);
                    }
                }

                cursor.setNotificationUri(context.getContentResolver(), getUri());

                return cursor;
            }
        };
    }


    // --------------------
    //   Private Helpers
    // --------------------

    private List<Bundle> makeSnippets(Cursor c, String text, String escapeSearchString, String searchString)
    {
        // Hits are found in text_no_accent but the snippet is cut from text, so positions in the
        // two columns must line up character for character.
        String textNoAccent = c.getString(c.getColumnIndex("text_no_accent"));

        int contextLength = 20;
        // The lookbehind needs whitespace or the start of the text before a hit, and \b with
        // (?=\w) need a word to start there, so "book" matches in "a bookcase" but not in "ebook"
        // or "(book".
        String patternRaw = "(?<![^\\s])\\b(?=\\w)";
        String patternStr = patternRaw + escapeSearchString;
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(textNoAccent);

        List<Bundle> phrases = new ArrayList<>(matcher.groupCount());
        while (matcher.find())
        {
            int wordIndex = matcher.start();

            // With contextLength 20, a hit at 50 for a 4-character string in 200 characters of
            // text gives the window 30 to 74; the snippet is "..." plus those 44 characters plus
            // "...", and the highlight offset is 50 - 30 + 3 = 23.
            int snippetStart = Math.max(wordIndex - contextLength, 0);
            // Both ends are clamped to the text, so hits near either edge get a shorter context.
            int snippetEnd = Math.min(wordIndex + searchString.length() + contextLength, text.length());
            String sideMarks = "...";

            String snippetText = sideMarks + text.substring(snippetStart, snippetEnd) + sideMarks;
            int snippetFindOffset = wordIndex - snippetStart + sideMarks.length();
            int snippetFindLength = searchString.length();

            Bundle extra = new Bundle();
            extra.putString("snippet_text", snippetText);
            extra.putInt("snippet_find_offset", snippetFindOffset);
            extra.putInt("snippet_find_length", snippetFindLength);

            phrases.add(extra);
        }

        return phrases;
    }

    private void restartLoader(int id)
    {
        // Null before init and after onDestroy, in which case nothing is restarted.
        if (loaderManager != null)
        {
            loaderManager.restartLoader(id, null, this);
        }
    }

    private void destroyLoader(int id)
    {
        if (loaderManager != null)
        {
            loaderManager.destroyLoader(id);
        }
    }
}
