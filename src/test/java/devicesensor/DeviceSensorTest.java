/*
 * Runs DeviceSensor end to end in a separate JVM, started in a fresh temporary folder that holds
 * the given config.json, and checks its combined stdout and stderr. run gathers output on a
 * background thread while the calling thread polls for the expected text. It then appends the exit
 * status only if the program ended on its own, and kills the program in every case. assertInOrder
 * checks that the expected fragments occur in order.
 */
package devicesensor;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Runs the program as users do: java with DeviceSensor, in a folder holding the test's config.json. */
public class DeviceSensorTest {

    /** Output of a run, read until it holds expected or the program ends, within 20 s; then its exit status, if it ended. */
    static String run(String config, String expected) throws Exception {
        Path dir = Files.createTempDirectory("devicesensor");
        if (config != null) {
            Files.write(dir.resolve("config.json"), config.getBytes("UTF-8"));
        }
        // Uses the same Java installation and class path as the running test, so the child sees
        // the same classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "devicesensor.DeviceSensor").directory(dir.toFile()).redirectErrorStream(true).start();
        // StringBuffer is synchronized, so the reader thread can append while this thread searches
        // it.
        StringBuffer output = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // the process was ended
            }
        });
        reader.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Stops when the text appears, when the output stream closes, or after 20 s.
        while (output.indexOf(expected) < 0 && reader.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A run stopped by found text or by the deadline gets no "exit" line.
        if (!reader.isAlive() && process.waitFor(5, TimeUnit.SECONDS)) {
            output.append("exit ").append(process.exitValue()).append('\n');
        }
        process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        reader.join(5000);
        return output.toString();
    }

    static void assertInOrder(String output, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Each search starts at the previous match, so the parts must occur in the given
            // order.
            at = output.indexOf(part, at);
            assertTrue("expected " + part + " in turn in:\n" + output, at >= 0);
        }
    }

    @Test
    public void pollsEachDeviceInTurnAndWrapsRound() throws Exception {
        String config = "{\"timeout\": 300, \"baud\": 19200, \"sleep\": 0, \"devices\": ["
                + "{\"name\": \"Meter\", \"imei\": \"356938035643809\", \"wait\": 0},"
                + "{\"name\": \"Silent\", \"imei\": \"12345\", \"wait\": 0}]}";
        // "count=2" shows only once Meter is asked again, after Silent's turn, proving the wrap.
        String output = run(config, "count=2");
        assertInOrder(output, "Meter[356938035643809]", "{imei=356938035643809, baud=19200, count=1}",
                "Response Time: ", "Silent[12345]", "Get fail: 1", "Response Time: ", "Data: {imei=12345}",
                "Meter[356938035643809]", "{imei=356938035643809, baud=19200, count=2}");
    }

    @Test
    public void endsWithAMessageOnEachConfigProblem() throws Exception {
        String[][] cases = {
            {null, "Config file load fail"},
            {"{\"baud\": 9600,", "Config file parse json fail"},
            {"{\"timeout\": 100, \"baud\": 4800, \"sleep\": 0, \"devices\": []}", "Baud not valid"},
            {"{\"timeout\": 100, \"baud\": 115200, \"sleep\": 0, \"devices\": []}", "Not found device for test"},
            {"null", "Not found config data"},
        };
        for (String[] c : cases) {
            // Waiting for "exit " lets run return only after the program ends.
            assertInOrder(run(c[0], "exit "), c[1], "exit 1");
        }
    }
}
