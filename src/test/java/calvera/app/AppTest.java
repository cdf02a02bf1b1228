package calvera.app;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppDatabase;
import calvera.app.util.AccountUtil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs in Robolectric against the API stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One server is shared by the whole run. It is started by the first test and never stopped
     * here.
     */
    protected static ApiServer server;
    private static int numbers = 0;
    protected Context context;

    @Before
    public void setUpApp() throws Exception {
        // Port 0 lets the stub pick a free port.
        if (server == null) {
            server = new ApiServer(0);
            server.start();
        }
        // Reset before each test, because tests point the base URL elsewhere.
        ApiUrls.setBaseUrl(server.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
        // Granted up front so that code which checks these permissions does not stop early.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.GET_ACCOUNTS);
    }

    /** AppDatabase's static instance outlives each test's application and database: it is dropped. */
    @Before
    public void dropDatabase() throws Exception {
        // Reads the private field by its name, "instance". Renaming it in AppDatabase breaks every
        // test.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null)
            ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20,000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's queued tasks, so callbacks posted there happen between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // A last check after the deadline. It fails with "timed out" only if the condition still
        // does not hold.
        assertTrue("timed out", condition.call());
    }

    /** A mobile number of its own for each caller, so that the stand-in's users don't meet. */
    protected static synchronized String newMobileNumber() {
        // For example, nanoTime % 100000000 = 12345678 and a counter of 3 give 9000000000 +
        // 123456780 + 3 = 9123456783. For a non-negative nanoTime this stays a 10-digit number
        // starting with 9.
        return String.valueOf(9000000000L + System.nanoTime() % 100000000L * 10 + numbers++ % 10);
    }

    /** Signs a new user in through the app's own requests, as the SMS verification screen does. */
    protected String signIn() throws Exception {
        String mobile = newMobileNumber();
        // Stored before any request, because the account created on verification is named after
        // it.
        MyApplication.getInstance().getPrefs().setMobileNumber(mobile);
        ApiClient apiClient = new ApiClient(context);
        apiClient.requestSmsCode(mobile);
        // The stub holds the code once the SMS request has reached it.
        waitFor(() -> server.codeFor(mobile) != null);
        apiClient.verifyOtp(server.codeFor(mobile), false, "req_register");
        // Done once the account exists, which is all isVerified checks.
        waitFor(() -> AccountUtil.isVerified(context));
        return mobile;
    }
}
