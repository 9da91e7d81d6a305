/*
 * Runs the country lookup and the whole speed test end to end against a StandInServer on local
 * port 80, which answers from a GeoIP table file, then checks which host was tested and what
 * readings appear. runTest builds the server first and then the activity, waits until country is
 * set, presses start, and waits until the button is enabled again. idleUntil keeps pumping the
 * main looper so that results posted to it are handled. stopServer runs after each test and frees
 * the port for the next.
 */
package who.use.my.wifi.appcompany.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import who.use.my.wifi.appcompany.R;

/** The country lookup and the speed test against the stand-in server on 127.0.0.1 port 80. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {

    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the main looper run until done holds, for a minute at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline fails the test by assertion instead of hanging. Each 20 ms sleep lets other
        // threads progress before the queued main-thread tasks run.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts on Wi-Fi with the server answering from the table, presses start and waits for the end. */
    private SpeedTest_Activity runTest(Path table) throws Exception {
        server = new StandInServer(table, 80);
        SpeedTestActivityTest.connectWifi();
        SpeedTest_Activity activity = Robolectric.buildActivity(SpeedTest_Activity.class).setup().get();
        // Start is pressed only after the lookup has filled country, so the host choice reflects
        // the lookup.
        idleUntil(() -> !activity.country.isEmpty());

        Button button = activity.findViewById(R.id.buttonTest);
        button.performClick();
        // While the test runs, the button is disabled and reads testing; when it is enabled again
        // the run has ended, and it then reads test_again.
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.testing), button.getText().toString());
        idleUntil(button::isEnabled);
        assertEquals(activity.getString(R.string.test_again), button.getText().toString());
        return activity;
    }

    private static double reading(SpeedTest_Activity activity, int id) {
        return Double.parseDouble(((TextView) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void startButtonTestsAgainstTheHostOfTheCallersCountry() throws Exception {
        // Against stubs/geoip.txt, every speed-test request must reach the unitedstates host;
        // comparing sets ignores how many requests there were.
        SpeedTest_Activity activity = runTest(Paths.get("stubs/geoip.txt"));

        assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.unitedstates))),
                new HashSet<>(server.speedTestHosts));
        assertTrue(reading(activity, R.id.textViewDownload) > 0);
        assertTrue(reading(activity, R.id.textViewUpload) > 0);
        String dmb = ((TextView) activity.findViewById(R.id.txt_dmb)).getText().toString();
        String umb = ((TextView) activity.findViewById(R.id.txt_umb)).getText().toString();
        // The download unit label has a leading space and the upload label has none, so each list
        // matches its own form.
        assertTrue(dmb, Arrays.asList(" bits/sec", " Kbps", " Mbps").contains(dmb));
        assertTrue(umb, Arrays.asList("bits/sec", "Kbps", "Mbps").contains(umb));
    }

    @Test
    public void unknownCountryTestsAgainstTheOtherHost() throws Exception {
        Path table = Files.createTempFile("geoip", ".txt");
        // A country with no entry in the server list makes the run use the other host.
        Files.write(table, "127.0.0.1 Atlantis\n".getBytes());
        SpeedTest_Activity activity = runTest(table);
        Files.delete(table);

        assertEquals(activity.getString(R.string.other), server.speedTestHosts.get(0));
    }

    @Test
    public void failedLookupTestsAgainstTheOtherHost() throws Exception {
        // With an empty table, start is pressed without waiting for a country, and the run still
        // goes to the other host.
        Path table = Files.createTempFile("geoip", ".txt");
        server = new StandInServer(table, 80);
        SpeedTestActivityTest.connectWifi();
        SpeedTest_Activity activity = Robolectric.buildActivity(SpeedTest_Activity.class).setup().get();
        Button button = activity.findViewById(R.id.buttonTest);
        button.performClick();
        idleUntil(button::isEnabled);
        Files.delete(table);

        assertEquals(activity.getString(R.string.other), server.speedTestHosts.get(0));
    }

    @Test
    public void withNothingListeningTheTestFailsAndTheButtonComesBack() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so both tests meet a refused connection and throw IOException.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        SpeedTestMini mini = new SpeedTestMini("127.0.0.1", port);
        assertThrows(IOException.class, mini::doDownloadtest);
        assertThrows(IOException.class, mini::doUploadtest);

        SpeedTestActivityTest.connectWifi();
        SpeedTest_Activity activity = Robolectric.buildActivity(SpeedTest_Activity.class).setup().get();
        Button button = activity.findViewById(R.id.buttonTest);
        // No server runs here either, so the failed run must still bring the button back enabled,
        // reading test_again.
        button.performClick();
        idleUntil(button::isEnabled);
        assertEquals(activity.getString(R.string.test_again), button.getText().toString());
    }
}
