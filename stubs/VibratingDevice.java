/*
 * The phone's vibrator: part of the phone's stand-in, MicroEmulator 2.0.4, whose own device
 * (org.microemu.device.j2se.J2SEDevice) has none, its vibrate always answering false, so the game
 * would never offer vibration. stubs/device.xml names this class as its device. It answers true,
 * and for a buzz (a duration above 0; 0 only asks whether the phone vibrates) counts it and
 * prints "vibrate <duration> ms" on standard output, where a player or a test can see it.
 */
import org.microemu.device.j2se.J2SEDevice;

public class VibratingDevice extends J2SEDevice {
    /** The buzzes so far. */
    public static int vibrations;

    public boolean vibrate(int duration) {
        if (duration > 0) {
            vibrations++;
            System.out.println("vibrate " + duration + " ms");
        }
        return true;
    }
}
