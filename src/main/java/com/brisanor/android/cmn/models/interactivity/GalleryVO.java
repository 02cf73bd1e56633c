/*
 * GalleryVO holds a gallery zone's images and frame, and its nested GalleryParcelable flattens one
 * into a Parcel and rebuilds it. writeToParcel writes the base fields, then a boolean array, then
 * the images as ImageVOParcelables, then the frame through writeValue. The Parcel constructor
 * reads them back in that same order, so a change to one side must be mirrored in the other.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * A gallery zone: its images swipe in place when onStage, otherwise open full screen.
 */
public class GalleryVO extends PageElementVO implements IEntry
{
    public boolean onStage;

    public ArrayList<ImageVO> images;
    public FrameVO frameVO;

    public GalleryVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }

    public static class GalleryParcelable implements Parcelable
    {
        /**
         * Wraps the GalleryVO rather than copying it, so getData returns the same instance that
         * was passed in.
         */
        private GalleryVO mData;

        public GalleryVO getData()
        {
            return mData;
        }

        public GalleryParcelable(GalleryVO data)
        {
            mData = data;
        }

        public GalleryParcelable(Parcel source)
        {
            int uid = source.readInt();
            int id = source.readInt();
            int zOrder = source.readInt();
            String title = source.readString();

            // Fixed order of flags: icon, interactive, onStage; must match writeToParcel.
            boolean[] arr = new boolean[3];
            source.readBooleanArray(arr);

            mData = new GalleryVO(uid, id, zOrder, title, arr[0], arr[1]);
            mData.onStage = arr[2];

            // The ImageVOParcelable class loader lets the Parcel create the image wrappers through
            // their own CREATOR; each is unwrapped back to an ImageVO, keeping the order.
            Parcelable[] objs = source.readParcelableArray(ImageVO.ImageVOParcelable.class.getClassLoader());
            ArrayList<ImageVO> images = new ArrayList<ImageVO>();
            for (Parcelable parcelable : objs)
            {
                images.add(((ImageVO.ImageVOParcelable)parcelable).getData());
            }
            mData.images = images;

            // readValue mirrors the writeValue call in writeToParcel, which stores a type tag
            // before the Parcelable, so the cast holds as long as both sides stay paired.
            FrameVO.FrameVOParcelable frameParcel
                = (FrameVO.FrameVOParcelable)source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
            mData.frameVO = frameParcel.getData();
        }

        public int describeContents()
        {
            // No file descriptors are written, so no special content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mData.uid);
            dest.writeInt(mData.id);
            dest.writeInt(mData.zOrder);
            dest.writeString(mData.title);

            boolean[] arr = {mData.icon, mData.interactive, mData.onStage};
            dest.writeBooleanArray(arr);

            // The images list must be set before parcelling, since its size is read here.
            ImageVO.ImageVOParcelable[] images = new ImageVO.ImageVOParcelable[mData.images.size()];
            for (int i = 0; i < images.length; i++)
            {
                images[i] = new ImageVO.ImageVOParcelable(mData.images.get(i));
            }
            dest.writeParcelableArray(images, flags);

            dest.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
        }

        /**
         * Parcelable requires this public static CREATOR field, which Android looks up to rebuild
         * GalleryParcelable instances from a Parcel.
         */
        public static final Parcelable.Creator<GalleryParcelable> CREATOR = new Parcelable.Creator<GalleryParcelable>()
        {
            public GalleryParcelable createFromParcel(Parcel source)
            {
                return new GalleryParcelable(source);
            }

            public GalleryParcelable[] newArray(int size)
            {
                return new GalleryParcelable[size];
            }
        };
    }
}
