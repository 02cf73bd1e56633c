// Stand-in for Piano's subscription of a user package, with its dates as "yyyy-MM-dd". The stand-in client grants no
// package, so none is ever made.
package eu.pianomedia.data;

public class Subscription {
    private String mStartDate;
    private String mEndDate;

    public String getStartDate() {
        return mStartDate;
    }

    public String getEndDate() {
        return mEndDate;
    }
}
