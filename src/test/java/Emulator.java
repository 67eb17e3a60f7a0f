import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator 2.0.4 run headless in the test JVM, as org.microemu.app.Headless does, but returning. */
public final class Emulator
{
	private static Common common;
	private static final NoUiDisplayComponent display = new NoUiDisplayComponent();
	private static final Set<Integer> held = new LinkedHashSet<Integer>();
	private static volatile Throwable failure;
	private static MIDlet midlet;

	/** Starts the MIDlet with empty record stores; a MIDlet still running is destroyed first. */
	public static synchronized void start(String midletClass)
	{
		stop();
		if (Emulator.common != null)
		{
			clearRecordStores();
		}
		restart(midletClass);
	}

	/** Destroys the running MIDlet (destroyApp(true)), as starting another does. */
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

	/** Starts the MIDlet again, keeping the record stores of the one before. */
	public static synchronized void restart(String midletClass)
	{
		if (Emulator.common == null)
		{
			System.setProperty("java.awt.headless", "true");
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> Emulator.failure = e);
			Emulator.common = new Common(new EmulatorContext()
			{
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return Emulator.display; }
				public InputMethod getDeviceInputMethod() { return this.inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return this.deviceDisplay; }
				public FontManager getDeviceFontManager() { return this.fontManager; }
				public java.io.InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			});
		}
		for (Integer key : Emulator.held)
		{
			// else the next press of that key would reach the game as keyRepeated
			send(key, false);
		}
		Emulator.held.clear();
		Emulator.failure = null;
		// --quit is never given: with it, notifyDestroyed calls System.exit(0)
		Emulator.common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		Emulator.common.initMIDlet(true);
		MIDlet started = MIDletBridge.getCurrentMIDlet();
		if (started == null || !started.getClass().getName().equals(midletClass))
		{
			throw new AssertionError("MIDlet " + midletClass + " did not start (see the log above)", Emulator.failure);
		}
		Emulator.midlet = started;
		flush();
	}

	/** Clears the in-memory record stores. */
	public static void clearRecordStores()
	{
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
	}

	/** Presses a key as the phone's button with that key code (-6, -7, -5, -1..-4, '0'..'9', '*', '#'). */
	public static void press(int key)
	{
		Emulator.held.add(key);
		send(key, true);
		flush();
	}

	/** Releases a key; the device has repeat events, so microemu delivers the release 50 ms later on a timer. */
	public static void release(int key)
	{
		Emulator.held.remove(key);
		send(key, false);
		sleep(100);
		flush();
	}

	/** Presses and releases a key. */
	public static void key(int key)
	{
		press(key);
		release(key);
	}

	/** The Displayable on the screen, or null. */
	public static Displayable current()
	{
		DisplayAccess access = access();
		return access == null ? null : access.getCurrent();
	}

	/** A copy of the whole screen (176x220 on the default device), or null when nothing was painted yet. */
	public static BufferedImage screen()
	{
		final BufferedImage[] copy = new BufferedImage[1];
		run(() ->
		{
			J2SEMutableImage image = (J2SEMutableImage) Emulator.display.getDisplayImage();
			if (image != null)
			{
				copy[0] = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = copy[0].getGraphics();
				g.drawImage(image.getImage(), 0, 0, null);
				g.dispose();
			}
		});
		return copy[0];
	}

	/** The screen's pixels as 0xFFRRGGBB, row by row, or null. */
	public static int[] pixels()
	{
		BufferedImage image = screen();
		return image == null ? null : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** True once the MIDlet started last called notifyDestroyed (or was destroyed). */
	public static boolean destroyed()
	{
		return Emulator.midlet != null && MIDletBridge.getMIDletContext(Emulator.midlet) == null;
	}

	/** Waits up to ms for the condition, for what the game's own threads do. */
	public static boolean waitFor(BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			sleep(20);
		}
		return true;
	}

	/** Waits until the event thread has run all that was queued, and the paints that this queued. */
	public static void flush()
	{
		run(() -> { });
		run(() -> { });
	}

	private static void run(Runnable task)
	{
		DisplayAccess access = access();
		if (access == null || destroyed())
		{
			task.run();
		}
		else
		{
			CountDownLatch done = new CountDownLatch(1);
			access.getDisplay().callSerially(() -> { try { task.run(); } finally { done.countDown(); } });
			long end = System.currentTimeMillis() + 5000;
			// an uncaught exception ends the event thread; notifyDestroyed ends it too
			while (done.getCount() > 0 && Emulator.failure == null && !destroyed())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("event thread did not answer in 5 s");
				}
				sleep(5);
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

	/** The path of a click on the skin's button: J2SEInputMethod, then Display's queue, then the event thread. */
	private static void send(int key, boolean down)
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object button : DeviceFactory.getDevice().getButtons())
		{
			if (((J2SEButton) button).getKeyCode() == key)
			{
				if (down)
				{
					input.buttonPressed((J2SEButton) button, '\0');
				}
				else
				{
					input.buttonReleased((J2SEButton) button, '\0');
				}
				return;
			}
		}
		throw new IllegalArgumentException("no button with key code " + key);
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
