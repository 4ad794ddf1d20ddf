import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs one MIDlet in this JVM, headless, the way the emulator's own headless launcher does:
 * the MIDlet and every class it uses are loaded by the emulator's MIDlet class loader from the
 * given class folders, which rewrites Class.getResourceAsStream (and Thread/Timer) calls.
 *
 * Only one harness can run at a time (the emulator keeps its state in statics).
 */
public final class MidletHarness {
    /**
     * The phone's key codes, as keyPressed passes them to the MIDlet.
     */
    public static final int KEY_FIRE = -5, KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;

    /** What the MIDlet printed (System.out/err, printStackTrace) and the emulator logged. */
    private static final List<String> LOG = java.util.Collections.synchronizedList(new ArrayList<String>());

    static {
        // Before any AWT class is touched: fonts and images work without an X display.
        System.setProperty("java.awt.headless", "true");
        // The MIDlet class loader sends the MIDlet's System.out/err and printStackTrace to the
        // emulator's Logger. Keep them (and print them), but not the line for every class loaded.
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                // DEBUG events and the line for every loaded class are dropped; everything else is
                // kept and printed.
                if (e.getLevel() == LoggingEvent.DEBUG || e.getMessage() != null
                        && e.getMessage().startsWith("Loading MIDlet class")) {
                    return;
                }
                String line = (e.getLevel() == LoggingEvent.ERROR ? "ERROR " : e.getLevel() == LoggingEvent.WARN
                        ? "WARN " : "") + e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : "");
                if (e.getThrowable() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    e.getThrowable().printStackTrace(new java.io.PrintWriter(w));
                    line += "\n" + w;
                }
                LOG.add(line);
                System.out.println("[midlet] " + line);
            }
        });
    }

    /** Lines logged since the last clearLog(); ERROR lines include the MIDlet's printStackTrace. */
    public static List<String> log() {
        // Iterating a synchronizedList needs its lock held, so the copy is made inside it.
        synchronized (LOG) {
            return new ArrayList<String>(LOG);
        }
    }

    public static void clearLog() {
        LOG.clear();
    }

    private final Common common;
    private final EmulatorContext context;
    private final MIDlet midlet;
    private final DisplayAccess displayAccess;

    private MidletHarness(Common common, EmulatorContext context, MIDlet midlet) {
        this.common = common;
        this.context = context;
        this.midlet = midlet;
        // Must come before getDisplayAccess, which needs the MIDlet's Display to exist.
        Display.getDisplay(midlet); // makes the Display if startApp did not
        this.displayAccess = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts with the classes of target/classes and target/test-classes and a new in-memory RMS. */
    public static MidletHarness start(String midletClass) {
        return start(midletClass, null, "target/classes", "target/test-classes");
    }

    /**
     * Starts midletClass, loaded from the given class folders or jars. rms: the record stores to
     * use (e.g. harness.recordStoreManager() of an earlier run, to restart on the same saves),
     * or null for an empty in-memory one. Returns once startApp has returned.
     */
    public static MidletHarness start(String midletClass, RecordStoreManager rms, String... classPath) {
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so they are found in the
                // folders its class loader was given.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // The MIDlet's requests to open a URL are refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        StringBuilder cp = new StringBuilder();
        for (String entry : classPath) {
            // Missing entries are skipped, e.g. target/test-classes before the tests are compiled.
            if (new File(entry).exists()) {
                cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
            }
        }
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        args.add("--appclasspath");
        args.add(cp.toString());
        // The emulator reads the MIDlet class name as the last argument.
        args.add(midletClass); // last
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (rms != null) {
            // Set after initParams, so it replaces the empty store that "--rms memory" created.
            common.setRecordStoreManager(rms);
        }
        // Loads the class through a new MIDletClassLoader, constructs it and calls startApp on
        // this thread. Failures are logged, not thrown: check the result.
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // initMIDlet logs failures instead of throwing, so the running MIDlet's class is checked
        // here.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (current: " + midlet
                    + "); log: " + log());
        }
        return new MidletHarness(common, context, midlet);
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** False once the MIDlet has called notifyDestroyed (the emulator then runs its launcher). */
    public boolean isRunning() {
        // Compared by identity: a restarted or relaunched MIDlet is a different object.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** The MIDlet's Display (kept: Display.getDisplay throws once the MIDlet is destroyed). */
    public Display display() {
        return displayAccess.getDisplay();
    }

    /** The Displayable now shown; null before the first setCurrent. */
    public Displayable current() {
        return displayAccess.getCurrent();
    }

    /** Waits up to timeoutMs until the current Displayable is of the given class name. */
    public Displayable awaitCurrent(String simpleClassName, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getClass().getSimpleName().equals(simpleClassName)) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("current is " + current() + ", not " + simpleClassName);
    }

    /** Queues a key press (J2ME key code, e.g. -5 fire, -6/-7 soft keys, '5' for KEY_NUM5). */
    public void keyPressed(int keyCode) {
        // Keys for a destroyed MIDlet are dropped without error.
        if (isRunning()) {
            displayAccess.keyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (isRunning()) {
            displayAccess.keyReleased(keyCode);
        }
    }

    /** Press, wait until the Canvas has handled it, release, wait again. */
    public void press(int keyCode) throws InterruptedException {
        keyPressed(keyCode);
        sync();
        keyReleased(keyCode);
        sync();
    }

    /**
     * Waits until the event thread has handled every event queued before this call (key events,
     * repaints, callSerially). The game's own threads are not waited for.
     */
    public void sync() throws InterruptedException {
        // callSerially runs after every event queued before it, so the latch opening means they
        // are all handled.
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // After notifyDestroyed the MIDlet's event thread stops and never runs the Runnable.
        for (int i = 0; i < 200 && isRunning(); i++) {
            if (done.await(50, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
        if (isRunning()) {
            throw new AssertionError("event thread did not answer in 10 s");
        }
    }

    /** A copy of the screen as last painted (240x320), taken on the event thread. */
    public BufferedImage screenshot() throws InterruptedException {
        final BufferedImage[] shot = new BufferedImage[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
                    if (screen != null) {
                        BufferedImage src = (BufferedImage) screen.getImage();
                        // Copied on the event thread so the image is not half-painted;
                        // TYPE_INT_RGB drops alpha, so getRGB compares colour only.
                        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(),
                                BufferedImage.TYPE_INT_RGB);
                        copy.getGraphics().drawImage(src, 0, 0, null);
                        shot[0] = copy;
                    }
                } finally {
                    done.countDown();
                }
            }
        });
        // After the 10 s timeout, or with no display image yet, the result is null.
        done.await(10, TimeUnit.SECONDS);
        return shot[0];
    }

    public RecordStoreManager recordStoreManager() {
        return common.getRecordStoreManager();
    }

    /** The records of a record store (index 0 = record id 1), or null if it does not exist. */
    public byte[][] records(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= names[i].equals(name);
        }
        if (!found) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // Record ids start at 1, so the next id minus 1 gives the number of slots; e.g. next
            // id 4 gives 3. Deleted ids stay null.
            byte[][] out = new byte[rs.getNextRecordID() - 1][];
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    out[id - 1] = rs.getRecord(id);
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                    out[id - 1] = null;
                }
            }
            return out;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A class of the MIDlet as the MIDlet sees it (not the copy this test's class loader has). */
    public Class<?> midletClass(String name) throws ClassNotFoundException {
        // false: the class is found without running its static initialisers.
        return Class.forName(name, false, midlet.getClass().getClassLoader());
    }

    /** Reads a field (static when target is a Class of the MIDlet's loader, else of the object). */
    public Object field(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null instance.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Destroys the MIDlet (destroyApp(true)) as the emulator does on exit; no System.exit. */
    public void stop() {
        // Calling stop twice, or after the MIDlet has ended itself, does nothing.
        if (!isRunning()) {
            return; // it called notifyDestroyed, and the emulator destroyed it
        }
        MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
        try {
            ctx.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // the MIDlet refused; it is abandoned anyway
        }
        // Stops the MIDlet's event thread and interrupts the threads it started.
        MIDletBridge.destroyMIDletContext(ctx);
    }
}
