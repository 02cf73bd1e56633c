/*
 * Builds an info dialog whose body is generated at runtime from an XML string that a subclass
 * supplies. It also shows a device identifier line and a send overlay. onCreateView inflates the
 * base layout, makes a long press on the device ID copy it to the clipboard, and hides the
 * overlay. Only when the subclass reports an application configuration does it parse the XML with
 * a pull parser: getActualTag maps each start tag to a small integer, and a populate method turns
 * it into a label, rule or action button followed by a spacer. Closing can post an
 * InfoScreenCloseEvent on the default EventBus.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanor.android.cmn.events.InfoScreenCloseEvent;
import com.brisanor.android.cmn.ui.InfoScreenActionButton;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply the four abstract hooks: whether XML content is built at all, whether the
 * footer link is hidden, the device identifier to show, and the XML markup itself.
 */
public abstract class BaseInfoScreenDialogFragment extends BaseDialogFragment
{
   /**
    * Passed as the namespace to require and getAttributeValue; with a null namespace the parser
    * matches on the local name only, which fits namespace processing being turned off below.
    */
   private static final String ns = null;
   public static final String DEVICE_ID_CLIPBOARD_KEY = "device_id_clipboard_key";

   /**
    * Returned by getActualTag when the current parser event is not the start of a known tag; no
    * switch case handles it, so nothing is added for that event.
    */
   private static final int NONE = -1;
   private static final int H1 = 1;
   private static final int H2 = 2;
   private static final int HR = 3;
   private static final int WEB_PAGE = 4;
   private static final int EMAIL = 5;
   private static final int PHONE = 6;

   /**
    * Candidate codes tried against every parser event; each check requires a different tag name,
    * so at most one can match.
    */
   private int[] tags = { H1,H2,HR,WEB_PAGE,EMAIL,PHONE };

   /**
    * Set in onCreateView; hideSendOverlay and showSendOverlay dereference it, so they must not run
    * before the view exists.
    */
   protected RelativeLayout mSendOverlay;

   @Override
   protected int getLayoutResId()
   {
      return ResourcesUtil.getResId(getContext(), "info_screen_dialog_layout", ResourcesUtil.Type.LAYOUT);
   }

   @Override
   public void close(boolean dispatchEvent)
   {
      // The event is posted only when dispatchEvent is true, and only after the base close has
      // run.
      super.close(dispatchEvent);
      if(dispatchEvent) EventBus.getDefault().post(new InfoScreenCloseEvent());
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // getDialog is null when the fragment is used embedded rather than as a dialog, so the
      // window background is replaced only in dialog mode and only if the drawable resource
      // resolves.
      if (getDialog() != null)
      {
         Object drawable = ResourcesUtil.getResource(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE);
         if (drawable != null)
         {
            getDialog().getWindow().setBackgroundDrawable((Drawable)drawable);
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      LinearLayout contentGroup = (LinearLayout) view.findViewById(ResourcesUtil.getResId(getContext(), "info_screen_content_layout", ResourcesUtil.Type.ID));

      TextView deviceIdTexView = (TextView)view.findViewById(
            ResourcesUtil.getResId(getContext(), "info_screen_device_id", ResourcesUtil.Type.ID));
      // The visible text carries a "Device ID: " prefix, which the long-press handler strips again
      // with getDeviceID before copying.
      deviceIdTexView.setText("Device ID: " + getDeviceIdentifier());
      deviceIdTexView.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v)
         {
            // Returning true consumes the long press, so no regular click fires after it.
            copyToClipboard(DEVICE_ID_CLIPBOARD_KEY, getDeviceID(((TextView)v).getText().toString()));
            return true;
         }
      });

      mSendOverlay = (RelativeLayout)view.findViewById(
            ResourcesUtil.getResId(getContext(), "send_overlay", ResourcesUtil.Type.ID));
      // The overlay starts hidden; subclasses reveal it with showSendOverlay.
      hideSendOverlay();

      if(isApplicationConfiguration())
      {
         TextView footerGroup = (TextView) view.findViewById(ResourcesUtil.getResId(getContext(), "info_screen_footer_layout", ResourcesUtil.Type.ID));
         if(footerGroup != null)
         {
            // White-labeled builds hide the footer entirely; otherwise tapping it opens a fixed
            // web address through an ACTION_VIEW intent.
            if(isWhiteLabeled())
               footerGroup.setVisibility(View.GONE);
            else
               footerGroup.setOnClickListener(new View.OnClickListener()
                  {
                     @Override
                     public void onClick(View v)
                     {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.infopage.example/"));
                        BaseInfoScreenDialogFragment.this.startActivity(i);
                     }
                  });
         }

         // Content is parsed and added only inside this branch; when isApplicationConfiguration
         // returns false the content layout keeps only what the inflated layout already holds.
         String xml = getInfoXML();

         try
         {
            View element = null;
            XmlPullParser parser = Xml.newPullParser();
            // getBytes uses the platform default charset, and setInput with a null encoding lets
            // the parser detect the encoding from the bytes.
            InputStream in = new ByteArrayInputStream(xml.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Each iteration advances one event. Example: for "<info><h1>Title</h1><hr/></info>"
            // the info start maps to NONE; the h1 start maps to H1 and nextText consumes "Title",
            // leaving the parser on the h1 end tag; the hr start gives a rule; every end tag then
            // maps to NONE and adds nothing.
            while(parser.next() != XmlPullParser.END_DOCUMENT)
            {
               // Unknown tag names, text and end tags all yield NONE and fall through without a
               // matching case.
               switch(getActualTag(parser))
               {
                  case H1:
                     element = populateH1Label(parser);
                     break;
                  case H2:
                     element = populateH2Label(parser);
                     break;
                  case HR:
                     element = populateHorizontalRule();
                     break;
                  case PHONE:
                     element = populatePhoneButton(parser);
                     break;
                  case EMAIL:
                     element = populateEmailButton(parser);
                     break;
                  case WEB_PAGE:
                     element = populateWebpageButton(parser);
                     break;

               }
               // A spacer follows every element, including the last one.
               if(element != null)
               {
                  contentGroup.addView(element);
                  contentGroup.addView(populateVerticalGap());

                  // Reset so that later NONE events, such as end tags, do not add the same view
                  // again while it already has a parent.
                  element = null;
               }
            }
            in.close();
         }
         catch(Exception e)
         {
            // Any exception, including a null XML string or malformed markup, stops parsing; views
            // added before the failure stay in the dialog.
            e.printStackTrace();
         }
      }

      return view;
   }

   protected void hideSendOverlay()
   {
      mSendOverlay.setVisibility(View.GONE);
   }

   protected void showSendOverlay()
   {
      mSendOverlay.setVisibility(View.VISIBLE);
   }

   protected abstract boolean isApplicationConfiguration();
   protected abstract boolean isWhiteLabeled();
   protected abstract String getDeviceIdentifier();
   protected abstract String getInfoXML();

   protected int getActualTag(XmlPullParser parser)
   {
      // Tries every candidate code and keeps the last match; for a start tag named "email" only
      // EMAIL passes its check, so 5 is returned.
      int out = NONE;
      for(int element : tags)
         if(getTag(parser, element)) out = element;
      return out;
   }

   protected boolean getTag(XmlPullParser parser, int element)
   {
      // Maps a code to its tag name; a code not listed here returns false.
      boolean out = false;
      switch(element)
      {
         case H1:
            out = checkTag(parser, "h1");
            break;
         case H2:
            out = checkTag(parser, "h2");
            break;
         case HR:
            out = checkTag(parser, "hr");
            break;
         case PHONE:
            out = checkTag(parser, "phone");
            break;
         case EMAIL:
            out = checkTag(parser, "email");
            break;
         case WEB_PAGE:
            out = checkTag(parser, "webpage");
            break;
      }
      return out;
   }

   protected boolean checkTag(XmlPullParser parser, String tag)
   {
      boolean out = false;
      try
      {
         // require throws unless the current event is a START_TAG with this name; the exception is
         // swallowed and reported as false, so this acts as a non-throwing test.
         parser.require(XmlPullParser.START_TAG, ns, tag);
         out = true;
      }
      catch(Exception e)
      {}

      return out;
   }

   protected View populateH1Label(XmlPullParser parser)
   {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Text appearance comes from the "DialogH1Text" style, which ResourcesUtil looks up by name.
      TextView tv = new TextView(getActivity(), null, ResourcesUtil.getResId(getContext(), "DialogH1Text", ResourcesUtil.Type.STYLE));
      tv.setTextAppearance(getActivity(), ResourcesUtil.getResId(getContext(), "DialogH1Text", ResourcesUtil.Type.STYLE));
      tv.setLayoutParams(lp);
      try
      {
         // nextText reads the element's text and moves the parser to its end tag; if the element
         // contains child elements it throws, the error is printed, and the label is still
         // returned without text.
         tv.setText(parser.nextText());
      }
      catch(XmlPullParserException e)
      {
         e.printStackTrace();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }

      return tv;
   }

   protected View populateH2Label(XmlPullParser parser)
   {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      TextView tv = new TextView(getActivity(), null, ResourcesUtil.getResId(getContext(), "DialogH2Text", ResourcesUtil.Type.STYLE));
      tv.setTextAppearance(getActivity(), ResourcesUtil.getResId(getContext(), "DialogH2Text", ResourcesUtil.Type.STYLE));
      tv.setLayoutParams(lp);
      try
      {
         tv.setText(parser.nextText());
      }
      catch(XmlPullParserException e)
      {
         e.printStackTrace();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }

      return tv;
   }

   protected View populateHorizontalRule()
   {
      // Height comes from a dimension resource converted to whole pixels; width fills the parent.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "info_screen_horizontal_rule_height", ResourcesUtil.Type.DIMENSION)));
      RelativeLayout hr = new RelativeLayout(getActivity());
      int res = ResourcesUtil.getResId(getContext(), "info_screen_horizontal_rule_color", ResourcesUtil.Type.COLOR);
      hr.setBackgroundColor(ContextCompat.getColor(getContext(), res));
      hr.setLayoutParams(lp);

      return hr;
   }

   protected View populateVerticalGap()
   {
      // An empty view used only for its height, inserted after each content element.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "info_screen_buttons_group_vertical_gap", ResourcesUtil.Type.DIMENSION)));
      RelativeLayout gap = new RelativeLayout(getActivity());
      gap.setLayoutParams(lp);

      return gap;
   }

   protected View populatePhoneButton(XmlPullParser parser)
   {
      InfoScreenActionButton btn = new InfoScreenActionButton(getActivity(), null, 0);
      btn.setIcon(ResourcesUtil.getResId(getContext(), "ic_phone", ResourcesUtil.Type.DRAWABLE));
      btn.setLayoutParams(getButtonLayout());

      // Attributes are read while the parser still sits on the start tag, before nextText moves it
      // to the end tag; a missing attribute yields null.
      final String number = parser.getAttributeValue(ns, "number");

      try
      {
         btn.setText(parser.nextText());
      }
      catch(XmlPullParserException e)
      {
         e.printStackTrace();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }

      btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // fromParts builds a tel URI with the number as its scheme-specific part, escaping
            // characters where needed, so a dialer can open it pre-filled.
            i.setData(Uri.fromParts("tel",number, null));
            startActivity(i);
         }
      });

      return btn;
   }

   protected View populateEmailButton(XmlPullParser parser)
   {
      InfoScreenActionButton btn = new InfoScreenActionButton(getActivity(), null, 0);
      btn.setIcon(ResourcesUtil.getResId(getContext(), "ic_mail", ResourcesUtil.Type.DRAWABLE));
      btn.setLayoutParams(getButtonLayout());

      final String to = parser.getAttributeValue(ns, "to");

      try
      {
         btn.setText(parser.nextText());
      }
      catch(XmlPullParserException e)
      {
         e.printStackTrace();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }

      btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // ACTION_SENDTO with a mailto URI limits handlers to mail apps and addresses the
            // message to the "to" attribute.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
            startActivity(i);
         }
      });

      return btn;
   }

   protected View populateWebpageButton(XmlPullParser parser)
   {
      InfoScreenActionButton btn = new InfoScreenActionButton(getActivity(), null, 0);
      btn.setIcon(ResourcesUtil.getResId(getContext(), "ic_web", ResourcesUtil.Type.DRAWABLE));
      btn.setLayoutParams(getButtonLayout());

      final String url = parser.getAttributeValue(ns, "url");

      try
      {
         btn.setText(parser.nextText());
      }
      catch(XmlPullParserException e)
      {
         e.printStackTrace();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }

      btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // The url attribute is passed through unchanged and parsed only when tapped.
            openBrowserFromURL(url);
         }
      });

      return btn;
   }

   /**
    * Builds a new params object on each call, since one LayoutParams instance belongs to one view.
    */
   protected RelativeLayout.LayoutParams getButtonLayout()
   {
      return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   }

   protected void openBrowserFromURL(String url)
   {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      startActivity(i);
   }

   // Takes the part after the "Device ID:" label
   private String getDeviceID(String text) {
      // Example: in "Device ID: A1B2" the ": " sits at index 9, so the substring starts at 11 and
      // returns "A1B2".
      return text.substring(text.indexOf(": ") + 2);
   }

   private void copyToClipboard(String key, String value) {
      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      // The key becomes the clip's user-visible label, not a lookup key; the value is stored as
      // plain text.
      ClipData clip = ClipData.newPlainText(key, value);
      clipboard.setPrimaryClip(clip);
      // The toast confirms the copy, which would otherwise give no visible sign.
      Toast.makeText(getActivity(), "Device identifier copied to clipboard.", Toast.LENGTH_SHORT).show();
   }

}
