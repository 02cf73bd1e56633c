// Stand-in for Piano's subscription of a user package, with its dates as "yyyy-MM-dd".
package eu.pianomedia.data;

public class Subscription {
    private final String mStartDate;
    private final String mEndDate;

    public Subscription(String startDate, String endDate) {
        mStartDate = startDate;
        mEndDate = endDate;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getEndDate() {
        return mEndDate;
    }
}
