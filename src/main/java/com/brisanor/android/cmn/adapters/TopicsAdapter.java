/*
 * Feeds an AdapterView with topic rows, each showing a thumbnail, a category and a title read from
 * a TopicVO. Row views are reused through a Holder kept in the view's tag, so child views are
 * looked up once per inflated row. Each bind works out the thumbnail path, decodes it with
 * BitmapFactory when the file exists and otherwise clears the image.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

public class TopicsAdapter extends BaseAdapter {
    private Context mContext;
    private List<IEntry> mList;
    /**
     * One typeface shared by every row's category text, created once when the class loads.
     */
    private static final Typeface categoryTypeface = Typeface.create("sans-serif",
            Typeface.NORMAL);

    public TopicsAdapter(Context context, List<IEntry> list) {
        mContext = context;
        mList = list;
    }

    public void clear() {

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a context nothing can be inflated, so null is returned.
        if (mContext == null) {
            return null;
        }

        Holder holder;

        if (convertView == null) {
            // Inflated with no parent, so the root's layout params from the XML are not applied.
            convertView = View.inflate(mContext, ThemeUtil.getResourceId(mContext, "topic_layout" ,"layout"), null);

            holder = new Holder();

            holder.image = (ImageView) convertView.findViewById(ThemeUtil.getResourceId(mContext, "topicImageView", "id"));
            holder.category = (TextView) convertView.findViewById(ThemeUtil.getResourceId(mContext, "topicCategoryTextView", "id"));
            holder.category.setTypeface(categoryTypeface);
            holder.title = (TextView) convertView.findViewById(ThemeUtil.getResourceId(mContext, "topicTitleTextView", "id"));

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Every entry must be a TopicVO with a non-null thumbVO and src, or this cast or the next
        // line throws.
        TopicVO topicVO = (TopicVO)mList.get(position);
        String src = topicVO.thumbVO.src;
        File file;
        // Non-PNG thumbnails are loaded in their @2x JPEG variant
        if(src.indexOf(".png")<0){
            // The variant replaces the file's extension, e.g. "t2.gif" gives "t2@2x.jpg".
            int idx = src.lastIndexOf(".");
            if (idx > src.lastIndexOf("/")) {
                src = src.substring(0, idx);
            }
            src = src + "@2x.jpg";
        }
        file = new File(src);

        if(file.exists()){
            // Decodes the whole file at its own size on every bind, with nothing cached between
            // rows.
            holder.image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            // A recycled row drops the image of its previous topic.
            holder.image.setImageDrawable(null);
        }

        holder.category.setText(topicVO.category);
        holder.title.setText(topicVO.title);

        return convertView;
    }

    public class Holder {
        public ImageView image;
        public TextView category;
        public TextView title;
    }
}
