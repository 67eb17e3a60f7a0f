import java.awt.image.BufferedImage;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator 2.0.4 run in the test JVM as org.microemu.app.Headless runs it, but returning. */
public final class Emulator
{
	private static Common common;
	private static final Set<Integer> held = new LinkedHashSet<Integer>();
	private static volatile Throwable failure;
	private static MIDlet midlet;

	/** Starts the MIDlet with empty record stores; a MIDlet still running is destroyed first. */
	public static void start(String midletClass)
	{
		launch(midletClass, true);
	}

	/** The same, keeping the record stores. */
	public static void restart(String midletClass)
	{
		launch(midletClass, false);
	}

	private static synchronized void launch(String midletClass, boolean fresh)
	{
		if (Emulator.common == null)
		{
			System.setProperty("java.awt.headless", "true");
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Emulator.failure = e);
			new Headless();
			Emulator.common = (Common) MIDletBridge.getMicroEmulator();
		}
		releaseHeld();
		stop();
		Emulator.failure = null;
		// never --quit: with it notifyDestroyed calls System.exit(0)
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass));
		Emulator.common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (fresh)
		{
			((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		}
		Emulator.common.initMIDlet(true);
		Emulator.midlet = MIDletBridge.getCurrentMIDlet();
		if (Emulator.midlet == null || !Emulator.midlet.getClass().getName().equals(midletClass))
		{
			throw new AssertionError("MIDlet " + midletClass + " did not start, see the log", Emulator.failure);
		}
		flush();
	}

	/** Destroys the running MIDlet with destroyApp(true). */
	public static synchronized void stop()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null && !destroyed())
		{
			try
			{
				access.destroyApp(true);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Presses the phone's button with this key code: -6, -7, -5, -1..-4, '0'..'9', '*', '#'. */
	public static void press(int key)
	{
		Emulator.held.add(key);
		send(key, true);
		flush();
	}

	/** Releases it; this device has repeat events, so microemu sends keyReleased 50 ms later from a timer. */
	public static void release(int key)
	{
		Emulator.held.remove(key);
		send(key, false);
		sleep(100);
		flush();
	}

	public static void key(int key)
	{
		press(key);
		release(key);
	}

	/** Display.getCurrent() of the running MIDlet (after notifyDestroyed, of microemu's launcher). */
	public static Displayable current()
	{
		DisplayAccess access = access();
		return access == null ? null : access.getCurrent();
	}

	/** A copy of the screen as last painted, 176x220 on the default device; null before the first paint. */
	public static BufferedImage screen()
	{
		BufferedImage[] copy = new BufferedImage[1];
		run(() ->
		{
			MutableImage image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
			BufferedImage shown = image == null ? null : (BufferedImage) ((J2SEMutableImage) image).getImage();
			copy[0] = shown == null ? null : new BufferedImage(shown.getColorModel(), shown.copyData(null), false, null);
		});
		return copy[0];
	}

	/** True once the MIDlet started last has called notifyDestroyed or been stopped. */
	public static boolean destroyed()
	{
		return Emulator.midlet != null && MIDletBridge.getMIDletContext(Emulator.midlet) == null;
	}

	/** Waits up to ms for what the game's own threads do. */
	public static boolean waitFor(BooleanSupplier condition, long ms)
	{
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); sleep(20))
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
		}
		return true;
	}

	/** Waits until the event thread has run what was queued and the repaints that this queued. */
	public static void flush()
	{
		run(() -> { });
		run(() -> { });
	}

	/** Runs the task on the event thread; an exception there, uncaught, ends that thread. */
	private static void run(Runnable task)
	{
		DisplayAccess access = access();
		CountDownLatch done = new CountDownLatch(1);
		if (access == null || destroyed())
		{
			task.run();
		}
		else
		{
			access.getDisplay().callSerially(() -> { task.run(); done.countDown(); });
		}
		for (long end = System.currentTimeMillis() + 5000; access != null && done.getCount() > 0 && Emulator.failure == null && !destroyed(); sleep(5))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("event thread busy or gone for 5 s");
			}
		}
		if (Emulator.failure != null)
		{
			throw new AssertionError("uncaught in the MIDlet: " + Emulator.failure, Emulator.failure);
		}
	}

	private static DisplayAccess access()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	/** A key left down would reach the next MIDlet as keyRepeated, or its late keyReleased would. */
	private static void releaseHeld()
	{
		Emulator.held.forEach(key -> send(key, false));
		sleep(Emulator.held.isEmpty() ? 0 : 100);
		Emulator.held.clear();
	}

	/** A click on the skin's button: J2SEInputMethod, the Display's event queue, then the event thread. */
	private static void send(int key, boolean down)
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		List<J2SEButton> buttons = DeviceFactory.getDevice().getButtons();
		J2SEButton button = buttons.stream().filter(b -> b.getKeyCode() == key).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no button with key code " + key));
		if (down)
			input.buttonPressed(button, '\0');
		else
			input.buttonReleased(button, '\0');
	}

	private static void sleep(long ms)
	{
		LockSupport.parkNanos(ms * 1000000L);
	}
}
