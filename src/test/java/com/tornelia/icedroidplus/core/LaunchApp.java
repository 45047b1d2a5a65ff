package com.tornelia.icedroidplus.core;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import standin.StandInServer;

/**
 * The start command (README): the app under Robolectric, from its Application and the manifest's launcher
 * activity, against the stand-in servers. {@code -Dlaunch.device=phone|tablet} (default phone). Prints the
 * home screen's view tree and writes it as a PNG (app/target/launch-DEVICE.png). Not a test: surefire's
 * default includes do not match it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String device = System.getProperty("launch.device", "phone");
        RuntimeEnvironment.setQualifiers("tablet".equals(device) ? "sw800dp-w1280dp-h800dp-land-mdpi" : "sw411dp-w411dp-h820dp-port-xhdpi");
        StandInServer server = StandInServer.startAll();
        System.out.println("stand-in servers at " + server.baseUrl());
        Activity home = LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
        // the images of the home screen and its menus, as they come in
        long end = System.currentTimeMillis() + 3000;
        LaunchSupport.waitFor(() -> System.currentTimeMillis() > end);
        StringBuilder tree = new StringBuilder();
        LaunchSupport.printTree(home.getWindow().getDecorView(), "", tree);
        System.out.println("screen: " + home.getClass().getName());
        System.out.println(tree);
        File png = LaunchSupport.writePng(home, new File("target/launch-" + device + ".png").getAbsoluteFile());
        System.out.println("PNG: " + png);
        server.stop();
    }
}
