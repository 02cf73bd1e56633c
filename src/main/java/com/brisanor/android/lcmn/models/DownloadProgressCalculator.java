/*
 * Tracks a byte-count download and limits how often progress is published. handleProgressUpdate
 * decides on each call whether to store the new counts and notify the delegate, and the two
 * calculate methods read only those stored counts. Between published updates a call only appends a
 * byte delta to a list. As a result, the progress string and fraction can trail the real count by
 * about the update interval.
 */
package com.brisanor.android.lcmn.models;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadProgressCalculator {

	private int totalBytesRead, totalBytesExpectedToRead;
	private long lastUpdateTime = 0;
    private List<Integer> averageBytesRead = new ArrayList<>();

    public DownloadProgressCalculatorDelegate delegate;

//	<downloadStateUpdateInterval> - seconds
    private static int downloadStateUpdateInterval = 1;

    public void handleProgressUpdate(int bytesRead, int bytesTotal) {
        long now = System.currentTimeMillis();
        boolean updateDownloader = false;
        // Publish when the total differs from the stored one (this covers the first call with a
        // nonzero total, since the stored total starts at 0), when the read count reaches the
        // stored total, or when more than downloadStateUpdateInterval seconds have passed since
        // the last publish (1000 ms with the default of 1).
        if(totalBytesExpectedToRead != bytesTotal) {
            updateDownloader = true;
        } else if(bytesRead >= totalBytesExpectedToRead) {
            updateDownloader = true;
        } else if(now - lastUpdateTime > downloadStateUpdateInterval * 1000) {
            updateDownloader = true;
        }

        // The delta is taken against the last published count, not the previous call: with 1000
        // published, unpublished calls at 1500 and then 2000 record 500 and 1000.
        int bytesDelta = bytesRead - totalBytesRead;
        if(updateDownloader) {
            totalBytesRead = bytesRead;
            totalBytesExpectedToRead = bytesTotal;
            lastUpdateTime = now;

            if (delegate != null) {
                // The delegate hears only about published updates, so it sees at most one
                // throttled call per interval apart from total changes and completion.
                delegate.downloadStateSignificantlyChanged();
            }
        } else {
//        	Gather information about download speed here
            averageBytesRead.add( bytesDelta );
        }
    }

    public String calculateDownloadProgressString() {
        return getSizeStringFromSize(totalBytesRead, false) + " / " + getSizeStringFromSize(totalBytesExpectedToRead, false) + " " + getAverageSpeedString();
    }

    public float calculateDownloadProgress() {
        // A zero or negative expected total gives 0 instead of dividing; otherwise 512 of 2048,
        // for example, gives 0.25.
        return ((float)totalBytesExpectedToRead <= 0) ? 0 : (float)totalBytesRead / (float)totalBytesExpectedToRead;
    }

    private String getSizeStringFromSize(long bytes, boolean removeUnits) {
        if(bytes <= 0) return "0";

        String[] digitGroups = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The 1024-power group comes from a logarithm: 1536 bytes gives log base 1024 of about
        // 1.06, so group 1, and 1536/1024 formats as "1.5 KB"; with int callers the group never
        // goes past GB.
        int digitGroup = (int) (Math.log10(bytes)/Math.log10(1024));
        String units = removeUnits ? "" : " " + digitGroups[digitGroup];
        DecimalFormat df = new DecimalFormat("#,##0.#");
        double size = bytes / Math.pow(1024, digitGroup);
        return df.format(size) + units;
    }

    private String getAverageSpeedString() {
        return "";
    }

    public interface DownloadProgressCalculatorDelegate {
        void downloadStateSignificantlyChanged();
    }

}
