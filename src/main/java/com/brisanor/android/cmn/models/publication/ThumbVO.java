package com.brisanor.android.cmn.models.publication;

import java.io.File;

/**
 * A page's thumbnail image (absolute path).
 */
public class ThumbVO
{
    public String vertical;

    public File getFile()
    {
        // Only wraps the path: the file may not exist, and a null path throws.
        return new File(vertical);
    }
}
