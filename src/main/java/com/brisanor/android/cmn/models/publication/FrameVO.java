/*
 * Stores a rectangle's position and size and carries it inside a Parcel through FrameVOParcelable,
 * which writes and reads the four ints in the order x, y, width, height.
 */
package com.brisanor.android.cmn.models.publication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rectangle in page pixels.
 */
public class FrameVO
{
    public int x;
    public int y;
    public int width;
    public int height;

    public static class FrameVOParcelable implements Parcelable
    {
        private FrameVO mData;

        public FrameVO getData()
        {
            return mData;
        }

        public FrameVOParcelable(FrameVO data)
        {
            mData = data;
        }

        /**
         * Reads the four ints in the order writeToParcel writes them; swapping the order on one
         * side only would put, say, width into y.
         */
        public FrameVOParcelable(Parcel source)
        {
            mData = new FrameVO();
            mData.x = source.readInt();
            mData.y = source.readInt();
            mData.width = source.readInt();
            mData.height = source.readInt();
        }

        /**
         * Returns 0 because the parcel holds only plain ints and no file descriptors.
         */
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mData.x);
            dest.writeInt(mData.y);
            dest.writeInt(mData.width);
            dest.writeInt(mData.height);
        }

        /**
         * Parcel.readValue uses this field, as in VideoVO and ImageVO, to rebuild a frame.
         */
        public static final Parcelable.Creator<FrameVOParcelable> CREATOR = new Parcelable.Creator<FrameVOParcelable>()
        {
            public FrameVOParcelable createFromParcel(Parcel source)
            {
                return new FrameVOParcelable(source);
            }

            public FrameVOParcelable[] newArray(int size)
            {
                return new FrameVOParcelable[size];
            }
        };
    }
}
