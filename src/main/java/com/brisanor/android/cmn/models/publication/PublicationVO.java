/*
 * Holds a publication's base path and its category and topic entry lists; the frame is taken from
 * the first category, and isCategories reports whether any category has a title.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class PublicationVO implements IEntry
{
	public String basePath;
	/**
	 * Every categories entry is cast to CategoryVO; the loop stops at the first non-empty title,
	 * and a null or empty list returns false.
	 */
	public boolean isCategories()
	{
		boolean result = false;
		if (categories != null)
			for (IEntry entry : categories)
			{
				CategoryVO categoryVO = (CategoryVO)entry;
				if (categoryVO.title != null && categoryVO.title.length() > 0)
				{
					result = true;
					break;
				}
			}
		
		return result;
	}
	public ArrayList<IEntry> categories;
	public ArrayList<IEntry> topics;
	
	public PublicationVO(String basePath)
	{
		this.basePath = basePath;
	}
	
	@Override
	public FrameVO getFrameVO()
	{
		return categories == null || categories.isEmpty() ? null : categories.get(0).getFrameVO();
	}
}
