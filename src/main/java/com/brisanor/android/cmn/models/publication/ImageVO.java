/*
 * Stores an image's path, caption and frame, and carries them inside a Parcel through
 * ImageVOParcelable. The written order is src, caption, then the frame as a nullable value, and
 * the Parcel constructor reads them back in that order.
 */
package com.brisanor.android.cmn.models.publication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image file (absolute path) with its frame inside the page, or inside its zone's content;
 * gallery images carry a caption.
 */
public class ImageVO
{
    public String src;
    public String caption;
    public FrameVO frameVO;

    public static class ImageVOParcelable implements Parcelable
    {
        private ImageVO mData;

        public ImageVO getData()
        {
            return mData;
        }

        public ImageVOParcelable(ImageVO data)
        {
            mData = data;
        }

        public ImageVOParcelable(Parcel source)
        {
            mData = new ImageVO();
            // readString gives back null for a null written by writeString, so src and caption may
            // both be null after the round trip.
            mData.src = source.readString();
            mData.caption = source.readString();
            // The frame may be null; readValue gives null back then.
            FrameVO.FrameVOParcelable frameParcel
                = (FrameVO.FrameVOParcelable)source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
            mData.frameVO = frameParcel == null ? null : frameParcel.getData();
        }

        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(mData.src);
            dest.writeString(mData.caption);
            // A null frame is written as a null value instead of being wrapped, and the reading
            // constructor turns it back into null.
            dest.writeValue(mData.frameVO == null ? null : new FrameVO.FrameVOParcelable(mData.frameVO));
        }

        public static final Parcelable.Creator<ImageVOParcelable> CREATOR = new Parcelable.Creator<ImageVOParcelable>()
        {
            public ImageVOParcelable createFromParcel(Parcel source)
            {
                return new ImageVOParcelable(source);
            }

            public ImageVOParcelable[] newArray(int size)
            {
                return new ImageVOParcelable[size];
            }
        };
    }
}
