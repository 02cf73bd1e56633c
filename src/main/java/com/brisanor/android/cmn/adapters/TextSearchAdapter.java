/*
 * Fills list rows from a search-result Cursor: each row shows a one-based page number, a thumbnail
 * and one sub-line built from whichever of the count, snippet or snippet_text columns the cursor
 * has. Thumbnails come from the PageVO list given to setPages, matched to the row's page by id.
 * After binding, each row view is tagged with a TextSearchResultVO holding the row's text, page
 * and block id plus the cursor, so those values can be read back from the view.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

public class TextSearchAdapter extends CursorAdapter {
    /**
     * Stays null until setPages is called; until then every row is bound without a thumbnail.
     */
    private List<PageVO> pages;

    public void setPages(List<PageVO> pages) {
        this.pages = pages;
    }

    public TextSearchAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // newView only inflates; CursorAdapter reuses rows and calls bindView for each one shown,
        // so all values are set there.
        return inflater.inflate(ThemeUtil.getResourceId(context, "text_search_item_layout", "layout"), viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int id = context.getResources().getIdentifier("textSearchItemPageTextView", "id", context.getPackageName());
        TextView pageText = (TextView)view.findViewById(id);
        id = context.getResources().getIdentifier("textSearchItemSubTextTextView", "id", context.getPackageName());
        TextView subText = (TextView)view.findViewById(id);
        id = context.getResources().getIdentifier("textSearchItemThumbImageView", "id", context.getPackageName());
        ImageView thumbImage = (ImageView)view.findViewById(id);

        String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        // The page column is zero-based and shown plus one, so page 4 appears as 5 after the
        // localized prefix.
        int page = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
        id = context.getResources().getIdentifier("Reader_Search_ResultPage", "string", context.getPackageName());
        String pageString = context.getResources().getString(id);
        pageText.setText(pageString + " " + String.valueOf(page + 1));

        ThumbVO thumbVO = geThumbVO(page);

        if(thumbVO != null) {
            File file = thumbVO.getFile();

            if (file != null) {
                // Glide keeps no disk-cache copy here; the thumbnail is loaded from its file path.
                Glide.with(context).load(file.getAbsolutePath()).diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbImage);
            }
        } else {
            // A recycled row drops the thumbnail, or its pending load, of the hit it showed before.
            Glide.clear(thumbImage);
        }
        // Only one sub-line source is used, tried in order: a match count, then an HTML snippet,
        // then a plain snippet with a highlight range; with none of these columns the sub-line
        // keeps its earlier text.
        int columnIndex = cursor.getColumnIndex("count");

        if(columnIndex > -1){
            int matches = cursor.getInt(columnIndex);
            subText.setText(String.valueOf(matches) + " matches");
        } else {
            columnIndex = cursor.getColumnIndex("snippet");

            if(columnIndex > -1){
                String snippet = cursor.getString(columnIndex);
                subText.setText(Html.fromHtml(snippet));
            } else {
                columnIndex = cursor.getColumnIndex("snippet_text");

                if(columnIndex > -1){
                    String snippetText = cursor.getString(columnIndex);
                    // Offset and length are character positions in snippet_text; e.g. "red fox"
                    // with offset 4 and length 3 colours "fox" in the theme accent. setSpan throws
                    // if the range passes the text's end.
                    int snippet_find_offset = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_offset"));
                    int snippet_find_length = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_length"));
                    Spannable snippetSpan = new SpannableString(snippetText);
                    int color = ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "colorAccent", "attr")).data;
                    snippetSpan.setSpan(new ForegroundColorSpan(color), snippet_find_offset, snippet_find_offset+snippet_find_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subText.setText(snippetSpan, TextView.BufferType.SPANNABLE);
                }
            }

        }

        int block = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        // Text, page and block are copied into the tag now, while the Cursor kept is the adapter's
        // single cursor object, which CursorAdapter moves from row to row.
        view.setTag(new TextSearchResultVO(text, page, block, cursor));
    }

    /**
     * Returns the thumbVO of the first PageVO whose id equals the page, or null when no list was
     * set, no page matches, or the match has no thumbVO.
     */
    private ThumbVO geThumbVO(int page){
        ThumbVO vo = null;
        if(pages != null){
            for(PageVO pageVO : pages){
                if(pageVO.id == page){
                    vo = pageVO.thumbVO;
                    break;
                }
            }
        }

        return vo;
    }

    public class TextSearchResultVO {
        private String query;
        private int position;

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * position starts at 0 and changes only here; getItemPosition returns it as is.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        public int getItemPosition(){
            return position;
        }

        public Result result;

        public Cursor getCursor() {
            return cursor;
        }

        private Cursor cursor;

        public TextSearchResultVO(String text, int page, int block, Cursor cursor) {
            result = new Result(text, page, block);
            this.cursor = cursor;
        }

        public class Result{
            public Result(String text, int page, int block) {
                this.text = text;
                this.page = page;
                this.block = block;
            }

            public String text;
            public int page;
            public int block;
        }
    }

}
