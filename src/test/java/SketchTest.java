/*
 * Drives the sketch's two Processing windows without showing the plot. Each applet draws into an
 * off-screen Java2D renderer, `frame` forces one draw, and mouse and key events are posted as
 * Processing events. Results are read back from pixels with `get()` and from the sketch's fields.
 * `startPlot` runs `setup()` through window 1, which opens window 2. `startNetwork` builds window
 * 2 alone from the parsed table. `lineColour` and `lit` turn pixels into checks on line colour and
 * on whether text appeared.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives both windows through the sketch's own setup(), draw() and event handlers, each on an
 * off-screen renderer, with the data in data/. Needs a display (xvfb-run on a server).
 */
public class SketchTest {
  /**
   * Working directory, used as `sketchPath` so `loadStrings` and the PDF writers resolve files
   * from the project root and its data folder.
   */
  static final String ROOT = new File("").getAbsolutePath();
  /**
   * JUnit makes a new test instance per method, so each test starts from a fresh sketch with no
   * axes moved or removed.
   */
  combined_applets_02_29_2012 sketch = new combined_applets_02_29_2012();
  /**
   * Set only by `startNetwork`; plot tests reach window 2 through `sketch.NetModelsWindow`
   * instead.
   */
  combined_applets_02_29_2012.secondApplet net;

  /**
   * The renderer is marked primary and assigned to `p.g` directly, so `handleDraw` paints into it
   * and `get()` reads it back without the applet ever being shown.
   */
  static void offscreen(PApplet p, int w, int h) {
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(p);
    g.setPrimary(true);
    g.setSize(w, h);
    p.g = g;
    p.sketchPath = ROOT;
  }

  /**
   * `redraw()` requests a frame and `handleDraw()` runs it now, on the test thread.
   */
  static void frame(PApplet p) {
    p.redraw();
    p.handleDraw();
  }

  static void mouse(PApplet p, int action, int x, int y, int button) {
    // Arguments are native event, time, action, modifiers, x, y, button and click count; a null
    // native event and zero modifiers are enough for the sketch's handlers.
    p.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
  }

  static void click(PApplet p, int x, int y, int button) {
    mouse(p, MouseEvent.PRESS, x, y, button);
    mouse(p, MouseEvent.RELEASE, x, y, button);
  }

  static void key(PApplet p, char k) {
    // Both `key` and `keyCode` get the same char, so handlers testing either one see the letter.
    p.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, k));
  }

  /**
   * Counts pixels in the half-open box [x0,x1)×[y0,y1) whose RGB is non-zero, ignoring alpha, so
   * anything drawn on the black background counts; e.g. the 56×25 name area has at most 1400.
   */
  static int lit(PApplet p, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if ((p.get(x, y) & 0xFFFFFF) != 0) n++;
    return n;
  }

  /** Window 1 as main() starts it: setup() runs on the first frame and opens window 2. */
  void startPlot() throws InterruptedException {
    offscreen(sketch, 1200, 700);
    frame(sketch);
    // Window 2 runs on its own thread; this polls up to 250 × 20 ms = 5 s for its first frame so
    // later assertions about it do not race.
    for (int i = 0; i < 250 && sketch.NetModelsWindow.frameCount < 1; i++) Thread.sleep(20);
    // A second frame draws the plot after setup has finished and window 2 exists.
    frame(sketch);
  }

  /** Window 2 on its own, after the table is read as setup() reads it, showing model 1. */
  void startNetwork() {
    sketch.sketchPath = ROOT;
    // Parses the table into the sketch's shared fields first, because the inner applet reads them
    // while drawing.
    sketch.Arrange_tsv_data(sketch.loadStrings("FinalData.txt"));
    // An inner-class instance, so it reads and writes the same sketch fields as window 1.
    net = sketch.new secondApplet();
    offscreen(net, 750, 750);
    frame(net);
    // Indices are 0-based, so 0 selects model 1.
    net.recieveCurrModels(new ArrayList<Integer>(Arrays.asList(0)));
    frame(net);
  }

  /** Colour of a model's line 20 px right of the axis in slot a. */
  int lineColour(int model, int a) {
    combined_applets_02_29_2012.Axis from = sketch.thisMap.get(sketch.AxesNames.get(a));
    combined_applets_02_29_2012.Axis to = sketch.thisMap.get(sketch.AxesNames.get(a + 1));
    // Linear interpolation between the two axes. With y 100 on one axis, y 200 on the next, and
    // centres 272 px apart, 100 + 100·20/272 ≈ 107.35, which rounds to row 107.
    float y = from.axisYvals[model] + (to.axisYvals[model] - from.axisYvals[model]) * 20f / (to.axisCenter - from.axisCenter);
    return sketch.get(from.axisCenter + 20, Math.round(y));
  }

  /**
   * Extract the red and blue bytes of an ARGB int; 0xFF969696 gives 150 for each.
   */
  static int red(int c) { return (c >> 16) & 255; }
  static int blue(int c) { return c & 255; }

  @After
  public void closeNetworkWindow() {
    // Tests that only call `startNetwork` may leave this null.
    if (sketch.NetModelsWindow != null) {
      // Stops window 2's drawing before its frame is disposed, so windows do not pile up across
      // tests.
      sketch.NetModelsWindow.finished = true;
      ((Frame) sketch.NetModelsWindow.getParent()).dispose();
    }
  }

  /**
   * With five axes, the centres are 10, 282, 554, 826 and 1098, which the pixel coordinates in
   * these tests assume.
   */
  @Test
  public void startOpensBothWindowsAndColoursLinesByFirstAxis() throws Exception {
    startPlot();
    Frame second = (Frame) sketch.NetModelsWindow.getParent();
    assertEquals("NetModels Applet", second.getTitle());
    assertTrue(second.isVisible() && sketch.NetModelsWindow.frameCount > 0);
    // Model 1 is the first axis's minimum, model 6 its maximum.
    assertTrue(red(lineColour(0, 0)) > 100 && blue(lineColour(0, 0)) < 30);
    assertTrue(blue(lineColour(5, 0)) > 100 && red(lineColour(5, 0)) < 30);
  }

  @Test
  public void hoverShowsAxisNameAndModelValue() throws Exception {
    // Before hovering, the name area above the Edges axis has no lit pixels.
    startPlot();
    int nameArea = lit(sketch, 554, 60, 610, 85);
    int valueArea = lit(sketch, 556, 343, 600, 353);
    assertEquals(0, nameArea);
    mouse(sketch, MouseEvent.MOVE, 556, 353, 0);  // model 6 meets the Edges axis at y 353
    frame(sketch);
    assertTrue(lit(sketch, 554, 60, 610, 85) > 20);
    // Hovering must add more than 10 lit pixels beside the point, so a value label appears and not
    // just a highlighted line.
    assertTrue(lit(sketch, 556, 343, 600, 353) > valueArea + 10);
  }

  @Test
  public void leftClickOnAxisMakesItTheReference() throws Exception {
    startPlot();
    assertTrue(blue(lineColour(4, 0)) > red(lineColour(4, 0)));
    // x 283 is on the Error axis at 282. A frame runs between press and release so the sketch sees
    // them as two separate frames.
    mouse(sketch, MouseEvent.PRESS, 283, 300, PApplet.LEFT);
    frame(sketch);
    mouse(sketch, MouseEvent.RELEASE, 283, 300, PApplet.LEFT);
    frame(sketch);
    assertEquals("Error", sketch.refAxisLabel);
    // Model 5 has the lowest error, so it now draws red.
    assertTrue(red(lineColour(4, 0)) > 100 && blue(lineColour(4, 0)) < 30);
  }

  @Test
  public void leftDragMovesAxisAndSwapsOnceWithEachNeighbourPassed() throws Exception {
    // The MOVE and its frame put the mouse over Edges before the press, so the press grabs that
    // axis.
    startPlot();
    mouse(sketch, MouseEvent.MOVE, 554, 300, 0);
    frame(sketch);
    mouse(sketch, MouseEvent.PRESS, 554, 300, PApplet.LEFT);
    // Several drag events between two frames, past the right neighbour.
    for (int x : new int[] { 600, 700, 850, 900 }) mouse(sketch, MouseEvent.DRAG, x, 300, PApplet.LEFT);
    frame(sketch);
    assertEquals(Arrays.asList("Lambda", "Error", "BIC", "Edges", "Stability"), sketch.AxesNames);
    assertEquals(900, sketch.thisMap.get("Edges").axisCenter);
    // BIC keeps its centre of 826 after the swap instead of taking the slot Edges left.
    assertEquals(826, sketch.thisMap.get("BIC").axisCenter);
    // Back left, past BIC, then just past Error: the neighbour stays within 10 px of the mouse.
    for (int x : new int[] { 700, 600, 275 }) mouse(sketch, MouseEvent.DRAG, x, 300, PApplet.LEFT);
    frame(sketch);
    // The final step to 270 moves Edges past Error at 282, giving the order checked below.
    mouse(sketch, MouseEvent.DRAG, 270, 300, PApplet.LEFT);
    frame(sketch);
    assertEquals(Arrays.asList("Lambda", "Edges", "Error", "BIC", "Stability"), sketch.AxesNames);
    assertEquals(270, sketch.thisMap.get("Edges").axisCenter);
    assertEquals(282, sketch.thisMap.get("Error").axisCenter);
    mouse(sketch, MouseEvent.RELEASE, 270, 300, PApplet.LEFT);
    // The end axes have a neighbour on one side only.
    for (int x : new int[] { 1098, 10 }) {
      mouse(sketch, MouseEvent.MOVE, x, 300, 0);
      frame(sketch);
      mouse(sketch, MouseEvent.PRESS, x, 300, PApplet.LEFT);
      mouse(sketch, MouseEvent.DRAG, x + 5, 300, PApplet.LEFT);
      mouse(sketch, MouseEvent.RELEASE, x + 5, 300, PApplet.LEFT);
      frame(sketch);
    }
    assertEquals(1103, sketch.thisMap.get("Stability").axisCenter);
    assertEquals(15, sketch.thisMap.get("Lambda").axisCenter);
  }

  /**
   * A right-button drag draws a selection box. A frame runs after the drag and after the release
   * so the sketch handles each on its own frame.
   */
  void box(int x0, int y0, int x1, int y1) {
    mouse(sketch, MouseEvent.PRESS, x0, y0, PApplet.RIGHT);
    mouse(sketch, MouseEvent.DRAG, x1, y1, PApplet.RIGHT);
    frame(sketch);
    mouse(sketch, MouseEvent.RELEASE, x1, y1, PApplet.RIGHT);
    frame(sketch);
  }

  @Test
  public void rightDragBoxSelectsModelsAndSendsThemToTheNetwork() throws Exception {
    startPlot();
    ArrayList<Integer> none = new ArrayList<Integer>();
    // x 400–500 lies between Error (282) and Edges (554), so no axis is inside the box.
    box(400, 95, 500, 360);  // between two axes: no selection
    assertEquals(none, sketch.NetModelsWindow.ModelsInclude);
    box(530, 95, 580, 360);  // across Edges, where models 2, 4 and 6 lie above y 360
    // Indices are 0-based: 1, 3, 5 are models 2, 4 and 6.
    assertEquals(Arrays.asList(1, 3, 5), sketch.ModelsInBounds);
    // Window 2 gets the same list object, not a copy, so later changes to the selection reach it
    // directly.
    assertSame(sketch.ModelsInBounds, sketch.NetModelsWindow.ModelsInclude);
    frame(sketch);
    int c = lineColour(1, 0);
    // Selected lines draw near white, with every channel above 150.
    assertTrue(red(c) > 150 && blue(c) > 150 && ((c >> 8) & 255) > 150);
    box(400, 540, 500, 600);  // between two axes again: the selection stays
    assertEquals(Arrays.asList(1, 3, 5), sketch.NetModelsWindow.ModelsInclude);
    // The box crosses Edges below every line. A new selection replaces the old one even when it is
    // empty.
    box(530, 560, 580, 600);  // below every line: an empty selection
    assertEquals(none, sketch.NetModelsWindow.ModelsInclude);
  }

  @Test
  public void keyDRemovesAxisUnderMouse() throws Exception {
    startPlot();
    // x 10 is on the Lambda axis, the reference axis at the start.
    mouse(sketch, MouseEvent.MOVE, 10, 300, 0);
    frame(sketch);
    key(sketch, 'd');
    frame(sketch);
    assertEquals(Arrays.asList("Error", "Edges", "BIC", "Stability"), sketch.AxesNames);
    // Removing the reference axis hands the role to another axis, here Error.
    assertEquals("Error", sketch.refAxisLabel);
    mouse(sketch, MouseEvent.MOVE, 1098, 300, 0);
    frame(sketch);
    key(sketch, 'd');
    frame(sketch);
    assertEquals(Arrays.asList("Error", "Edges", "BIC"), sketch.AxesNames);
    assertEquals("BIC", sketch.refAxisLabel);
    // The last axis is kept.
    for (int i = 0; i < 3; i++) {
      key(sketch, 'd');
      frame(sketch);
    }
    assertEquals(Arrays.asList("Error"), sketch.AxesNames);
  }

  @Test
  public void keyCWritesPlotPdf() throws Exception {
    File pdf = new File(ROOT, "parallel_coord_snapshot.pdf");
    // Deleting first means a non-zero `length()` proves this run wrote the file; a missing file
    // has length 0.
    pdf.delete();
    startPlot();
    key(sketch, 'c');
    frame(sketch);
    assertTrue(pdf.length() > 0);
  }

  @Test
  public void loadsTableNodesAndModels() {
    startNetwork();
    assertEquals(6, sketch.NumModels);
    assertEquals(Arrays.asList("Lambda", "Error", "Edges", "BIC", "Stability"), sketch.AxesNames);
    assertEquals(4, sketch.ModelIndices[3]);
    assertEquals(57f, sketch.allData[3][2], 0);
    assertEquals("egfr_py992", sketch.mapIndexLabel.get("2"));
    assertEquals(667f, (Float) sketch.nodeInitialX.get("egfr_py992"), 0);
    // The file list is static and looked up by name, so the test does not depend on its order.
    int w1 = combined_applets_02_29_2012.ImportModels.indexOf("W_1.txt");
    assertTrue(combined_applets_02_29_2012.ImportModels.contains("W_6.txt"));
    assertEquals(-0.53f, sketch.allModels[w1][1][12], 0);
    assertEquals(0.95f, sketch.maxPosStrength, 0);
  }

  @Test
  public void drawsEdgesBeyondBoundAndNodesOfSelectedModel() throws Exception {
    startNetwork();
    // Counts the weights in W_1.txt, split on single spaces, whose magnitude is above 0.4;
    // `edgeCount` must match exactly.
    long beyond = Arrays.stream(sketch.loadStrings("W_1.txt")).flatMap(l -> Arrays.stream(l.split(" ")))
        .filter(v -> Math.abs(Float.parseFloat(v)) > 0.4f).count();
    assertEquals(beyond, sketch.edgeCount);
    combined_applets_02_29_2012.Node egfr = sketch.findNode("EGFR_pY992");
    assertEquals(441f, egfr.y, 0);
    // A node pixel near EGFR's centre (667, 441) draws grey 150,150,150.
    assertEquals(0xFF969696, net.get(667, 433));
    // A weak negative weight beside a strong positive one still draws in the negative colour.
    sketch.maxPosStrength = 1.6f;
    sketch.addEdge("EGFR_pY992", "STAT3_pY705", -0.45f);
    combined_applets_02_29_2012.Edge weak = sketch.edges[sketch.edgeCount - 1];
    net.drawEdge(weak);
    assertEquals(PApplet.lerpColor(combined_applets_02_29_2012.colorZero, combined_applets_02_29_2012.colorNeg,
        weak.colorVal, PApplet.HSB), net.g.strokeColor);
    // Model 7 has no weight file: it draws no edges, and model 1 beside it still draws.
    sketch.Arrange_tsv_data(new String[] { "Model\tError", "7\t0.5", "1\t0.6" });
    net.recieveCurrModels(new ArrayList<Integer>(Arrays.asList(0, 1)));
    frame(net);
    assertEquals(beyond, sketch.edgeCount);
  }

  @Test
  public void leftDragMovesNodeAndRightClickNamesIt() throws Exception {
    startNetwork();
    // The press is 2 px from EGFR's centre at 667,441. After the drag, the node lands exactly on
    // the release point.
    mouse(net, MouseEvent.PRESS, 665, 440, PApplet.LEFT);
    mouse(net, MouseEvent.DRAG, 500, 520, PApplet.LEFT);
    mouse(net, MouseEvent.RELEASE, 500, 520, PApplet.LEFT);
    combined_applets_02_29_2012.Node egfr = sketch.findNode("egfr_py992");
    assertEquals(500f, egfr.x, 0);
    assertEquals(520f, egfr.y, 0);
    click(net, 502, 518, PApplet.RIGHT);
    frame(net);
    assertEquals("the selected node = egfr_py992", sketch.userMessage);
    // The message text lights more than 50 pixels in the top-left strip.
    assertTrue(lit(net, 50, 8, 200, 22) > 50);
  }

  @Test
  public void keyQThenTwoRightClickedNodesSetSourceAndTarget() throws Exception {
    startNetwork();
    key(net, 'q');
    assertTrue(sketch.selectingPath);
    // The first right-click after 'q' fills the source.
    click(net, 667, 441, PApplet.RIGHT);
    // A click with no node nearby leaves the target empty and keeps path selection on.
    click(net, 5, 740, PApplet.RIGHT);  // no node within reach
    assertArrayEquals(new String[] { "egfr_py992", "" }, sketch.selectedPath);
    combined_applets_02_29_2012.Node target = (combined_applets_02_29_2012.Node) sketch.nodeTable.get("stat3_py705");
    // The target's own coordinates, so the click lands on it; filling the target ends path
    // selection.
    click(net, (int) target.x, (int) target.y, PApplet.RIGHT);
    assertArrayEquals(new String[] { "egfr_py992", "stat3_py705" }, sketch.selectedPath);
    assertFalse(sketch.selectingPath);
  }

  @Test
  public void keyRWritesNetworkPdf() throws Exception {
    File pdf = new File(ROOT, "NetViewer.pdf");
    pdf.delete();
    startNetwork();
    // The network PDF is written on the frame after 'r', like the plot PDF after 'c'.
    key(net, 'r');
    frame(net);
    assertTrue(pdf.length() > 0);
  }
}
