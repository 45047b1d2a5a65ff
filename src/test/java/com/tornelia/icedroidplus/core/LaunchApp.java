/*
 * Boots the app under Robolectric for one device shape, taps through the steps given in system
 * properties, then dumps whatever window ends up on top. LaunchSupport does the work: open
 * launches and taps, follow lets the reached screen keep loading for a fixed time, and window
 * picks a showing dialog over the activity. printTree and writePng render that same root, so the
 * text dump and the image describe one window. The qualifiers and the server settings must be in
 * place before open builds the first activity.
 */
package com.tornelia.icedroidplus.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import standin.StandInServer;
import standin.device.AndroidKeyStoreProvider;

/**
 * The start command (README): the app under Robolectric, from its Application and the manifest's launcher
 * activity, against the stand-in servers. {@code -Dlaunch.device=phone|tablet} (default phone);
 * {@code -Dlaunch.open="Menu > Row > Button"} taps on from the home screen, step by step, to a job's screen;
 * {@code -Dlaunch.setting=key=value,key=value} changes the stand-in property's settings first (e.g. dashboard=true).
 * Prints the view tree of the screen reached (or the dialog over it) and writes it as a PNG
 * (app/target/launch-DEVICE.png). The guest's welcome video counts as seen (it plays on the first start only).
 * Not a test: surefire's default includes do not match it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String device = System.getProperty("launch.device", "phone");
        // Resource qualifiers: tablet gets a landscape 1280x800 mdpi configuration and anything
        // else a portrait 411dp-wide xhdpi phone. An unknown device name therefore falls back to
        // the phone, yet still names the PNG.
        RuntimeEnvironment.setQualifiers("tablet".equals(device) ? "sw800dp-w1280dp-h800dp-land-mdpi" : "sw411dp-w411dp-h820dp-port-xhdpi");
        AndroidKeyStoreProvider.install();
        StandInServer server = StandInServer.startAll();
        for (String setting : System.getProperty("launch.setting", "").split(",")) {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" sets a to "b=c"; an
            // entry without '=' is skipped.
            String[] pair = setting.split("=", 2);
            if (pair.length == 2) server.property.setting(pair[0], pair[1]);
        }
        System.out.println("stand-in servers at " + server.baseUrl());
        String steps = System.getProperty("launch.open", "");
        // A predicate that always holds returns as soon as the last step's screen is up.
        Activity screen = LaunchSupport.open(server, steps, activity -> true);
        // the screen's images and content, as they come in
        long end = System.currentTimeMillis() + 3000;
        // The deadline is wall-clock time, not looper time: follow keeps starting any app screen
        // the current one asks for and idles the paused looper until three real seconds pass.
        screen = LaunchSupport.follow(screen, activity -> System.currentTimeMillis() > end);
        // startNext only consumes intents for this package, so anything still queued here leads
        // outside the app.
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (outside != null) {
            System.out.println("opened outside the app: " + outside);
        }
        View window = LaunchSupport.window(screen);
        StringBuilder tree = new StringBuilder();
        LaunchSupport.printTree(window, "", tree);
        // The decor view comparison tells whether window chose a dialog over the activity.
        System.out.println("screen: " + screen.getClass().getName() + (window == screen.getWindow().getDecorView() ? "" : " (dialog shown)"));
        System.out.println(tree);
        File png = LaunchSupport.writePng(window, new File("target/launch-" + device + ".png").getAbsoluteFile());
        System.out.println("PNG: " + png);
        server.stop();
    }
}
