/*
 * Starts the club server as a separate java process and reuses it while it is alive. A daemon
 * thread copies each line of the server's merged output into a synchronized console list that
 * tests can wait on. The process and the console list are kept in system properties. server() must
 * have run before any HTTP helper is used. member() builds an account by posting register,
 * validate-code and password requests in that order, taking the code from the console. loggedIn()
 * stores that account in default shared preferences, and launch() starts the splash and follows it
 * into MainActivity.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the club server stand-in (stubs/server) as a process whose console the tests read,
 * the main looper run until Volley's answers have come, and members made through the server.
 */
final class Club {

    /**
     * These are keys into the JVM-wide system properties. Because the values live there rather
     * than in static fields of this class, every Robolectric class loader finds the same Process
     * and console list.
     */
    private static final String PROCESS = "club.server.process";
    private static final String CONSOLE = "club.server.console";

    /** Starts the server once per JVM (the handle outlives Robolectric's class loaders). */
    @SuppressWarnings("unchecked")
    static synchronized List<String> server() throws Exception {
        // A live process is returned together with its console. A dead one, for example after
        // stopServer, falls through, and a new process and list replace both properties.
        Process running = (Process) System.getProperties().get(PROCESS);
        if (running != null && running.isAlive()) {
            return (List<String>) System.getProperties().get(CONSOLE);
        }
        // Stderr is merged into stdout, so startup errors also reach the console list and appear
        // in the assertion message below.
        Process process = new ProcessBuilder("java", "stubs/server/ClubServer.java", "8093").redirectErrorStream(true).start();
        // The reader thread appends while test threads read. Any iteration therefore has to hold
        // the list's lock, as consoleLine does.
        List<String> console = Collections.synchronizedList(new ArrayList<String>());
        // Drains the output for as long as the stream is open, so the child never stalls on a full
        // pipe. The loop ends when the process exits, and read errors end it silently.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon thread, the reader never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.getProperties().put(PROCESS, process);
        System.getProperties().put(CONSOLE, console);
        // Waits up to 400 × 25 ms = 10 s for the ready line or an early exit. waitFor never fails
        // by itself: an exited process fails the assertion with the console in its message, while
        // a live one that has not yet printed the line is still returned.
        waitFor(() -> console.contains("listening on 8093") || !process.isAlive());
        assertTrue("club server did not start: " + console, process.isAlive());
        return console;
    }

    /**
     * Waiting for exit means the port is released before the caller continues, and the next
     * server() call sees a dead process and starts a fresh one. server() must have run first, or
     * the property is null.
     */
    static void stopServer() throws Exception {
        Process process = (Process) System.getProperties().get(PROCESS);
        process.destroy();
        process.waitFor();
    }

    /** The last console line starting with prefix, waiting for it to come. */
    static String consoleLine(String prefix) throws Exception {
        // Going through server() may restart a dead process, so the scan can run over a new, empty
        // console.
        List<String> console = server();
        // A one-element array lets the lambda hand its result back to the method.
        String[] found = new String[1];
        // Each pass rescans the whole list, so found ends as the last matching line; two code
        // lines for one email yield the later one. If nothing matches within 10 s, the method
        // returns null.
        waitFor(() -> {
            // Iterating a synchronizedList requires holding its lock while the reader thread
            // appends.
            synchronized (console) {
                for (String line : console) {
                    if (line.startsWith(prefix)) {
                        found[0] = line;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper (where Volley delivers) until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Runs at most 400 rounds with a 25 ms sleep, about 10 s. Each round idles the main looper
        // first, so that responses posted from Volley's threads are delivered before the condition
        // is checked.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        // Unlike waitFor, running out of time here fails the test.
        fail("condition not met in time");
    }

    /**
     * Checks the condition before each sleep and returns quietly either way; callers judge the
     * outcome themselves.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // Rethrowing unchecked lets the BooleanSupplier loops call sleep without a throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the UTF-8 body, and the reply is parsed
     * as a JSON object. A non-2xx status makes getInputStream throw an IOException.
     */
    static JSONObject post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8093" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new member with a password, made through the server; returns {id, email, password}. */
    static String[] member() throws Exception {
        server();
        // The nanoTime suffix gives each run a fresh email, so registration is never refused as a
        // repeat.
        String email = "socio" + System.nanoTime() + "@example.com";
        String id = post("/api/register", "{\"nombre\":\"Ana\",\"apellidos\":\"Puig\",\"telefono\":\"600\",\"email\":\""
                + email + "\",\"fields\":{\"101\":\"X1\"}}").getString("id");
        // The greedy .* removes everything up to the last ": ", so a line "code for e: C" leaves
        // just "C".
        String code = consoleLine("code for " + email).replaceAll(".*: ", "");
        // The JSON replies of these two posts are discarded. An error status still throws from
        // post.
        post("/api/validatecode", "{\"id\":\"" + id + "\",\"code\":\"" + code + "\"}");
        post("/api/password", "{\"id\":\"" + id + "\",\"password\":\"secreto1\"}");
        return new String[]{id, email, "secreto1"};
    }

    /** Starts the app from its launcher intent and returns the MainActivity that the splash opens. */
    static MainActivity launch() throws Exception {
        server();
        // The package's launcher intent is the one the manifest declares, and SplashActivity is
        // built with it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // Idles the looper until the splash has recorded a started activity. The assignment inside
        // the lambda keeps that intent.
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // MainActivity is built from the captured intent, so the extras the splash set reach it.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Stores a member's session as login does. */
    static String[] loggedIn() throws Exception {
        String[] member = member();
        // commit() writes synchronously, so the three keys are in place before launch() reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Email", member[1]).putString("Password", member[2]).putString("IdUsuario", member[0]).commit();
        return member;
    }
}
