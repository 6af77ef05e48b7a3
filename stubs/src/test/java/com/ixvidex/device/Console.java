// The start on this machine: the phone stand-in (Device) runs MainActivity under Robolectric and
// takes commands from standard input, one a line, printing the screen after each:
//   tap ID | tap X Y | drag ID1 ID2 | back | wait MS | quit
package com.ixvidex.device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Robolectric's main thread keeps the JVM up.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = Device.start();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!device.ended() && (line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            try {
                if (w[0].equals("quit")) break;
                else if (w[0].equals("tap") && w.length == 3) device.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                else if (w[0].equals("tap") && w.length == 2) device.tap(w[1]);
                else if (w[0].equals("drag") && w.length == 3) device.drag(w[1], w[2]);
                else if (w[0].equals("back")) device.back();
                else if (w[0].equals("wait") && w.length == 2) device.waitMs(Long.parseLong(w[1]));
                else if (!w[0].isEmpty()) System.out.println("commands: tap ID | tap X Y | drag ID1 ID2 | back | wait MS | quit");
                // Animations settle before the screen is shown.
                device.waitMs(400);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
            System.out.print(device.screen());
        }
    }
}
