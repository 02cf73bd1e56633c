/*
 * Page content with its interactive zones. On the first configure it gathers the zone entries from
 * all groups of the page data, sorts them by zOrder and adds one zone view for each entry type it
 * knows, so later zones draw above earlier ones. Each zone gets this view as its
 * exclusive-playback monitor before it is configured, and onLayout places each zone that is still
 * attached here at its frame. Pause, resume and clear are passed to every zone, and clear empties
 * the list so the next configure builds the zones again.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.ContentView;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.ui.zones.WebZoneView;
import com.brisanor.android.cmn.ui.zones.ZoneView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The page content with its zones: one zone view per zone of the page data, placed at its frame
 * over the page image in zOrder. It is the exclusive-playback monitor of its zones.
 */
public class InteractiveContentView extends ContentView implements IExclusivePlaybackMonitor {

    /**
     * Zones created by addZones, in zOrder; onPause, onResume and clear reach them even when they
     * are not children of this view.
     */
    private final List<ZoneView> mZones = new ArrayList<ZoneView>();
    /**
     * Registered listeners, kept free of duplicates by registerNotify.
     */
    private final List<IExclusivePlaybackNotify> mNotifies = new ArrayList<IExclusivePlaybackNotify>();

    public InteractiveContentView(Context context) {
        super(context);
    }

    @Override
    public void configure(Object data) {
        super.configure(data);
        // Zones are built once; configuring again while zones exist keeps them until clear empties
        // the list.
        if (mZones.isEmpty()) {
            addZones();
        }
    }

    private void addZones() {
        List<IEntry> entries = new ArrayList<IEntry>();
        // The entries come in groups and are merged before sorting, so zOrder applies across
        // groups.
        for (ArrayList<IEntry> group : mData.dataVO.zones) {
            entries.addAll(group);
        }
        Collections.sort(entries, new Comparator<IEntry>() {
            @Override
            public int compare(IEntry lhs, IEntry rhs) {
                // Ascending zOrder, for example 2 before 5. Collections.sort is stable, so entries
                // with equal zOrder keep their group order.
                return ((PageElementVO) lhs).zOrder - ((PageElementVO) rhs).zOrder;
            }
        });
        for (IEntry entry : entries) {
            ZoneView zone = instantiateZone(entry);
            // Entry types without a zone view are skipped.
            if (zone != null) {
                FrameVO frameVO = entry.getFrameVO();
                // The zone is added at its frame's size; its position comes from onLayout.
                addView(zone, new FrameLayout.LayoutParams(frameVO.width, frameVO.height));
                // The monitor is set before configure, so it is already in place while the zone
                // configures.
                zone.setExclusivePlaybackMonitor(this);
                zone.configure(entry, frameVO);
                mZones.add(zone);
            }
        }
    }

    /**
     * Protected so that a subclass can map further entry types; returns null for any type not
     * listed.
     */
    protected ZoneView instantiateZone(IEntry entry) {
        if (entry instanceof GalleryVO) {
            return new GalleryZoneView(getContext());
        } else if (entry instanceof VideoVO) {
            return new VideoZoneView(getContext());
        } else if (entry instanceof SoundVO) {
            return new SoundZoneView(getContext());
        } else if (entry instanceof ImageSequenceVO) {
            return new ImageSequenceZoneView(getContext());
        } else if (entry instanceof ScrollViewVO) {
            return new ScrollZoneView(getContext());
        } else if (entry instanceof WebViewVO) {
            return new WebZoneView(getContext());
        } else if (entry instanceof HyperLinkVO) {
            return new HyperlinkZoneView(getContext());
        } else if (entry instanceof PageLinkVO) {
            return new PageLinkZoneView(getContext());
        } else if (entry instanceof AttachedDocumentVO) {
            return new AttachedDocumentZoneView(getContext());
        }
        return null;
    }

    /**
     * The page image is laid out by the content view; each zone that is not zoomed out of the page
     * goes to its frame.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (ZoneView zone : mZones) {
            // Zones removed from this view, or without data, are not laid out here.
            if (zone.getParent() == this && zone.getData() != null) {
                FrameVO frameVO = zone.getData().getFrameVO();
                // Frames are in this view's coordinates. For example, x 100, y 40, 200 by 150
                // gives the box 100,40 to 300,190.
                zone.layout(frameVO.x, frameVO.y, frameVO.x + frameVO.width, frameVO.y + frameVO.height);
            }
        }
    }

    public void onPause() {
        for (ZoneView zone : mZones) {
            zone.onPause();
        }
    }

    public void onResume() {
        for (ZoneView zone : mZones) {
            zone.onResume();
        }
    }

    @Override
    public void clear() {
        super.clear();
        for (ZoneView zone : mZones) {
            zone.clear();
            removeView(zone);
        }
        // Emptying the list lets the next configure build the zones again.
        mZones.clear();
    }

    @Override
    public void registerNotify(IExclusivePlaybackNotify notify) {
        // Registering the same listener twice has no effect.
        if (!mNotifies.contains(notify)) {
            mNotifies.add(notify);
        }
    }

    @Override
    public void unregisterNotify(IExclusivePlaybackNotify notify) {
        mNotifies.remove(notify);
    }

    @Override
    public void notifyExclusivePlaybackStart(ZoneView zone) {
        // A copy is iterated, so a listener may register or unregister during the callback without
        // a ConcurrentModificationException.
        for (IExclusivePlaybackNotify notify : new ArrayList<IExclusivePlaybackNotify>(mNotifies)) {
            notify.onExclusivePlaybackStart(zone);
        }
    }

    @Override
    public void notifyExclusivePlaybackStop(ZoneView zone) {
        for (IExclusivePlaybackNotify notify : new ArrayList<IExclusivePlaybackNotify>(mNotifies)) {
            notify.onExclusivePlaybackStop(zone);
        }
    }
}
