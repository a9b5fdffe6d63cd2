/*
 * Reads a tab-separated table with one row per model and one column per axis, and draws it as a
 * parallel-coordinates plot whose lines are coloured by a chosen reference axis. A right-button
 * box drawn across an axis selects the models whose lines cross it between the box's top and
 * bottom. Those row indices are handed to a second applet in its own frame, which loads node
 * positions from xy.txt and weight matrices from W_n.txt files. Each frame, that applet rebuilds
 * and draws a curved edge for every weight of each selected model whose magnitude exceeds a
 * threshold. Both applets share the outer fields, so Arrange_tsv_data must run before PaCoA builds
 * its axes.
 */
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mskcc.cbio.piclub.model.BPNode;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class combined_applets_02_29_2012 extends PApplet {

/**
 * Set by 'c'; the next draw() is written to a PDF, and the flag is then cleared.
 */
boolean record;
/**
 * Set by 'r' in the second window, and cleared by that window's draw() once one frame has been
 * recorded.
 */
boolean record_net;
int NumColumns;
int NumAxes;
int NumModels;
int widthW;
int heightW;
int axisTop;
int axisBottom;
int axisHeight;
int nearestAxis;
/**
 * Order is the left-to-right drawing order, and each name is a key into the PaCoA map.
 */
ArrayList AxesNames = new ArrayList();
float[][] allData;
/**
 * Model number from column 0 of each row, used to find the matching W_<n>.txt file.
 */
int[] ModelIndices;
PaCoA myPlot;
int refAxisIdx;
int[] blablabla;
/**
 * Set by 'q' in the second window; the next two right-clicks on nodes fill selectedPath with
 * source and target labels.
 */
boolean selectingPath = false;
String[] selectedPath = new String[2];
String userMessage = new String();

String refAxisLabel;


int selectionBoxStartX;
int selectionBoxStartY;
int selectionTop;
int selectionBottom;
int selectionLeft;
int selectionRight;
/**
 * 1-based index of the rightmost axis, in drawing order, lying strictly inside the horizontal span
 * of the right-drag box; 0 means none.
 */
int lastIncludedAxis;
/**
 * Set to 1 by mouseReleased so that the next draw() performs the selection and sends it to the
 * second window.
 */
int mreleased;
ArrayList<Integer> ModelsInBounds = new ArrayList<Integer>();
Map<String, Axis> thisMap;
/**
 * Refreshed every frame, so mouseDragged compares the mouse with the centres from the previous
 * frame.
 */
int[] AxesLocations;
PFrame f2;
secondApplet NetModelsWindow;


static final int numberOfModels = 1000;
static final int numberOfNodes = 28;
/**
 * Only weights with an absolute value above 0.4 become edges; 0.5 is drawn and -0.3 is not.
 */
static final float valueLowerBound = 0.4f;
/**
 * Names of the loaded model files in load order, so a name's position in the list is its first
 * index into allModels.
 */
static final ArrayList ImportModels = new ArrayList();
static final float maxCurve = PI/4;
static final float minCurve = PI/16;
static final int nodeColor = 150;
static final int selectColor = 0xFFFF3030;
static final int fixedColor = 0xFFFF8080;
static final int edgeColor = 209;
static final int colorPos = 0xFFFF0000;
static final int colorZero = 0xFF00FF00;
static final int colorNeg = 0xFF0000FF;
int nodeCount;
Node[] nodes = new Node[100];
HashMap nodeTable = new HashMap();
HashMap nodeInitialX = new HashMap();
HashMap nodeInitialY = new HashMap();
HashMap mapIndexLabel = new HashMap();
/**
 * Holds up to 1000 models of 28 by 28 weights, where row i and column j are nodes i+1 and j+1 in
 * mapIndexLabel.
 */
float[][][] allModels = new float[numberOfModels][numberOfNodes][numberOfNodes];
int[] currentModels = new int[] { 1, 5, 9, 15, 30, 60, 2, 3, 4, 10 };
/**
 * Largest positive and most negative weight over all loaded models; both start at 0, so they never
 * cross zero.
 */
float maxPosStrength = 0;
float maxNegStrength = 0;
int edgeCount;
Edge[] edges = new Edge[500];
PFont font;
Node selection;



public void setup(){

String[] DataLines = loadStrings("FinalData.txt");
println(DataLines[0]);
frameRate(10);
Arrange_tsv_data(DataLines);
widthW = 1200;
heightW = 700;
axisTop = 100;
axisBottom = 550;
// With these values the axes span y = 100 to 550, giving a height of 450 pixels.
axisHeight = (axisBottom - axisTop);

size(widthW, heightW);
background(0);
myPlot = new PaCoA();
refAxisLabel = (String) AxesNames.get(0);
lastIncludedAxis = 0;
  
  
// The frame's constructor assigns NetModelsWindow, which draw() calls once a selection is made.
new PFrame();
}

public void draw(){


if (record){
  beginRecord(PDF, "parallel_coord_snapshot.pdf");
}

background(0);
thisMap = myPlot.getMap();
Axis axis = thisMap.get(refAxisLabel);

int[] axisXvals = new int[NumAxes];
int[] axisYvals = new int[NumAxes];
AxesLocations = new int[NumAxes];

strokeWeight(.5f);
// For each model, every axis is redrawn and its point recorded, and the points are then joined
// into one polyline.
for (int m = 1; m <= NumModels; m++){
  for (int i = 1; i <= NumAxes; i++){
    Axis ThisAxis = thisMap.get(AxesNames.get(i-1));
    ThisAxis.DrawAxis();
    AxesLocations[i-1] = ThisAxis.axisCenter;
    axisXvals[i-1] = ThisAxis.axisCenter;
    axisYvals[i-1] = ThisAxis.axisYvals[m-1];
}
 if(ModelsInBounds.contains(m-1)){
   stroke(255);
 }
 else{
 // Selected models are white; otherwise the colour runs from red at the reference axis's minimum
 // to blue at its maximum.
 stroke(lerpColor(0xFFFF0000, 0xFF0071BC,  axis.axisDataPercents[m-1]));
 } 
  
  noFill();
  strokeWeight(1);
  beginShape();
  for (int i = 1; i <= NumAxes; i++){
   vertex(axisXvals[i-1], axisYvals[i-1]);
}
  endShape();
  
}  


// Labels an axis when the mouse is within 10 pixels of it, and shows the value of any line within
// 2 pixels of the mouse on that axis.
for(int i = 1; i <= NumAxes; i++){
 if (abs(axisXvals[i-1] - mouseX) < 10){ 
   textSize(15);
   text((String)AxesNames.get(i-1), axisXvals[i-1], axisTop - 20);
   // nearestAxis is kept 1-based; mouseDragged and keyPressed subtract one before indexing
   // AxesNames. While a button is held, the dragged axis keeps it.
   if (!mousePressed) nearestAxis = i;
   Axis ThisAxis = thisMap.get(AxesNames.get(i-1));
   
   for(int m = 1; m <= NumModels; m++){
     if (abs(ThisAxis.axisYvals[m-1] - mouseY) < 2) { 
       textSize(10);
   text(ThisAxis.axisData[m-1], axisXvals[i-1], ThisAxis.axisYvals[m-1]);
} 
}  
}
}




// Holding the left button near an axis makes it the reference axis for colouring.
if(mousePressed && mouseButton == LEFT){
for(int i = 1; i <= NumAxes; i++){
  if (abs(axisXvals[i-1] - mouseX) < 10){
   refAxisLabel = (String)AxesNames.get(i-1);
}
}
}  


// While the right button is held, the rubber-band box is drawn. The strict comparisons leave out
// an axis that lies exactly on a box edge, and a later axis overwrites an earlier one.
if(mousePressed && mouseButton == RIGHT){
stroke(150);
noFill();
rect(selectionBoxStartX, selectionBoxStartY, (mouseX-selectionBoxStartX), (mouseY - selectionBoxStartY));
println(axisXvals);
for(int i = 1; i <= NumAxes; i++){
  if ((axisXvals[i-1] - min(selectionBoxStartX, mouseX) > 0) && (axisXvals[i-1] - max(selectionBoxStartX, mouseX) < 0) ){
   lastIncludedAxis = i;
}
}
}

if (mreleased == 1){
   // Models are taken only from the rightmost axis inside the box, using the box's top and bottom
   // as screen bounds.
   Axis ThisAxis = thisMap.get(AxesNames.get(lastIncludedAxis-1));
   ModelsInBounds.clear();
   ModelsInBounds = ThisAxis.RetrieveModelsInBounds(selectionTop, selectionBottom);
   mreleased = 0;
   // An empty selection is handed on too, and the network window then shows no edges.
   println("Models In Bounds "+ ModelsInBounds);
   NetModelsWindow.recieveCurrModels(ModelsInBounds);
}

// Draws the last box that was released, which stays visible until the next one.
stroke(240);  //-> selection rectangle
rect(selectionLeft, selectionTop, (selectionRight-selectionLeft), (selectionBottom - selectionTop));

if (record) {
  endRecord();
  record = false;
}

}

public class PFrame extends Frame {
  public PFrame() {
    super("NetModels Applet");
    // Opens a 750 by 750 window; init() starts the embedded applet, which then runs its own setup
    // and draw.
    setBounds(100, 100, 750, 750);
    NetModelsWindow = new secondApplet();
    add(NetModelsWindow);
    NetModelsWindow.init();
    show();
  }
}

public void mouseDragged(){
  // nearestAxis is 0 until the mouse first comes near an axis; until then no axis is dragged.
  if(mouseButton == LEFT && nearestAxis > 0){
	  // The dragged axis follows the mouse; it is swapped with a neighbour once it passes that
	  // neighbour's centre.
	  thisMap.get(AxesNames.get(nearestAxis-1)).axisCenter = mouseX;
	  println("before cross: " + (nearestAxis));
	  // AxesLocations is 0-based, so index nearestAxis is the axis to the right of the dragged
	  // one and nearestAxis-2 the one to its left; the end axes have a neighbour on one side only.
	  if(nearestAxis < NumAxes && mouseX > AxesLocations[nearestAxis]){
		  refAxisLabel = (String) AxesNames.get(nearestAxis-1);
		  String after_cross = (String) AxesNames.get(nearestAxis-1); 
		  String before_cross = (String) AxesNames.get(nearestAxis);
		  // Swaps the names so the drawing order follows the new left-to-right position of the
		  // dragged axis, and the drag goes on from its new slot.
		  AxesNames.set(nearestAxis-1, before_cross);
		  AxesNames.set(nearestAxis, after_cross);
		  nearestAxis++;
		  println("time to switch right");
	  }
	  else if (nearestAxis > 1 && mouseX < AxesLocations[nearestAxis-2]){
      refAxisLabel = (String) AxesNames.get(nearestAxis-1);
      AxesNames.set(nearestAxis-1, AxesNames.get(nearestAxis-2));
      AxesNames.set(nearestAxis-2, refAxisLabel);
      nearestAxis--;
      println("time to switch left");
    }
  }
}

public void keyPressed(){
  if (key == 'c'){
   record = true;
  }
  // The last axis is kept, since draw() colours the lines by the reference axis.
  if (key == 'd' && nearestAxis > 0 && NumAxes > 1){
    println("right before remove: nearestAxis = " + String.valueOf(nearestAxis));   
    thisMap.remove(AxesNames.get(nearestAxis-1));
    AxesNames.remove(nearestAxis - 1);
    NumAxes = NumAxes - 1;
    // After removal the same index names the axis that moved into the removed slot, or the
    // new last axis when the last one was removed.
    nearestAxis = min(nearestAxis, NumAxes);
    refAxisLabel = (String) AxesNames.get(nearestAxis-1);
  }
}

/**
 * Resetting lastIncludedAxis stops a box that crosses no axis from reusing the previous box's
 * axis.
 */
public void mousePressed(){ 
if(mouseButton == RIGHT){
  selectionBoxStartX = mouseX;
  selectionBoxStartY = mouseY;
  lastIncludedAxis = 0;
}
}

public void mouseReleased(){
if(mouseButton == RIGHT){
  // The corners are normalised, so the box can be dragged in any direction.
  selectionTop = min(selectionBoxStartY, mouseY);
  selectionBottom = max(selectionBoxStartY, mouseY);
  selectionLeft = min(selectionBoxStartX, mouseX);
  selectionRight = max(selectionBoxStartX, mouseX);
  println("Top = "+ selectionTop);
  println("Bottom = "+ selectionBottom);
  println("Left = "+ selectionLeft);
  println("Right = "+ selectionRight);
  if(lastIncludedAxis > 0){
    println("we've got a winner and its number is "+ lastIncludedAxis);
    mreleased = 1;
}
}
}

/**
 * Header "model\tA\tB" gives NumColumns 3 and NumAxes 2. Every later row needs at least NumAxes+1
 * tab-separated fields, and each file line after the header counts as one model.
 */
public void Arrange_tsv_data(String[] data){
NumModels = data.length - 1; //minus 1 because the axis names are taken out
ModelIndices = new int[NumModels];
 for(int i = 0; i < data.length; i++){
    if(i == 0){
     String[] AxesNamesWithStuff = data[0].split("\t");
     NumColumns = AxesNamesWithStuff.length;
     NumAxes = NumColumns-1; //minus 1 becuase of removing model-column
     allData = new float[NumModels][NumAxes]; 
     for(int j = 0; j < NumAxes; j++){
       AxesNames.add(AxesNamesWithStuff[j+1].trim());
     }
     println(AxesNames);
   }
   else{
   String[] ModelChunks = data[i].split("\t");
   // Column 0 of each data row is the model number; the axis values start at column 1.
   ModelIndices[i-1] = parseInt(ModelChunks[0]);
   for(int k = 0; k < NumAxes; k++){
     allData[i-1][k] = parseFloat(ModelChunks[k+1]);
}
     
    
  }
}

}
 /**
  * Spaces the axes evenly from x = 10 to 1100, using integer division, and needs at least two
  * axes. For example, four axes give a spacing of 1090/3 = 363 and centres at 10, 373, 736 and
  * 1099.
  */
 class PaCoA{
    int maxLeft;
    int maxRight;
    int[] axesLocations;
    int distBetweenAxes; 
    Map myMap = new HashMap();
  
  PaCoA(){
     maxLeft = 10;
     maxRight = widthW - 100;
     axesLocations = new int[NumAxes];            
     distBetweenAxes = (maxRight - maxLeft)/(NumAxes - 1);
     for(int i = 0; i < NumAxes; i++){
        axesLocations[i]  = maxLeft + (i*distBetweenAxes);
        Axis myAxis = new Axis(i, axesLocations[i]);
        myMap.put(AxesNames.get(i), myAxis);
        myAxis.DrawAxis();
        
        
    }
    
  }
     public Map<String, Axis> getMap(){
      

      return myMap;
     }

  

}
 class Axis {
  String axisName;
  int axisCenter;
  int[] axisYvals;
  float[] axisData; 
  float[] axisDataPercents; 
  float DataMax;
  float DataMin;
  
  /**
   * norm() maps the axis minimum to 0 and its maximum to 1, so the maximum is drawn at the top.
   * For example, p = 0.5 gives y = 100 + int(450 * 0.5) = 325.
   */
  Axis(int ax_index, int ax_cent){
    
  
    axisName = (String) AxesNames.get(ax_index);
    axisCenter = ax_cent;
    axisData = new float[NumModels];
    axisDataPercents = new float[NumModels];
  
     for(int i = 0; i < NumModels; i++){
        axisData[i] = allData[i][ax_index];
      }
    DataMax = max(axisData);
    DataMin = min(axisData);
    axisYvals = new int[NumModels];
      for(int i = 0; i < NumModels; i++){
        axisDataPercents[i] = norm(axisData[i], DataMin, DataMax);   
        axisYvals[i] = parseInt(axisHeight*(1- axisDataPercents[i]));
        axisYvals[i] = axisTop + axisYvals[i];
          
       println(axisYvals[i]);
    }
 }
    public void DrawAxis(){
      stroke(255);
      strokeWeight(1);
      line(axisCenter, axisTop, axisCenter, axisBottom);
  }
    /**
     * The bounds are screen y values, so the caller passes the box's top as the lower bound; a
     * model counts only when its y lies strictly between the two, so lines exactly on the box
     * edge are left out.
     */
    public ArrayList RetrieveModelsInBounds(int lowerBound, int upperBound){
      ArrayList ModelsInBounds = new ArrayList();
      println("LowerBound = "+String.valueOf(lowerBound));
      println("UpperBound = "+ String.valueOf(upperBound));
      for(int i = 0; i < NumModels; i++){
        if((axisYvals[i] < upperBound)&&(axisYvals[i] > lowerBound)){
          ModelsInBounds.add(i);
      }
    }
      return ModelsInBounds;
    }
 }//end Axis-Class
 
 class ControlPoints{
  float Ax;
  float Ay;
  float Bx;
  float By;
  float Strength;
  
  ControlPoints(float tx, float ty, float hx,float hy, float Strngth){
    Ax = tx;
    Ay = ty;
    Bx = hx;
    By = hy;
    Strength = Strngth;
}
  /**
   * Each control point starts from the vector that points away from the other end and has its x
   * and y recomputed with the heading shifted by Strength, plus at the A end and minus at the B
   * end. The result is placed beyond A and beyond B, so curve() bends the A-to-B segment more as
   * Strength grows.
   */
  public float[] getControlPoints() {
    PVector BA = new PVector(Bx-Ax, By-Ay);
    PVector AB = new PVector(Ax-Bx, Ay-By);
    PVector BAneg = PVector.mult(BA, -1);
    PVector ABneg = PVector.mult(AB, -1);
    BAneg.x = (BAneg.mag() * cos(BAneg.heading2D() + Strength));
    BAneg.y = (BAneg.mag() * sin(BAneg.heading2D() + Strength));
    ABneg.x = (ABneg.mag() * cos(ABneg.heading2D() - Strength));
    ABneg.y = (ABneg.mag() * sin(ABneg.heading2D() - Strength));
    float[] ControlPoints = {BAneg.x + Ax, BAneg.y + Ay, ABneg.x + Bx, ABneg.y + By};
    return ControlPoints;
}
}
 

// simple data structure for edges
class Edge {
  Node from;
  Node to;
  float len;
  float bendVal;
  float colorVal;
  int count;
  
  /**
   * count starts at 0, and addEdge raises it through increment().
   */
  Edge(Node from, Node to, float bendVal, float colorVal) {
    this.from = from;
    this.to = to;
    this.bendVal = bendVal;
    this.colorVal = colorVal;
    len = 50; //rest length used by relax()
  }
  
  public void increment() {
    count++;
  } 
  
  /**
   * Spring toward rest length len: for d = 100 and len = 50, f = -1/6, so each end moves a sixth
   * of the gap toward the other.
   */
  public void relax() {
    float vx = to.x - from.x;
    float vy = to.y - from.y;
    float d = mag(vx, vy);
    if (d > 0) {
      float f = (len - d) / (d * 3);
      float dx = f * vx;
      float dy = f * vy;
      to.dx += dx;
      to.dy += dy;
      from.dx -= dx;
      from.dy -= dy;
    }
  }
}


// simple data structure for nodes
class Node {
  float x, y;
  float dx, dy;
  boolean fixed;
  String label;
  int count;
  
  /**
   * The label must be a key loaded by loadNodes; otherwise the lookup returns null and unboxing it
   * throws a NullPointerException.
   */
  Node(String label) {
    this.label = label;
    x = ((Float)nodeInitialX.get(label)).floatValue();
    y = ((Float)nodeInitialY.get(label)).floatValue();
  }
  
  public void increment() {
    ++count;
  } 
  
  /**
   * Repulsion from nodes closer than 100 pixels, weighted by the inverse squared distance, with a
   * random nudge for coincident nodes. Dividing by half the magnitude gives the total push a
   * length of 2.
   */
  public void relax() {
    float ddx = 0;
    float ddy = 0;
    
    for (int j = 0; j < nodeCount; j++) {
      Node n = nodes[j];
      if (n != this) {
        float vx = x - n.x;
        float vy = y - n.y;
        float lensq = vx * vx + vy * vy;
        if (lensq == 0) {
          ddx += random(1);
          ddy += random(1);
        } else if (lensq < 100*100) {
          ddx += vx / lensq;
          ddy += vy / lensq;
        }
      }
    }
    float dlen = mag(ddx, ddy) / 2;
    if (dlen > 0) {
      dx += ddx / dlen;
      dy += ddy / dlen;
    }
  }
  
  /**
   * Each step is capped at 5 pixels per axis and kept inside the window, and velocity halves on
   * every call, including for fixed nodes.
   */
  public void update() {
    if (!fixed) {
      x += constrain(dx, -5, 5);
      y += constrain(dy, -5, 5);  
      x = constrain(x, 0, width);
      y = constrain(y, 0, height);
    }
    dx /= 2;
    dy /= 2;
  }
}


/**
 * Builds a BPNode from each of the two labels chosen in path-selection mode.
 */
public void run_feature_selector() {
  BPNode node_1 = new BPNode(selectedPath[0]);
  BPNode node_2 = new BPNode(selectedPath[1]);
}

public class secondApplet extends PApplet{


  /**
   * Row indices into ModelIndices, as produced by Axis.RetrieveModelsInBounds.
   */
  ArrayList<Integer> ModelsInclude = new ArrayList<Integer>();
  int model_index;

  
public void setup() {
  size(750, 750);
  loadNodes();
  loadModels();

  // init text stuff
  font = createFont("Helvetica", 10);
  textFont(font);
  smooth();
}
  
  /**
   * Called from the first applet's draw(); afterwards this list and that applet's ModelsInBounds
   * are the same object.
   */
  public void recieveCurrModels(ArrayList<Integer> m) {
  ModelsInclude.clear();
  ModelsInclude = m;
}
  
/**
 * Edges are cleared and rebuilt every frame from the selected models, while nodes persist in
 * nodeTable, so a node stays drawn after its edges disappear.
 */
public void draw() {
  if (record_net) {
    println("begin Recording");
    beginRecord(PDF, "NetViewer.pdf");
  }

  background(0);
  textAlign(LEFT);
  text(userMessage, 50, 20);

  // edges are rebuilt every frame
  edgeCount = 0;
  // addEdge appends at edgeCount, which starts equal to edgeIdx, so edges[edgeIdx] is always the
  // edge just added. A weight above the threshold in several selected models produces one edge per
  // model.
  int edgeIdx = 0;
  for (int k = 0; k < ModelsInclude.size(); k++) {
    int m_idx = ModelsInclude.get(k);
    int m = ModelIndices[m_idx];
	  String fileOfInterest = "W_" + String.valueOf(m) + ".txt";
	  // Model numbers are matched by file name rather than position, because missing files shift
	  // the load index; a model whose file was not loaded has no edges to draw.
	  int modelSelect = ImportModels.indexOf(fileOfInterest);
	  if (modelSelect < 0) continue;
    for (int i = 0; i < numberOfNodes; i++) {
    // add nodes
    String i_str = Integer.toString(i+1);
    // Row index i maps to key i+1 in mapIndexLabel, so xy.txt must list at least 28 nodes or the
    // window exits.
    String key_from = (String)mapIndexLabel.get(i_str);
    if (key_from==null) {
      println("cant find " + i_str + " in mapIndexLabel hash");
      exit();
    }
    for (int j = 0; j < numberOfNodes; j++) {
      String j_str = Integer.toString(j+1);
      String key_to = (String)mapIndexLabel.get(j_str);
      if (key_to==null) {
        println("cant find " + j_str + " in mapIndexLabel hash");
        exit();
      }
      float v = allModels[modelSelect][i][j];
      if ((v > valueLowerBound || v < -valueLowerBound)) {
        addEdge(key_from, key_to, v); // also add nodes if necessary
      
        // do drawing
        Edge edge = edges[edgeIdx];
        drawEdge(edge);
        edgeIdx++;
      } // end if 
    } 
  }
  } // for k loop

  for (int i=0; i<nodeCount; i++) {
    Node n = nodes[i];
    drawNode(n);
  }
  
  if (record_net) {
    println("end Record");
    endRecord();
    record_net  = false;
  }
}

/**
 * A bend above minCurve comes from a positive weight. The hue is interpolated in HSB from green
 * toward red (positive) or blue (negative) by the weight's share of the largest weight of its
 * sign.
 */
public void drawEdge(Edge edge) {
  // addEdge maps positive weights to bends above minCurve and negative ones below it.
  if (edge.bendVal > minCurve) {
    stroke(lerpColor(colorZero, colorPos, edge.colorVal, HSB));
  } else {
    stroke(lerpColor(colorZero, colorNeg, edge.colorVal, HSB));
  }
  strokeWeight(.5f);
  ControlPoints CtrPts = new ControlPoints(edge.from.x, edge.from.y, edge.to.x, edge.to.y, edge.bendVal);
  float[] ControlPts = CtrPts.getControlPoints();
  noFill();
  curve(ControlPts[0], ControlPts[1], edge.from.x, edge.from.y, edge.to.x, edge.to.y, ControlPts[2], ControlPts[3]);
}

public void drawNode(Node n) {
  fill(nodeColor);
  stroke(0);
  strokeWeight(.5f);
  ellipse(n.x, n.y, 20, 20); //circle for each node
  
  fill(255);
  textAlign(CENTER, CENTER);
  text(n.label, n.x, n.y);
}


/**
 * 'q' starts picking a source and target node for run_feature_selector; 'r' records the next frame
 * to NetViewer.pdf.
 */
public void keyPressed(){
  if (key == 'q'){
    userMessage = "define a new feature for paths-between [source] and [target].  Please, Right-Mouse-Button select the source node.";
    selectingPath = true;
    selectedPath[0] = "";
    selectedPath[1] = "";
  } 
  if (key == 'r'){
    println("should take a picture");
    record_net = true;
  }
}

public void mousePressed() {
    // Finds the node nearest the click within 20 pixels. Because mouseReleased clears selection, a
    // click away from all nodes selects nothing.
    float closest = 20;
    for (int i = 0; i < nodeCount; i++) {
      Node n = nodes[i];
      float d = dist(mouseX, mouseY, n.x, n.y);
      if (d < closest) {
        selection = n;
        closest = d;
      }
    }
    if (selection != null) {
      if (mouseButton == LEFT) {
        // A left click pins the node, which stays pinned, so update() no longer moves it.
        selection.fixed = true;
      } else if (mouseButton == RIGHT) {
          userMessage = "the selected node = ";
          userMessage += selection.label;
          if (selectingPath) {
            // The first right-click in path mode sets the source and the second sets the target,
            // then runs the selector and leaves path mode.
            if (selectedPath[0].length() == 0)  {
              selectedPath[0] = selection.label;
            }
            else if ((selectedPath[0].length() > 0) && (selectedPath[1].length() == 0)) {
              selectedPath[1] = selection.label;
              println("trying to run BP_FeatureExtract...");
              run_feature_selector();
              selectingPath = false;
        }  
          }
  }
}
}

public void mouseDragged() {
  if (selection != null && mouseButton == LEFT) {
    selection.x = mouseX;
    selection.y = mouseY;
  }
}

public void mouseReleased() {
  selection = null;
}
}

/**
 * Each xy.txt line holds name, x and y, separated by tabs. The name is lowercased, and line i
 * becomes matrix index i+1 through mapIndexLabel.
 */
public void loadNodes() {
  String[] lines = loadStrings("xy.txt");
  for (int i = 0; i < lines.length; i++) {
    String[] pieces = splitTokens(lines[i], "\t");
    String nodeName = pieces[0].toLowerCase();
    Float x = new Float(pieces[1]);
    Float y = new Float(pieces[2]);
    nodeInitialX.put(nodeName, x);
    nodeInitialY.put(nodeName, y);
    String i_str = Integer.toString(i+1);
    mapIndexLabel.put(i_str, nodeName);
  }
}

/**
 * Tries W_1.txt to W_1000.txt in the data folder, storing each found file at the next free index.
 * Each file is space-separated with line li as row li, and it must have at most 28 rows and
 * columns. The window exits if every weight is zero.
 */
public void loadModels() {
  int index = 0;
  for (int mi = 0; mi < numberOfModels; mi++) {    
    String i_str = Integer.toString(mi+1);
    String modelName = "W_" + i_str + ".txt";
    File f = new File(dataPath(modelName));
    if (f.exists()) {
      ImportModels.add(index, modelName);
      String[] lines = loadStrings(modelName);
      for (int li = 0; li < lines.length; li++) {
        String[] pieces = splitTokens(lines[li], " ");      
        for (int pi = 0; pi < pieces.length; pi++) {
          float v = Float.parseFloat(pieces[pi]);
          allModels[index][li][pi] = v;
          if ( v > maxPosStrength ) maxPosStrength = v;
          if ( v < maxNegStrength ) maxNegStrength = v;
        }
      }
      index++;
    } else {
       println("### warning: " + modelName + " does not exist, i.e. model number will no longer match file name");
    }
  }
  if ( maxPosStrength == 0 && maxNegStrength == 0 ) {
    println("### did not find any interactions");
    exit();
  }
  println("maxPosStrength: " + maxPosStrength + "   maxNegStrength: " + maxNegStrength);     
}

public void addEdge(String fromLabel, String toLabel, float v) {
  Node from = findNode(fromLabel);
  Node to = findNode(toLabel);
  from.increment();
  to.increment();
  // Raises the count of earlier edges with the same ends, but a new edge is still appended every
  // time.
  for (int i = 0; i < edgeCount; i++) {
    if (edges[i].from == from && edges[i].to == to) {
      edges[i].increment();      
    }
  }

  float bendVal = 0;
  float colorVal = 0;
  // Maps weights linearly from [0, largest magnitude] to [PI/16, PI/4]. With a largest magnitude
  // of 2, v = 1 gives 5PI/32 and v = -1 gives -PI/32, below minCurve.
  bendVal = map(v, 0, max(maxPosStrength, abs(maxNegStrength)), minCurve, maxCurve);
  // Fraction of the largest weight of the same sign; v = 1 with maxPosStrength = 2 gives 0.5.
  if (v > 0) colorVal = norm(v, 0, maxPosStrength);
  else colorVal = norm(abs(v), 0, abs(maxNegStrength));
  Edge e = new Edge(from, to, bendVal, colorVal);
  e.increment();
  if (edgeCount == edges.length) {
    // Processing's expand() doubles the array when it is full.
    edges = (Edge[]) expand(edges);
  }
  edges[edgeCount++] = e;
}

public Node findNode(String label) {
  // Labels are lowercased to match the keys stored by loadNodes, and a new node is created on
  // first use.
  label = label.toLowerCase();
  Node n = (Node) nodeTable.get(label);
  if (n == null) {
    n = addNode(label);
  }
  return n;
}

public Node addNode(String label) {
  Node n = new Node(label);
  if (nodeCount == nodes.length) {
    nodes = (Node[]) expand(nodes);
  }
  nodeTable.put(label, n);
  nodes[nodeCount++] = n;
  return n;
}

static public void main(String[] passedArgs) {
    // Launches the first applet full screen in present mode; the second opens its own frame from
    // setup().
    PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "combined_applets_02_29_2012" });
  }
}
