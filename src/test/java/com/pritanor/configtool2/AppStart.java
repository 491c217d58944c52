package com.pritanor.configtool2;

import cmcc.router.Router;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric with the router stand-in up (unless -Drouter=off), grants the
 * camera permission and prints the screen; then, for each step of -Dtaps (a word to tap, a link to click,
 * or "wifi": the phone joins the router's WiFi), takes it and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServerSocket router = "off".equals(System.getProperty("router")) ? null : Router.start();
        Host host = new Host();
        host.answerPermission(true);
        System.out.println("\n" + host.screen());
        for (String step : System.getProperty("taps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            if (!step.equals("wifi")) {
                host.tap(step);
            } else if (router == null) {
                router = Router.start();
            }
            System.out.println("\n> " + step + "\n" + host.screen());
        }
        if (router != null) {
            router.close();
        }
    }
}
