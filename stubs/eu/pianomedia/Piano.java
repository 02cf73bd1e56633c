// Stand-in for the Piano sign-in and subscription service client. There is no Piano service here: it refuses
// every login, so no user is ever logged in and user packages never grant a subscription. Each answer comes later
// on the main looper, as the service's would.
package eu.pianomedia;

import android.os.Handler;
import android.os.Looper;

import eu.pianomedia.data.UserPackage;
import eu.pianomedia.exceptions.PianoInvalidArgumentsException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Piano {
    private static Piano sInstance;
    private static String sBasePath;

    private final Logger logger = LoggerFactory.getLogger(Piano.class);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public enum LoginResult {
        LOGGED, LOGGED_OUT, ERROR
    }

    public enum UserPackagesResult {
        OK, ERROR
    }

    public interface LoginHandler {
        void onLoginResult(LoginResult loginResult, Exception e);
    }

    public interface UserPackagesHandler {
        void onUserPackagesResult(UserPackagesResult result, ArrayList<UserPackage> packages, Exception e);
    }

    public static void setBasePath(String basePath) {
        sBasePath = basePath;
    }

    public static synchronized Piano getInstance() {
        if (sInstance == null) {
            sInstance = new Piano();
        }
        return sInstance;
    }

    /** Refuses the login: the handler gets LoginResult.ERROR. */
    public void logUserIn(String username, String password, final LoginHandler handler) {
        // The password is never read here, whereas the real client sends both credentials to the
        // Piano service.
        logger.info("Piano login of " + username + " at " + sBasePath + " refused");
        mMainHandler.post(() -> handler.onLoginResult(LoginResult.ERROR, null));
    }

    public void logUserOut(final LoginHandler handler) {
        mMainHandler.post(() -> handler.onLoginResult(LoginResult.LOGGED_OUT, null));
    }

    /** No user is logged in, so there are no packages: the handler gets UserPackagesResult.ERROR. */
    public void userPackages(String serviceId, final UserPackagesHandler handler) throws PianoInvalidArgumentsException {
        if (serviceId == null || serviceId.isEmpty() || handler == null) {
            throw new PianoInvalidArgumentsException("serviceId and handler are required");
        }
        mMainHandler.post(() -> handler.onUserPackagesResult(UserPackagesResult.ERROR, null,
                new IllegalStateException("No user is logged in")));
    }
}
