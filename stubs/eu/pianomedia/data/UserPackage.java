// Stand-in for Piano's user package: the subscriptions a user holds for a service.
package eu.pianomedia.data;

import java.util.List;

public class UserPackage {
    private final List<Subscription> mSubscriptions;

    public UserPackage(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }
}
