/*
 * Runs the demo jar in its own JVM on port 0, reads the printed address from its log, then drives
 * the login form over HTTP with one cookie jar. The fields address and page carry state between
 * the test and submit: each submit posts against the form of the last page and replaces page with
 * the response. The test sends a wrong password, then the right one, then a logout, and checks the
 * page text after each.
 */
package biz.fenrevo.authentication.shiro.web.demo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Starts the demo as its README says, on a free port, and uses the login page as a browser does.
 */
class WebDemoIT {

    /**
     * The CookieManager keeps the session cookie between requests, and NORMAL redirects let a
     * redirecting login end on its target page, with the redirect kept in previousResponse.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private URI address;

    private HttpResponse<String> page;

    /**
     * Copies the view state from the current page into the posted form, so the post belongs to the
     * form that page showed; fails with the page body if none is found. Fields must already be
     * URL-encoded, e.g. "+" for a space.
     */
    private void submit(final String fields) throws Exception {
        Matcher viewState = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"")
                .matcher(page.body());
        assertTrue(viewState.find(), page.body());
        String form = "login=login&" + fields + "&javax.faces.ViewState="
                + URLEncoder.encode(viewState.group(1), StandardCharsets.UTF_8);
        page = http.send(HttpRequest.newBuilder(address.resolve("index.xhtml"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void logsInAndOutThroughTheLoginPage() throws Exception {
        File jar = new File(WebDemo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File log = new File("target/web-demo-it.log");
        // Port 0 lets Jetty pick a free port; all output goes to the log file, where the printed
        // line gives the real address.
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dport=0", "-jar",
                jar.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            Pattern started = Pattern.compile("Web demo: (\\S+)");
            // Polls the log every 100 ms for at most 600 tries, about one minute, and stops early
            // once the process has exited.
            for (int i = 0; address == null && i < 600 && demo.isAlive(); i++) {
                Matcher matcher = started.matcher(Files.readString(log.toPath()));
                if (matcher.find()) {
                    address = URI.create(matcher.group(1));
                } else {
                    Thread.sleep(100);
                }
            }
            assertNotNull(address, "no address printed, see " + log);
            page = http.send(HttpRequest.newBuilder(address).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("Log in"), page.body());

            submit("login:principal=user&login:credential=wrong&login:submit=Log+in");
            assertTrue(page.body().contains("Login failed!"), page.body());

            submit("login:principal=user&login:credential=user&login:submit=Log+in");
            // A previous response shows that the successful login answered with a redirect before
            // the final page.
            assertTrue(page.previousResponse().isPresent(), "redirected to the url");
            assertTrue(page.body().contains("user logged in"), page.body());

            submit("login:logout=Log+out");
            assertTrue(page.body().contains("Log in"), page.body());
            assertFalse(page.body().contains("logged in"), page.body());
        } finally {
            // Stops the demo even when an assert fails, and waits for the process to exit before
            // the test ends.
            demo.destroy();
            demo.waitFor();
        }
    }
}
