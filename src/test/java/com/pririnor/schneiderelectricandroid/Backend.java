/*
 * Links Robolectric tests to a locally running Parse server. waitUntil is the one polling loop
 * that the other waits build on: it drains the main looper so callbacks that Parse posts from its
 * own threads can run. Two REST helpers talk to the server directly over HTTP, one reading data
 * with the master key and one logging out the current session. The mail helpers read a JSON-lines
 * file kept in the same run directory.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helpers for the local backend (stubs/parse-server/start.sh must be running): the seeded
 * user, and a wait that runs the main looper while Parse answers on its own threads.
 */
public final class Backend {

    public static final String USER_EMAIL = "cliente@cotise.test";
    public static final String USER_PASSWORD = "Cotise2024";

    /**
     * Upper bound for every waitUntil: 20 seconds.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final String SERVER_URL = "http://127.0.0.1:1337/parse";
    /**
     * A relative path, so tests must run with the project root as the working directory.
     */
    private static final Path RUN_DIR = Paths.get("stubs", "parse-server", "run");

    private Backend() {
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idles first, so results already posted to the main thread run before the check. A
            // condition that is already true returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true at the deadline still
            // passes. fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // The short sleep gives Parse's threads time to post without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that must not come. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Reuses waitUntil so the looper keeps running, and the condition turns true only when the
        // time is up. Because of waitUntil's limit, millis must stay under 20000 or the wait fails
        // first.
        waitUntil("the time to pass", () -> System.currentTimeMillis() >= end);
    }

    public static ParseUser logInSeededUser() throws ParseException {
        return ParseUser.logIn(USER_EMAIL, USER_PASSWORD);
    }

    /** GETs a REST path of the backend with the master key, as a test looks behind the app. */
    public static JSONObject masterGet(String path) throws IOException, JSONException {
        // The path is appended as is, so it must begin with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key",
                new String(Files.readAllBytes(RUN_DIR.resolve("master-key")), StandardCharsets.UTF_8).trim());
        // getInputStream throws an IOException on an error status, so a failed request ends as an
        // exception rather than an error body.
        try (InputStream body = connection.getInputStream()) {
            return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Ends the current user's session on the server, as when it expires: the app keeps its token,
     * and its next calls fail.
     */
    public static void expireSession() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
        // Uses the token held by the app's Parse SDK, so a user must be logged in. The SDK keeps
        // its own copy of the token.
        connection.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        // getResponseCode sends the request. Any status other than 200 is reported as an
        // IOException carrying the code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Logout answered " + connection.getResponseCode());
        }
    }

    /** How many mails the mail stand-in has written so far. */
    public static int mailCount() throws IOException {
        Path mails = RUN_DIR.resolve("mails.jsonl");
        // A missing file counts as zero, so a count taken before any mail is sent is 0.
        return Files.exists(mails) ? Files.readAllLines(mails).size() : 0;
    }

    /**
     * Waits for a mail to the address, written after the first {@code since} mails, and returns
     * the link in it that contains {@code linkPart}.
     */
    public static String linkOfMailTo(String email, String linkPart, int since) {
        // linkPart is inserted as a regular expression, so metacharacters in it match loosely. A
        // match runs from http up to the next whitespace.
        Pattern link = Pattern.compile("http\\S*" + linkPart + "\\S*");
        // A one-element array lets the lambda hand its match out.
        String[] found = new String[1];
        waitUntil("a mail to " + email, () -> {
            try {
                List<String> mails = Files.readAllLines(RUN_DIR.resolve("mails.jsonl"));
                // Skips the first since lines, clamped to the file's size. For example, since 3
                // with 2 lines read gives an empty sublist, and the wait polls again.
                for (String line : mails.subList(Math.min(since, mails.size()), mails.size())) {
                    JSONObject mail = new JSONObject(line);
                    Matcher matcher = link.matcher(mail.getString("text"));
                    // The last matching mail in the file wins, and once found is set it stays set
                    // across polls.
                    if (mail.getString("to").equals(email) && matcher.find()) {
                        found[0] = matcher.group();
                    }
                }
                return found[0] != null;
            } catch (IOException | JSONException e) {
                // A missing file or a half-written line counts as not yet, so the wait retries.
                return false;
            }
        });
        return found[0];
    }
}
