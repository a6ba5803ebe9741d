/*
 * Drives the Archimedes component end to end through its public fields and Swing controls. Each
 * test starts it, lets the background thread th end by pushing the speed slider up, then checks
 * the fields, the painted pixels or the lines captured from System.out. Standard output is
 * redirected into an in-memory buffer before each test and restored after it. JUnit 4 builds a new
 * instance for each test method, so every test's buffer starts empty. Helpers run on the test
 * thread, except where a dialog or button has to be driven on the event thread.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// One test a job of ../shared/jobs.md, driving the real class as main() or an applet host joins it.
public class ArchimedesTest {

   /**
    * The real stream, kept so restoreOut can put it back; without that, later output would go into
    * a discarded buffer.
    */
   PrintStream out0 = System.out;
   ByteArrayOutputStream out = new ByteArrayOutputStream();

   @Before public void captureOut() {
       // Autoflush makes each println reach the buffer at once, including output from the
       // component's worker thread.
       System.setOut(new PrintStream(out, true));
   }
   @After public void restoreOut() {
       System.setOut(out0);
   }

   // The applet host's part: the no-arg constructor, then init(); the start-up run is sped up.
   static Archimedes start() throws Exception {
       Archimedes app = new Archimedes();
       app.init();
       finish(app);
       return app;
   }

   // Raises the speed until the running computation ends (runC may set the slider back once).
   static void finish(Archimedes app) throws Exception {
       // Loops instead of joining once because the slider may be lowered again; each pass sets it
       // back to 1000 and waits at most 10 ms.
       while (app.th.isAlive()) {
           app.slV.setValue(1000);
           app.th.join(10);
       }
   }

   // Lines printed by calcD, as "delta=… dave=… dstd=…".
   List<String> printed() {
       List<String> lines = new ArrayList<String>();
       // Splits only on \n; trim removes a trailing \r where the line separator is \r\n.
       for (String s : out.toString().split("\n")) if (s.startsWith("delta=")) lines.add(s.trim());
       return lines;
   }

   static BufferedImage paint(Archimedes app) {
       // A 600x400 size puts the panel's centre at (300, 200), which the pixel and zoom checks
       // depend on.
       app.drawPanel.setSize(600, 400);
       BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
       // Paints synchronously into an off-screen image, so the result does not depend on the panel
       // being on screen.
       app.drawPanel.paint(img.getGraphics());
       return img;
   }

   static int count(BufferedImage img, int rgb) {
       int n = 0;
       // Masks off the alpha byte that getRGB returns, so 0xff00aa00 counts as 0x00aa00.
       for (int x = 0; x < img.getWidth(); x++)
           for (int y = 0; y < img.getHeight(); y++)
               if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
       return n;
   }

   // Chooses the custom-angle item and answers its dialog with text, or cancels it when text is null.
   static void customAngle(Archimedes app, String text) throws Exception {
       // Selection is queued on the event thread because the item opens a modal dialog that would
       // block the caller until it closes.
       SwingUtilities.invokeLater(() -> app.cbM.setSelectedIndex(1));
       List<Component> parts = new ArrayList<Component>();
       // Polls every 10 ms for up to 500 tries, about 5 s, until a showing JDialog yields any
       // components.
       for (int i = 0; i < 500 && parts.isEmpty(); i++) {
           Thread.sleep(10);
           for (Window w : Window.getWindows())
               if (w instanceof JDialog && w.isShowing()) collect((JDialog)w, parts);
       }
       assertFalse("input dialog", parts.isEmpty());
       SwingUtilities.invokeAndWait(() -> {
           List<JButton> buttons = new ArrayList<JButton>();
           for (Component part : parts) {
               if (part instanceof JTextField && text != null) ((JTextField)part).setText(text);
               if (part instanceof JButton) buttons.add((JButton)part);
           }
           // Depends on OK coming first and Cancel second in the collected component order.
           buttons.get(text != null ? 0 : 1).doClick();   // OK, Cancel
       });
       SwingUtilities.invokeAndWait(() -> {});            // getM has returned
   }

   static void collect(Container c, List<Component> parts) {
       for (Component part : c.getComponents()) {
           parts.add(part);
           // Recurses depth first, so text fields and buttons inside nested panels are found too.
           if (part instanceof Container) collect((Container)part, parts);
       }
   }

   static void mouse(Archimedes app, int id, int x, int y, int button) {
       // Sent straight to the panel with click count 1 and no modifiers; only the id, position and
       // button vary between calls.
       app.drawPanel.dispatchEvent(new MouseEvent(app.drawPanel, id, System.currentTimeMillis(),
                                                  0, x, y, 1, false, button));
   }

   @Test public void desktopStartOpensWindowAndRunsFirstSpiral() throws Exception {
       // main builds and shows its own frame, which is then found among the showing frames by its
       // exact title.
       Archimedes.main(new String[0]);
       JFrame frame = null;
       for (Frame f : Frame.getFrames())
           if (f.isShowing() && f.getTitle().equals("Archimedes: アルキメデス螺旋を描く [Ver 1.0]"))
               frame = (JFrame)f;
       assertNotNull(frame);
       assertEquals(600, frame.getWidth());
       assertEquals(500, frame.getHeight());
       // The component is expected to be the content pane's first child.
       Archimedes app = (Archimedes)frame.getContentPane().getComponent(0);
       finish(app);
       frame.dispose();
       assertEquals(100, app.nn);
       String first = printed().get(0);
       assertTrue(first, first.startsWith("delta=113.0 dave="));
   }

   @Test public void appletHostGetsSameControlsAndFirstRun() throws Exception {
       Archimedes app = start();
       assertEquals(8, app.topPanel.getComponentCount());
       assertEquals("100", app.cbN.getSelectedItem());
       assertEquals("113 °", app.cbM.getSelectedItem());
       assertTrue(app.chk1.isSelected());
       assertEquals(100, app.nn);
       assertEquals(1, printed().size());
   }

   @Test public void computeAndDisplayAnimatesThenShowsStatistics() throws Exception {
       Archimedes app = start();
       app.slV.setValue(1);                 // 999 ms before each seed
       app.btn1.doClick();
       while (app.nn != 1) Thread.sleep(10);
       // Once nn reaches 1, the first seed is placed and the next 999 ms wait has begun, so the
       // controls are still disabled.
       assertFalse(app.btn1.isEnabled());
       assertFalse(app.cbN.isEnabled());
       assertFalse(app.cbM.isEnabled());
       BufferedImage img = paint(app);      // seed 0, the latest, lies at the centre
       // While the run is going, the newest seed at the centre is pure red; after the run the same
       // pixel is checked to be green.
       assertEquals(0xff0000, img.getRGB(300, 200) & 0xffffff);
       finish(app);
       assertTrue(app.btn1.isEnabled() && app.cbN.isEnabled() && app.cbM.isEnabled());
       assertEquals(100, app.nn);
       // Seed k lies at radius 2k and angle k times delta; for k = 99 that is radius 198 at
       // 113/180·π·99 radians.
       double th = 113 / 180.0 * Math.PI * 99;
       assertEquals(2 * 99 * Math.cos(th), app.xx[99], 1e-9);
       assertEquals(2 * 99 * Math.sin(th), app.yy[99], 1e-9);
       assertEquals(0x00aa00, paint(app).getRGB(300, 200) & 0xffffff);
       // Index 1 because the start-up run printed the first line.
       assertEquals("delta=113.0 dave=27.654 dstd=11.671", printed().get(1));
   }

   @Test public void choosingNHidesPointsUntilButton() throws Exception {
       Archimedes app = start();
       // Choosing N only resets the count; no thread runs until the button is pressed, so no green
       // seed pixels are painted.
       app.cbN.setSelectedItem("10");
       assertEquals(10, app.N);
       assertEquals(0, app.nn);
       assertFalse(app.th.isAlive());
       assertEquals(0, count(paint(app), 0x00aa00));
       app.btn1.doClick();
       finish(app);
       assertEquals(10, app.nn);
   }

   @Test public void angleItemsRecomputeAtOnce() throws Exception {
       Archimedes app = start();
       app.cbM.setSelectedIndex(0);
       finish(app);
       // g is the golden ratio, and 360/g² ≈ 137.508° is the value checked for item 0.
       double g = (1 + Math.sqrt(5)) / 2;
       assertEquals(360 / g / g, app.delta, 1e-12);
       assertEquals(137.508, app.delta, 1e-3);
       app.cbM.setSelectedItem("180 °");
       finish(app);
       assertEquals(180.0, app.delta, 0);
       assertEquals(100, app.nn);
       // Nearly equal distances: the deviation stays a number.
       assertEquals("delta=180.0 dave=3.960 dstd=0.280", printed().get(2));
   }

   @Test public void customAngleSetsDeltaAndCancelKeepsIt() throws Exception {
       Archimedes app = start();
       customAngle(app, "45.5");
       finish(app);
       assertEquals(45.5, app.delta, 0);
       // Seed 1 at radius 2 and angle 45.5° shows that the typed value drove the run.
       assertEquals(2 * Math.cos(45.5 / 180.0 * Math.PI), app.xx[1], 1e-12);
       app.cbM.setSelectedItem("  1 °");
       finish(app);
       Thread before = app.th;
       customAngle(app, null);
       assertEquals(1.0, app.delta, 0);
       // Cancel leaves delta and th untouched, so no new run starts; the three lines come from
       // start-up, 45.5 and 1.
       assertSame(before, app.th);
       assertEquals(3, printed().size());
   }

   @Test public void sweepsPrintAnglesWithLargeMeanDistance() throws Exception {
       Archimedes app = start();
       app.cbN.setSelectedItem("1000");
       // Entering 999 prints 999 and then eight further angles up to 325, while delta itself ends
       // at 359.
       customAngle(app, "999");
       finish(app);
       List<String> lines = printed();
       List<String> deltas = new ArrayList<String>();
       for (String s : lines.subList(1, lines.size())) deltas.add(s.substring(0, s.indexOf(' ')));
       assertEquals("[delta=999.0, delta=35.0, delta=41.0, delta=86.0, delta=175.0, delta=185.0,"
                    + " delta=274.0, delta=319.0, delta=325.0]", deltas.toString());
       assertEquals(359.0, app.delta, 0);

       app.cbN.setSelectedItem("10");
       app.cbM.setSelectedItem("  1 °");
       finish(app);
       // With N = 10, 999.1 leaves delta at 359.9 and seed 1 is placed at that angle.
       customAngle(app, "999.1");
       finish(app);
       assertEquals(359.9, app.delta, 1e-12);
       assertEquals(2 * Math.cos(359.9 / 180.0 * Math.PI), app.xx[1], 1e-12);
   }

   @Test public void trajectoryDrawnOnlyWhileChecked() throws Exception {
       Archimedes app = start();
       // 0xaaaaff is the trajectory colour: it disappears when the box is unchecked, while the
       // green seeds stay.
       assertTrue(count(paint(app), 0xaaaaff) > 0);
       app.chk1.doClick();
       BufferedImage img = paint(app);
       assertEquals(0, count(img, 0xaaaaff));
       assertTrue(count(img, 0x00aa00) > 0);
   }

   @Test public void speedIsReadOnEverySeed() throws Exception {
       Archimedes app = start();
       app.cbN.setSelectedItem("10");
       app.slV.setValue(1);                 // 999 ms a seed: 10 s for the run
       app.btn1.doClick();
       // Half a second into the first 999 ms wait, no seed has been placed yet.
       Thread.sleep(500);
       assertEquals(0, app.nn);
       // Raising the slider during the run must let all ten seeds finish within 3 s, far sooner
       // than the 10 s the slow speed would take.
       app.slV.setValue(1000);
       app.th.join(3000);
       assertFalse(app.th.isAlive());
       assertEquals(10, app.nn);
   }

   @Test public void clicksZoomAboutCursorAndMiddleResets() throws Exception {
       Archimedes app = start();
       paint(app);                          // xc=300, yc=200
       // A left click 100 px right of centre gives scale 1.1 and shift −10, which matches 100·(1 −
       // 1.1).
       mouse(app, MouseEvent.MOUSE_CLICKED, 400, 200, MouseEvent.BUTTON1);
       assertEquals(1.1, app.sf, 1e-12);
       assertEquals(-10, app.ddx);
       assertEquals(0, app.ddy);
       // A right click divides the scale by 1.1: first back to 1.0, then down to 1/1.1.
       mouse(app, MouseEvent.MOUSE_CLICKED, 400, 200, MouseEvent.BUTTON3);
       assertEquals(1.0, app.sf, 1e-12);
       mouse(app, MouseEvent.MOUSE_CLICKED, 100, 100, MouseEvent.BUTTON3);
       assertEquals(1 / 1.1, app.sf, 1e-12);
       // A middle click restores scale 1.0 and both shifts exactly.
       mouse(app, MouseEvent.MOUSE_CLICKED, 10, 10, MouseEvent.BUTTON2);
       assertEquals(1.0, app.sf, 0);
       assertEquals(0, app.ddx);
       assertEquals(0, app.ddy);
   }

   @Test public void dragPansOnlyAfterAllSeeds() throws Exception {
       Archimedes app = new Archimedes();
       app.init();                          // start-up run at speed 10
       while (app.nn < 1) Thread.sleep(5);
       // Pressed and dragged while seeds are still being placed, so the pan must not change.
       mouse(app, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1);
       mouse(app, MouseEvent.MOUSE_DRAGGED, 130, 90, MouseEvent.BUTTON1);
       assertTrue(app.nn < 100);
       assertEquals(0, app.ddx);
       finish(app);
       mouse(app, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1);
       mouse(app, MouseEvent.MOUSE_DRAGGED, 130, 90, MouseEvent.BUTTON1);
       mouse(app, MouseEvent.MOUSE_RELEASED, 130, 90, MouseEvent.BUTTON1);
       // The drag from (100, 100) to (130, 90) becomes the offsets +30 and −10.
       assertEquals(30, app.ddx);
       assertEquals(-10, app.ddy);
       // Every run resets the pan.
       app.btn1.doClick();
       finish(app);
       assertEquals(0, app.ddx);
   }
}
