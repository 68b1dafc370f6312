/*
 * Tests the timeliner_pde sketch, started as Processing's launcher starts it, inside a Probe
 * subclass that runs a frame only when a test asks for one. frame() queues a FutureTask. The
 * sketch thread's draw() takes it from the queue and sets the clock. It then runs the optional
 * before hook, drawSketch() and the after hook, so sketch state is read on the sketch's own
 * thread. All tests share the one static probe, so lifetimes and starttime carry over from earlier
 * frames. The last test instead runs the sketch in a separate JVM.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.*;

import org.junit.*;

import processing.core.PApplet;
import processing.core.PVector;
import processing.opengl.PShader;

// The sketch as Processing's launcher starts it from main(), in a subclass whose clock (millis())
// stands still in each frame at the time that a test asks for.
public class timeliner_pdeTest {

  /**
   * Records what the sketch does: the clock seen by millis(), the last string drawn, and the
   * filtered pixels of a test square.
   */
  static class Probe extends timeliner_pde {
    final BlockingQueue<Runnable> frames = new LinkedBlockingQueue<Runnable>();
    volatile int clock;
    /**
     * Stays -1 until a frame at 110000 ms or later runs while firsttime is set.
     */
    int firstPrincess = -1;
    String shown;
    boolean square;
    int[] filtered;

    public int millis() { return clock; }

    /**
     * Left empty so that an exit by the sketch does not end the JVM that is running the tests.
     */
    protected void exitActual() { }

    // Frames run only when a test asks for one.
    public void draw() {
      Runnable frame = frames.poll();
      if (frame != null) frame.run();
    }

    void drawSketch() {
      // Read before super.draw(), so the clock recorded is the one at which the sketch first sees
      // firsttime set.
      if (firsttime && clock >= 110000) firstPrincess = clock;
      super.draw();
    }

    public void text(String str, float x, float y) {
      shown = str;
      super.text(str, x, y);
    }

    // When asked, the frame to filter is a white square on black, and the filtered frame is kept.
    public void filter(PShader shader) {
      if (square) {
        background(0);
        fill(255);
        rect(width / 4, height / 4, width / 2, height / 2);
      }
      super.filter(shader);
      if (square) {
        loadPixels();
        // Cloned because the next frame reuses the pixels array.
        filtered = pixels.clone();
        // Cleared so that only this one frame is replaced by the square.
        square = false;
      }
    }
  }

  static Probe probe;
  static int[] firstAges;
  static boolean playingBefore, playingAfter;

  // Runs one frame of the sketch at the clock given, with before and after on the sketch's thread.
  static void frame(final int clock, final Runnable before, final Runnable after) throws Exception {
    FutureTask<Void> frame = new FutureTask<Void>(() -> {
      probe.clock = clock;
      if (before != null) before.run();
      probe.drawSketch();
      if (after != null) after.run();
    }, null);
    probe.frames.add(frame);
    // An assertion failing on the sketch thread comes back from get() as an ExecutionException, so
    // the test fails.
    frame.get(5, TimeUnit.MINUTES);
  }

  static PVector[] copy(PVector[] v) {
    PVector[] c = new PVector[v.length];
    for (int i = 0; i < v.length; i++) c[i] = v[i].get();
    return c;
  }

  @BeforeClass
  public static void start() throws Exception {
    // Skips every test when the machine is not amd64.
    Assume.assumeTrue("JOGL 2.1.5-01 has no linux-aarch64 natives: P3D cannot open here",
        "amd64".equals(System.getProperty("os.arch")));
    probe = new Probe();
    PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "timeliner_pde" }, probe);
    // At clock 0, the ages and player state are captured before the first frame is drawn, and the
    // player state again after it.
    frame(0, () -> {
      firstAges = probe.lifetimes.clone();
      playingBefore = probe.player.isPlaying();
    }, () -> playingAfter = probe.player.isPlaying());
  }

  @Test
  public void setupLoadsTheDataAndTheFirstFramePlays() {
    assertNotNull(probe.font);
    assertTrue(probe.text.length >= 16);
    assertTrue(probe.sprite.width > 0);
    assertNotNull(probe.toon);
    assertEquals(10000, firstAges.length);
    // Particle i starts at age -(i / 10); for example, particle 25 starts at -2.
    for (int i = 0; i < firstAges.length; i++) assertEquals(-(i / 10), firstAges[i]);
    assertFalse(playingBefore);
    assertTrue(playingAfter);
  }

  @Test
  public void colordreamAgesRespawnsAndMovesTheParticles() throws Exception {
    final int clock = 30000;
    final int[][] ages = new int[1][];
    final PVector[][] before = new PVector[2][];
    final int[][] shot = new int[1][];
    frame(clock, () -> {
      // Setting particle 5 one step short of the end makes it wrap to 0 in this frame, so the
      // respawn branch is checked.
      probe.lifetimes[5] = probe.partLifetime - 1;
      ages[0] = probe.lifetimes.clone();
      before[0] = copy(probe.positions);
      before[1] = copy(probe.velocities);
    }, () -> {
      probe.loadPixels();
      shot[0] = probe.pixels.clone();
    });
    assertEquals(0, probe.lifetimes[5]);
    for (int i = 0; i < ages[0].length; i++) {
      // Negative ages stay negative under %, so -3 becomes -2, and such particles fall through
      // both checks.
      int age = (ages[0][i] + 1) % probe.partLifetime;
      assertEquals(age, probe.lifetimes[i]);
      PVector p = probe.positions[i], v = probe.velocities[i];
      if (age == 0) {
        assertEquals(probe.width / 2, p.x, 0);
        assertEquals(probe.height / 2, p.y, 0);
        // Respawned particles head at the angle clock * 0.01, here 300 radians.
        assertEquals(PApplet.cos(clock * 0.01f), v.x, 1e-5f);
        assertEquals(PApplet.sin(clock * 0.01f), v.y, 1e-5f);
      } else if (age > 0) {
        assertEquals(before[0][i].x + before[1][i].x, p.x, 1e-4f);
        assertEquals(before[0][i].y + before[1][i].y, p.y, 1e-4f);
      }
    }
    boolean drawn = false;
    // Passes if any pixel in the right half of any row is not black.
    for (int i = 0; i < shot[0].length; i++) drawn |= i % probe.width >= probe.width / 2 && (shot[0][i] & 0xFFFFFF) != 0;
    assertTrue("particles drawn", drawn);
  }

  @Test
  public void princessTakesStarttimeOnceAndCirclesTheCentre() throws Exception {
    frame(120000, null, null);
    float start = probe.starttime;
    assertEquals(probe.firstPrincess, start, 0);
    frame(125000, null, null);
    assertEquals(start, probe.starttime, 0);
    // Converts milliseconds to seconds; a start of 120000 gives t = 5.
    float t = (125000 - start) * 0.001f;
    for (int i = 0; i < probe.lifetimes.length; i++) {
      if (probe.lifetimes[i] < 0) continue;
      assertEquals(probe.positions[i].x + PApplet.cos(t) * probe.width / 16, probe.varpos[i].x, 1e-3f);
      assertEquals(probe.positions[i].y + PApplet.sin(t) * probe.height / 16, probe.varpos[i].y, 1e-3f);
    }
  }

  @Test
  public void textChangesEveryTenSecondsUpToLineFifteen() throws Exception {
    // At 25 s the sketch shows text[2], and at 200 s text[15], because lines past fifteen are
    // never reached.
    frame(25000, null, null);
    assertEquals(probe.text[2], probe.shown);
    frame(200000, null, null);
    assertEquals(probe.text[15], probe.shown);
  }

  @Test
  public void edgesTurnFlatAreasBlack() throws Exception {
    frame(60000, () -> probe.square = true, null);
    int w = probe.width, h = probe.height, edge = 0;
    int[] p = probe.filtered;
    assertEquals("inside the square", 0, p[h / 2 * w + w / 2] & 0xFFFFFF);
    assertEquals("outside the square", 0, p[h / 2 * w + w - 10] & 0xFFFFFF);
    // Scans the blue channel within 2 pixels of the square's left edge, on the middle row.
    for (int x = w / 4 - 2; x <= w / 4 + 2; x++) edge = Math.max(edge, p[h / 2 * w + x] & 0xFF);
    assertTrue("edge of the square", edge > 32);
  }

  // A short silent track in the working folder's data/ stands in for music.mp3.
  @Test
  public void exitsWithCodeZeroWhenTheTrackEnds() throws Exception {
    long started = System.currentTimeMillis();
    // Running from src/test/end makes the sketch load that folder's data/ and lets the test read
    // its exit code.
    Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "timeliner_pde").directory(new File("src/test/end")).inheritIO().start();
    try {
      assertTrue("exits by itself", run.waitFor(5, TimeUnit.MINUTES));
      assertEquals(0, run.exitValue());
      assertTrue("plays the 8 s track", System.currentTimeMillis() - started >= 8000);
    } finally {
      // Kills the process if it is still alive after a failed wait.
      run.destroyForcibly();
    }
  }
}
