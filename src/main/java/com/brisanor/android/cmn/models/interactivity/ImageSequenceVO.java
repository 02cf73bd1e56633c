/*
 * A page-element value object for an image sequence, with a nested Parcelable wrapper that moves
 * it between components. clone gives a new object that shares the images list and frame, and
 * equality compares only uid. The wrapper writes fields in a fixed order: ints, title, five
 * booleans, initialIndex, direction, image count and array, then the frame. The Parcel constructor
 * must read them back in exactly that order.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class ImageSequenceVO extends PageElementVO implements IEntry
{
	public boolean onStage;
    public boolean continuous;
    public int initialIndex;
    public String direction;
    public boolean accelerometerEnabled;
    
    public ArrayList<ImageVO> images;
    public FrameVO frameVO;
    
    public ImageSequenceVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
    {
		super(uid, id, zOrder, title, icon, interactive);
	}
    
 
    @Override
    public ImageSequenceVO clone()
    {
    	// This is a shallow copy: the clone holds the same images list and FrameVO references, so
    	// changing the list through either object affects both.
    	ImageSequenceVO cloneVO = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
    	
    	cloneVO.onStage = onStage;
    	cloneVO.continuous = continuous;
    	cloneVO.initialIndex = initialIndex;
    	cloneVO.direction = direction;
    	cloneVO.accelerometerEnabled = accelerometerEnabled;
    	
    	cloneVO.frameVO = frameVO;
    	cloneVO.images = images;
    
    	return cloneVO;
    }

	@Override
	public FrameVO getFrameVO()
	{
		return frameVO;
	}	
	
	@Override
	public boolean equals(Object o)
	{
		// Two sequences with the same uid are equal even if every other field differs.
		if (o == null || !(o instanceof ImageSequenceVO))
		{
			return false;
		}
		
		return ((ImageSequenceVO) o).uid == uid;
	}
	
	public static class ImageSequenceVOParcelable implements Parcelable
	{
		private ImageSequenceVO mData;
		
		public ImageSequenceVO getData()
		{
			return mData;
		}
		
		public ImageSequenceVOParcelable(ImageSequenceVO data)
		{
			mData = data;
		}
		
		public ImageSequenceVOParcelable(Parcel source)
		{
			int uid = source.readInt();
			int id = source.readInt();
			int zOrder = source.readInt();
			String title = source.readString();
			
			// The length must be 5 to match the five booleans the writer packs;
			// Parcel.readBooleanArray fails when the lengths differ.
			boolean[] arr = new boolean[5];
	        source.readBooleanArray(arr);
	        
	        boolean icon = arr[0]; 
	        boolean interactive = arr[1];
	        boolean onStage = arr[2];

	        mData = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
	        mData.onStage = onStage;
	        
	        boolean continous = arr[3]; 
	        boolean accelerometerEnabled = arr[4];
	        
	        mData.continuous = continous;
	        mData.accelerometerEnabled = accelerometerEnabled;
	        
	        mData.initialIndex = source.readInt();

	        mData.direction = source.readString();

	        // The count must be read here so the read position lines up with the parcelable array
	        // that follows.
	        int size = source.readInt();
	        
	        // This class loader is used to instantiate the ImageVOParcelable elements inside the
	        // array.
	        Parcelable[] objs = source.readParcelableArray(ImageVO.ImageVOParcelable.class.getClassLoader());
	        
	        ArrayList<ImageVO> images = new ArrayList<ImageVO>();
	        
	        for (Parcelable parcelable : objs)
	    	{
	    		images.add(((ImageVO.ImageVOParcelable)parcelable).getData());
	    	}
	        
	        mData.images = images;
	        
	        // readValue pairs with the writeValue call in writeToParcel.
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
			
			// The index order here, icon, interactive, onStage, continuous, accelerometerEnabled,
			// is the order the reader unpacks from arr[0] to arr[4].
			boolean[] arr = {mData.icon, mData.interactive, mData.onStage, mData.continuous, mData.accelerometerEnabled};
	        dest.writeBooleanArray(arr);
	      
	        dest.writeInt(mData.initialIndex);
	        
	        dest.writeString(mData.direction);
	        
	        // Each ImageVO is wrapped for writing; mData.images must be non-null, since size() is
	        // called on it.
	        ImageVO.ImageVOParcelable[] images = new ImageVO.ImageVOParcelable[mData.images.size()];
	        
	        int index = 0;
	        for (ImageVO imageVO : mData.images)
	        {
	        	images[index] = new ImageVO.ImageVOParcelable(imageVO);
	        	++index;
	        }
	        
	        dest.writeInt(images.length);
	        dest.writeParcelableArray(images, flags);
	        
	        dest.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
		}
		
		/**
		 * Android requires this CREATOR field to rebuild the wrapper, and it delegates to the
		 * Parcel constructor.
		 */
		public static final Parcelable.Creator<ImageSequenceVOParcelable> CREATOR = new Parcelable.Creator<ImageSequenceVOParcelable>()
		{
			public ImageSequenceVOParcelable createFromParcel(Parcel source)
			{
				return new ImageSequenceVOParcelable(source);
			}
			
			public ImageSequenceVOParcelable[] newArray(int size)
			{
				return new ImageSequenceVOParcelable[size];
			}
		};
	}
}
