// Stand-in for Piano's user package: the subscriptions a user holds for a service. The stand-in client refuses every
// login and answers no packages, so none is ever made.
package eu.pianomedia.data;

import java.util.List;

public class UserPackage {
    private List<Subscription> mSubscriptions;

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }
}
