package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.publication.FrameVO;

/**
 * Common type of the parsed publication entries (categories, pages, topics, zones).
 */
public interface IEntry
{
    /**
     * May return null: topics have no frame, and pages have none before their data is parsed.
     */
    FrameVO getFrameVO();
}
