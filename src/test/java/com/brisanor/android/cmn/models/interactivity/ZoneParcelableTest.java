/*
 * Parses the sample page p2.xml, wraps its first gallery zone and its first video zone in their
 * Parcelable wrappers as intent extras, and writes the whole Intent to a Parcel. It then rebuilds
 * the Intent from that parcel and checks that titles, flags, image lists, resolved paths and
 * frames survived the round trip.
 */
package com.brisanor.android.cmn.models.interactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.brisanor.android.cmn.managers.FileManagerTest;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.parsers.PageParser;
import com.brisanor.android.cmn.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gallery and video of the sample page travel to their full-screen activities as intent
 * extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneParcelableTest {

    @Test
    public void galleryAndVideoSurviveTheirIntentExtras() {
        String base = FileManagerTest.SAMPLE;
        PageDataVO page = new PageParser(base).parse(FileUtil.getInputStream(base + "pages/p2.xml"));
        Intent intent = new Intent();
        // Group 0 of the page's zones holds the gallery and group 1 the video, as the page parser
        // groups them.
        intent.putExtra("GalleryParcelable", new GalleryVO.GalleryParcelable((GalleryVO) page.zones.get(0).get(0)));
        intent.putExtra("VideoParcelable", new VideoVO.VideoVOParcelable((VideoVO) page.zones.get(1).get(0)));

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras hold the app's own Parcelable classes, so they are unparcelled with the class
        // loader that loaded GalleryVO.
        received.setExtrasClassLoader(GalleryVO.class.getClassLoader());

        GalleryVO gallery = ((GalleryVO.GalleryParcelable) received.getParcelableExtra("GalleryParcelable")).getData();
        assertEquals("Gallery", gallery.title);
        assertTrue(gallery.onStage && gallery.interactive);
        assertEquals(3, gallery.images.size());
        assertEquals("Yellow", gallery.images.get(2).caption);
        assertEquals(base + "zones/gallery/g3.png", gallery.images.get(2).src);
        // The gallery frame's height must survive too, not only the strings and flags.
        assertEquals(100, gallery.frameVO.height);

        // The unwrapped video is cloned, and the checks read the clone, including its frame
        // through getFrameVO.
        VideoVO video = ((VideoVO.VideoVOParcelable) received.getParcelableExtra("VideoParcelable")).getData().clone();
        assertEquals(2, video.uid);
        assertEquals(base + "zones/video.mp4", video.src);
        assertTrue(video.exclusivePlayback && video.onStage && !video.autoplay);
        assertEquals(155, video.getFrameVO().x);
    }
}
