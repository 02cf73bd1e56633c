package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.models.database.Price;

/**
 * Action button with text which contains price.
 *
 */
public class PriceActionButton extends BaseActionButton {

    /**
     * Constructor.
     *
     * @param context Context
     */
    public PriceActionButton(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public PriceActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context  Context
     * @param attrs    Attributes
     * @param defStyle Style definition
     */
    public PriceActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set price text as highlited text for locale.
     *
     * @param price Price
     */
    public void setBuyTitleWithPrice(Price price) {
        if (price == null) {
            // A null price shows the unavailable title with no span.
            setText(getResources().getString(R.string.Library_UnavailableButton_Title));
        } else {
            final String titleText =
                    getResources().getString(R.string.Library_BuyButton_Title) +
                            " " + price.getValue();
            // The bold span is placed by searching for the price in the full title. If the title
            // text holds the same string earlier, the wrong part is bolded. Example: "Buy" + " " +
            // "1.99" gives "Buy 1.99", bold from index 4 to 8.
            int startIndexOfBoldText = titleText.indexOf(price.getValue());
            int endIndexOfBoldText = startIndexOfBoldText + price.getValue().length();

            Spannable sb = new SpannableString(titleText);
            sb.setSpan(new StyleSpan(Typeface.BOLD),
                    startIndexOfBoldText, endIndexOfBoldText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(sb);
        }
    }
}
