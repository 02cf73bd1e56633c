/*
 * Holds a video zone's settings and lets one travel between Android components inside a Parcel.
 * clone builds a new VideoVO through the same constructor and then copies every field, so the copy
 * keeps the uid. VideoVOParcelable wraps an instance. Its writeToParcel and its Parcel constructor
 * walk the same field order: three ints, the title, seven flags, src, then the frame. Both sides
 * depend on that order.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * A video zone: src is a file path, or a web address when external. It plays in place when
 * onStage, otherwise full screen.
 */
public class VideoVO extends PageElementVO implements IEntry
{
    public String src;
    public boolean onStage;
    public boolean autoplay;
    public boolean loop;
    public boolean exclusivePlayback;
    public boolean external;

    public FrameVO frameVO;

    public VideoVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
        super(uid, id, zOrder, title, icon, interactive);
    }

    /**
     * Copies the base fields through the constructor and the video fields one by one; a field
     * added to VideoVO must be added here too, or clones will carry its default value.
     */
    @Override
    public VideoVO clone()
    {
        // Shallow clone: frameVO is shared with the original.
        VideoVO cloneVO = new VideoVO(uid, id, zOrder, title, icon, interactive);

        cloneVO.src = src;
        cloneVO.onStage = onStage;
        cloneVO.autoplay = autoplay;
        cloneVO.loop = loop;
        cloneVO.exclusivePlayback = exclusivePlayback;
        cloneVO.external = external;
        cloneVO.frameVO = frameVO;

        return cloneVO;
    }

    @Override
    public FrameVO getFrameVO()
    {
        return frameVO;
    }

    public static class VideoVOParcelable implements Parcelable
    {
        private VideoVO mData;

        public VideoVO getData()
        {
            return mData;
        }

        public VideoVOParcelable(VideoVO data)
        {
            mData = data;
        }

        public VideoVOParcelable(Parcel source)
        {
            // Reads in exactly the order writeToParcel writes: uid, id, zOrder, then title; any
            // change on one side must be mirrored on the other.
            int uid = source.readInt();
            int id = source.readInt();
            int zOrder = source.readInt();
            String title = source.readString();

            // Fixed order of flags: icon, interactive, onStage, autoplay, loop, exclusivePlayback,
            // external; must match writeToParcel.
            boolean[] arr = new boolean[7];
            // The array must have the written length, seven here, or Parcel rejects the read.
            source.readBooleanArray(arr);

            mData = new VideoVO(uid, id, zOrder, title, arr[0], arr[1]);
            mData.onStage = arr[2];
            mData.autoplay = arr[3];
            mData.loop = arr[4];
            mData.exclusivePlayback = arr[5];
            mData.external = arr[6];

            mData.src = source.readString();

            // The frame was written through writeValue as a FrameVOParcelable, so its class loader
            // is passed to let readValue rebuild it.
            FrameVO.FrameVOParcelable frameParcel
                = (FrameVO.FrameVOParcelable)source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
            mData.frameVO = frameParcel.getData();
        }

        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mData.uid);
            dest.writeInt(mData.id);
            dest.writeInt(mData.zOrder);
            dest.writeString(mData.title);

            // Packs the seven flags into one array in the index order the reading constructor
            // unpacks them.
            boolean[] arr = {mData.icon, mData.interactive, mData.onStage, mData.autoplay, mData.loop,
                    mData.exclusivePlayback, mData.external};
            dest.writeBooleanArray(arr);

            dest.writeString(mData.src);

            dest.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
        }

        /**
         * Android rebuilds VideoVOParcelable instances from a Parcel through this public static
         * CREATOR field; newArray only allocates the typed array.
         */
        public static final Parcelable.Creator<VideoVOParcelable> CREATOR = new Parcelable.Creator<VideoVOParcelable>()
        {
            public VideoVOParcelable createFromParcel(Parcel source)
            {
                return new VideoVOParcelable(source);
            }

            public VideoVOParcelable[] newArray(int size)
            {
                return new VideoVOParcelable[size];
            }
        };
    }
}
