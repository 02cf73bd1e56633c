package com.brisanor.android.cmn.fulltextsearch;

import java.util.ArrayList;

/**
 * The queries on a publication's text.db. Its tables: blocks(_id, page, text, text_no_accent), where
 * text_no_accent is text lower-cased and accent-folded char by char, so match offsets in it cut text;
 * blocks_fts, the FTS4 index of blocks.text_no_accent (docid = blocks._id); and words(_id, block_id,
 * page, text, left, top, right, bottom), one row per word with its rectangle in page pixels, ids
 * consecutive in reading order and text lower-cased and accent-folded.
 */
public class TextSearchContract {

    public enum QueryType {
        BLOCKS_MATCH_SEARCH, BLOCKS_MATCH_SEARCH_WITH_SNIPPET, BLOCKS_LIKE_SEARCH, WORDS_BY_BLOCK_IDS
    }

    public static class Query {
        public String query;
        public String[] selectArgs;
        public QueryType type;
    }

    // The one argument of a block search is the folded search string; it is matched as a phrase
    // whose last word may be a prefix, as the snippet pattern of TextSearchManager matches it.
    private static final String MATCH = " FROM blocks JOIN blocks_fts ON blocks_fts.docid = blocks._id"
            + " WHERE blocks_fts MATCH '\"' || ? || '*\"' ORDER BY blocks.page, blocks._id";

    private static final String BLOCKS_MATCH_SEARCH_QUERY =
            "SELECT blocks._id, blocks.page, blocks.text, blocks.text_no_accent" + MATCH;

    /**
     * snippet() wraps matched terms in <b>...</b> and marks cut text with "..."; it needs the
     * MATCH in the same query.
     */
    private static final String BLOCKS_MATCH_SEARCH_WITH_SNIPPET_QUERY =
            "SELECT blocks._id, blocks.page, blocks.text, snippet(blocks_fts, '<b>', '</b>', '...') AS snippet" + MATCH;

    /**
     * LIKE also finds the string in the middle of a word, where MATCH finds only word starts; e.g.
     * "asa" finds "casa".
     */
    private static final String BLOCKS_LIKE_SEARCH_QUERY = "SELECT _id, page, text, text_no_accent FROM blocks"
            + " WHERE text_no_accent LIKE '%' || ? || '%' ORDER BY page, _id";

    public static Query makeQuery(QueryType type, String search) {
        Query query = new Query();
        query.type = type;
        // Only the three block searches belong here; WORDS_BY_BLOCK_IDS is built by the overload
        // taking block ids.
        switch (type) {
            case BLOCKS_MATCH_SEARCH:
                query.query = BLOCKS_MATCH_SEARCH_QUERY;
                break;
            case BLOCKS_MATCH_SEARCH_WITH_SNIPPET:
                query.query = BLOCKS_MATCH_SEARCH_WITH_SNIPPET_QUERY;
                break;
            case BLOCKS_LIKE_SEARCH:
                query.query = BLOCKS_LIKE_SEARCH_QUERY;
                break;
        }
        query.selectArgs = makeMatchSelectArguments(search);
        return query;
    }

    /**
     * The words of the given blocks that begin with one of the space-separated search words, in
     * reading order.
     */
    public static Query makeQuery(QueryType type, ArrayList<Integer> blockIds, String search) {
        ArrayList<String> args = new ArrayList<String>();
        // left and right are quoted because both are SQL keywords.
        StringBuilder sql = new StringBuilder("SELECT _id, text, \"left\", top, \"right\", bottom FROM words WHERE block_id IN (");
        for (Integer id : blockIds) {
            // One placeholder per block id, so the ids are bound as arguments; e.g. ids [3, 7]
            // give "IN (?, ?)".
            sql.append(args.isEmpty() ? "?" : ", ?");
            args.add(String.valueOf(id));
        }
        // The OR chain starts at 0 (false), so it stays valid SQL when the search holds no word;
        // then no row matches.
        sql.append(") AND (0");
        for (String word : search.split(" ")) {
            // Repeated spaces leave empty pieces, which are skipped.
            if (word.length() > 0) {
                // instr(...) = 1 means the word begins with the search word; e.g. "cas" matches
                // "casa" but not "acas".
                sql.append(" OR instr(text, ?) = 1");
                args.add(word);
            }
        }
        sql.append(") ORDER BY _id");

        Query query = new Query();
        query.type = type;
        query.query = sql.toString();
        query.selectArgs = args.toArray(new String[args.size()]);
        return query;
    }

    /**
     * Double quotes would end the match phrase, so they become spaces.
     */
    public static String[] makeMatchSelectArguments(String search) {
        // trim drops the spaces that outer quotes leave behind; e.g. "\"casa\"" becomes "casa".
        return new String[]{search.replace('"', ' ').trim()};
    }
}
