/*
 * Draws a compass dial that turns with the device heading and, when both a device fix and a target
 * are known, a needle pointing to the target. It also fills caller-supplied TextViews with
 * heading, position, target, accuracy, altitude and speed text. doPictures records the static
 * layers once as Pictures sized from setMetrics and turns them into bitmaps centred on the origin.
 * onDraw composites those bitmaps after translating to the view centre and rotating by heading and
 * bearing. setDeviceLocation and setTargetLocation recompute bearing and distance in
 * processLocations, which calls drawInfo no more often than Compass.refreshInterval allows;
 * drawInfo updates the text and calls invalidate to trigger onDraw. setMetrics must run before
 * doPictures, and doPictures before the first onDraw, because the bitmap layers are created there.
 */
package cz.rennetro.android.Compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.View;
import android.widget.TextView;

public class CompassView extends View {

  private static final boolean BMDRAW = true;

  private float mCompass;           // 0 .. 359;…, 360+mCompass...
  private float mAzimuth;           // 0 .. 359;…, 360+mAzimuth...
  /**
   * Metres from the device to the target as given by Location.distanceTo; 0 when either location
   * is missing.
   */
  private float mDistance;
  /**
   * Latest orientation array; only element 0 is read, by onDraw, as the heading in degrees passed
   * to Canvas.rotate.
   */
  private float[] mOrientation;
  private Location mLDevice;        // prijímací zarízení
  private Location mLTarget;        // místo azimutu
  private String mSTarget;          // popis místa azimutu
  
  private boolean mLDChanged = true;// Příznak změny lokace zařízení
  private boolean mLTChanged = true;// Příznak změny cíle

  private int mLDevColor;           // Barva textu na místě pro vykreslení součím
  private String mLDAgeStr = "";    // Pro zjištění včasnosti aktualizace údajů
  private boolean mShowAzimuth = false;
  /**
   * Count of Compass track writes already signalled here; drawInfo compares it with
   * Compass.trackRouteWritten and advances it by one after each highlight ends.
   */
  private long trackRouteWritten = 0;
  /**
   * True while the device-location view is shown highlighted for a recent track write.
   */
  private boolean trackRouteLight = false;

  private Picture mPictureDeskRing;
  private Picture mPictureScale;
  private Picture mPictureAzShade;
  private Picture mPictureAzimuth;
  private Picture mPictureKnob;
  private Drawable mDrawableDeskRing;
  private Drawable mDrawableScale;
  private Drawable mDrawableAzShade;
  private Drawable mDrawableAzimuth;
  private Drawable mDrawableKnob;
  /**
   * Bitmap copies of the recorded layers; these, not the Pictures, are what onDraw paints.
   */
  private BitmapDrawable mBmDrawDeskRing;
  private BitmapDrawable mBmDrawScale;
  private BitmapDrawable mBmDrawAzShade;
  private BitmapDrawable mBmDrawAzimuth;
  private BitmapDrawable mBmDrawKnob;
  /**
   * Width and height from setMetrics, used as the recording size of every layer and for the bitmap
   * bounds.
   */
  private int mDwid;
  private int mDhgh;

  private TextView mOrientationView;// <- mCompass [orientace zařízení: azimut; klopy]
  private TextView mAzimuthDistView;// <- mAzimuth [azimut a vzdálenost ke zvolenému cíli]
  private TextView mDevLocationView;// <- mLDevice [zeměpisná poloha zařízení + accuracy + provider]
  private TextView mTgtDescriptView;// <- mSTarget [popis zvoleného cíle/místa]
  private TextView mTgtLocationView;// <- mLTarget [zeměpisná poloha zvoleného cíle/místa + accuracy]
  private TextView mSpeedView;      // <- mLDevice.getSpeed
  private TextView mSUnitView;      // <- km/h, mil/h, kt
  

  public CompassView(Context context) {
    super(context);

    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * Rasterises a drawable at its intrinsic size into a new ARGB_8888 bitmap; for the
   * PictureDrawables built in doPictures that size is the recording size mDwid by mDhgh. A
   * drawable that reports no intrinsic size gives -1, which Bitmap.createBitmap rejects.
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = Bitmap.createBitmap(
        drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }
  
  public void setOrientationView(TextView theView) {
    mOrientationView = theView;
  }

  public void setAzimuthDistView(TextView theView) {
    mAzimuthDistView = theView;
  }

  public void setTgtDescriptView(TextView theView) {
    mTgtDescriptView = theView;
  }

  public void setDevLocationView(TextView theView) {
    mDevLocationView = theView;
  }

  public void setTgtLocationView(TextView theView) {
    mTgtLocationView = theView;
  }
  
  public TextView getSpeedView() {
    return mSpeedView;
  }

  public void setSpeedView(TextView theView) {
    mSpeedView = theView;
  }
  
  public void setSUnitView(TextView theView) {
    mSUnitView = theView;
  }

  /**
   * Must be called before doPictures, since these values fix the size of every layer bitmap.
   */
  public void setMetrics(DisplayMetrics theMetrics) {
    mDwid = theMetrics.widthPixels;
    mDhgh = theMetrics.heightPixels;
  }
  
  /**
   * The change flag is raised before processLocations so that drawInfo rewrites the location text.
   */
  public void setDeviceLocation(Location theLocation) {
    mLDevice = theLocation;
    mLDChanged = true;
    processLocations();
  }

  public void setTargetLocation(Location theLocation) {
    mLTarget = theLocation;
    mLTChanged = true;
    processLocations();
  }

  public void setTargetLocation(Location theLocation, String theDescription) {
    mLTarget = theLocation;
    mSTarget = theDescription;
    mLTChanged = true;
    processLocations();
  }

  public Location getDeviceLocation() {
    return mLDevice;
  }

  public Location getTargetLocation() {
    return mLTarget;
  }

  public String getTargetDescription() {
    return mSTarget;
  }
  
  /**
   * Recomputes bearing and distance whenever either location is set. Example: a bearingTo result
   * of -90 is stored as 270.
   */
  private void processLocations() {
    if (mLDevice != null && mLTarget != null) {
      mAzimuth = mLDevice.bearingTo(mLTarget);
      // bearingTo gives -180 .. 180; the azimuth is kept in 0 .. 359 like the heading.
      if (mAzimuth < 0) { mAzimuth += 360; }
      mDistance = mLDevice.distanceTo(mLTarget);
      // A distance under one metre forces the bearing to 0 while the needle stays shown.
      if (mDistance < 1) { mAzimuth = 0; }
      mShowAzimuth = true;
    } else {
      mAzimuth = 0;
      mDistance = 0;
      mShowAzimuth = false;
    }
    
    // Údaje se překreslují nejvýše jednou za 250 ms
    if (Compass.deviceIs) {
      // drawInfo runs only when more than Compass.refreshInterval ms of uptime have passed since
      // the shared Compass.refreshTime, which is then reset. Calls in between leave the text as it
      // was until a later location update. Nothing is refreshed here unless Compass.deviceIs is
      // set.
      if (SystemClock.uptimeMillis()-Compass.refreshTime > Compass.refreshInterval) {
        drawInfo();
        Compass.refreshTime = SystemClock.uptimeMillis();
      }
    }
    
    
  }

  /**
   * Stores the array reference only; the dial moves when drawInfo calls invalidate or the system
   * redraws.
   */
  public void setOrientation(float[] theOrientation) {
    mOrientation = theOrientation;
  }
  
  
  

  /**
   * Records the five layers as Pictures, wraps them as PictureDrawables and rasterises each one to
   * a BitmapDrawable. Each draw method reads the recording canvas size, so every layer is laid out
   * for an mDwid by mDhgh area centred in the middle.
   */
  public void doPictures() {
    mPictureDeskRing = new Picture();
    drawDeskRing(mPictureDeskRing.beginRecording(mDwid, mDhgh));
    mPictureDeskRing.endRecording();

    mPictureScale = new Picture();
    drawScale(mPictureScale.beginRecording(mDwid, mDhgh));
    mPictureScale.endRecording();

    mPictureAzShade = new Picture();
    drawAzShade(mPictureAzShade.beginRecording(mDwid, mDhgh));
    mPictureAzShade.endRecording();

    mPictureAzimuth = new Picture();
    drawAzimuth(mPictureAzimuth.beginRecording(mDwid, mDhgh));
    mPictureAzimuth.endRecording();

    mPictureKnob = new Picture();
    drawKnob(mPictureKnob.beginRecording(mDwid, mDhgh));
    mPictureKnob.endRecording();

    mDrawableDeskRing = new PictureDrawable(mPictureDeskRing);
    mDrawableScale = new PictureDrawable(mPictureScale);
    mDrawableAzShade = new PictureDrawable(mPictureAzShade);
    mDrawableAzimuth = new PictureDrawable(mPictureAzimuth);
    mDrawableKnob = new PictureDrawable(mPictureKnob);

// Half sizes centre the bitmaps on the origin, because onDraw translates the canvas to the view
// centre before drawing them. Example: 480 by 800 metrics give bounds -240,-400 to 240,400.
int x = mDwid/2;
int y = mDhgh/2;
mBmDrawDeskRing = new BitmapDrawable(drawableToBitmap(mDrawableDeskRing));
mBmDrawScale = new BitmapDrawable(drawableToBitmap(mDrawableScale));
mBmDrawAzShade = new BitmapDrawable(drawableToBitmap(mDrawableAzShade));
mBmDrawAzimuth = new BitmapDrawable(drawableToBitmap(mDrawableAzimuth));
mBmDrawKnob = new BitmapDrawable(drawableToBitmap(mDrawableKnob));

mBmDrawDeskRing.setBounds(-x, -y, x, y);
mBmDrawScale.setBounds(-x, -y, x, y);
// hranice mBmDrawAzShade se nastavují až v onDraw
mBmDrawAzimuth.setBounds(-x, -y, x, y);
mBmDrawKnob.setBounds(-x, -y, x, y);


  }  // public void doPictures()

  
  /**
   * Desk and ring share one layer. drawRing translates the canvas, so it must run after drawDesk,
   * which draws in untranslated coordinates.
   */
  void drawDeskRing(Canvas theCanvas) {
    drawDesk(theCanvas);
    drawRing(theCanvas);
  }

  
  /**
   * Fills the whole layer with a dark colour, then lays four radial glows, one centred in each
   * quadrant, each fading from opaque to transparent.
   */
  void drawDesk(Canvas theC) {
    // Pozadí pultu pro kompas
    int co1[] = {0xFF331100, 0x00331100};
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    theC.drawColor(0xFF110000);
    int w = theC.getWidth();
    int h = theC.getHeight();
    // Example: a 480 by 800 layer gives radius 240 and centres at 120 or 360 across and 200 or 600
    // down, so neighbouring glows overlap.
    int qs = w/2;
    //
    // Čtvrt vpravo nahoře
    RadialGradient rg1 = new RadialGradient(w*3/4,h*1/4,qs,co1,null,Shader.TileMode.CLAMP);
    p1.setShader(rg1);
    theC.drawCircle(w*3/4,h*1/4,qs,p1);
    //
    // Čtvrt vlevo dole
    RadialGradient rg2 = new RadialGradient(w*1/4,h*3/4,qs,co1,null,Shader.TileMode.CLAMP);
    p1.setShader(rg2);
    theC.drawCircle(w*1/4,h*3/4,qs,p1);
    // 
    // Čtvrt vpravo dole
    RadialGradient rg3 = new RadialGradient(w*3/4,h*3/4,qs,co1,null,Shader.TileMode.CLAMP);
    p1.setShader(rg3);
    theC.drawCircle(w*3/4,h*3/4,qs,p1);
    //
    // Čtvrt vlevo nahoře
    RadialGradient rg4 = new RadialGradient(w*1/4,h*1/4,qs,co1,null,Shader.TileMode.CLAMP);
    p1.setShader(rg4);
    theC.drawCircle(w*1/4,h*1/4,qs,p1);
  }

  
  /**
   * Draws the round compass body centred in the layer, sized from the shorter side so it fits in
   * either orientation.
   */
  void drawRing(Canvas theC) {
    // Pozadí kompasu
    int co1[] = {0x99996600,0x00FFFF00,0x99996600};
    // The gradient stops confine the rim tint to the outer 15 percent of the radius: transparent
    // at 0.99 and tinted again at the edge.
    float po1[] = {0.85f, 0.99f, 1f};
    int co2[] = {0xFFFFFFCC,0x00FFFFFF};
    int co3[] = {0xCCFFFFCC,0x00FFFFFF};
    int co4[] = {0xFFFFFFFF,0x00FFFFFF};
    int co5[] = {0x99FFFFFF,0x00FFFFFF};
    //
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    //
    RadialGradient rg1,rg2,rg3,rg4,rg5,rg6;
    int qx,qz,qs;
    int w = theC.getWidth();
    int h = theC.getHeight();
    qx = w;
    if (w > h) { qx = h; }
    qs = qx/2; // r
    // From here on all coordinates are relative to the layer centre.
    theC.translate(w/2, h/2);
    //
    // Mezikruží - vrchní mezikruží s dalšími barevnými odstíny
    qs -= 6;
    // Outer ring: a translucent disc 6 px inside the half side, then an opaque one 1 px smaller,
    // over which three gradients add the rim and highlights offset up-right and down-left.
    // Example: a shorter side of 480 gives radii 234 and 233.
    p1.setColor(0x99330000);
    theC.drawCircle(0f, 0f, qs, p1);
    qs -= 1;
    p1.setColor(0xff330000);
    theC.drawCircle(0f, 0f, qs, p1);
    rg1 = new RadialGradient(0f, 0f, qs, co1, po1, Shader.TileMode.CLAMP);
    p1.setShader(rg1);
    theC.drawCircle(0f, 0f, qs, p1);
    rg2 = new RadialGradient(qs*3/4, -qs*3/4, qs, co2, null, Shader.TileMode.CLAMP);
    p1.setShader(rg2);
    theC.drawCircle(0f, 0f, qs, p1);
    rg3 = new RadialGradient(-qs/2, qs/2, qs, co3, null, Shader.TileMode.CLAMP);
    p1.setShader(rg3);
    theC.drawCircle(0f, 0f, qs, p1);
    //
    // Mezikruží s jiným vzhledem
    qs = qx*400/1000+1;
    // Inner face: radius 0.4 of the shorter side plus 1, here 193 and then 192, lit by four
    // gradients centred four fifths of the way toward each edge.
    p1.setShader(null);
    p1.setColor(0x99330000);
    theC.drawCircle(0f, 0f, qs, p1);
    qs -= 1;
    p1.setColor(0xffffcc99);
    theC.drawCircle(0f, 0f, qs, p1);
    rg4 = new RadialGradient(0f, qs*4/5, qs, co4, null, Shader.TileMode.CLAMP);
    p1.setShader(rg4);
    theC.drawCircle(0f, 0f, qs, p1);
    rg5 = new RadialGradient(0f, -qs*4/5, qs, co4, null, Shader.TileMode.CLAMP);
    p1.setShader(rg5);
    theC.drawCircle(0f, 0f, qs, p1);
    rg6 = new RadialGradient(-qs*4/5, 0, qs, co4, null, Shader.TileMode.CLAMP);
    p1.setShader(rg6);
    theC.drawCircle(0f, 0f, qs, p1);
    rg6 = new RadialGradient(qs*4/5, 0, qs, co4, null, Shader.TileMode.CLAMP);
    p1.setShader(rg6);
    theC.drawCircle(0f, 0f, qs, p1);
    //
    // Osvětlovaný oblouk
    qz = qs*8/10;
    // Highlight arc: an oval over the upper face spanning -qz to -qz/8 vertically. For example, qz
    // 153 gives -153 to -19, filled with a soft white gradient.
    RectF oval0 = new RectF(-qz, -qz, qz, -qz/8);
    RadialGradient rg8 = new RadialGradient(0f, -qz/4,qz*4/3,co5,null,Shader.TileMode.CLAMP);
    p1.setShader(rg8);
    theC.drawOval (oval0, p1);
    //
    p1.setShader(null);
    p1.setColor(0xff000000);
    p1.setTextSize(24);
    p1.setTextAlign(Paint.Align.CENTER);
    
  }

  
  /**
   * Draws the rotating dial: three rings, a tick per degree, numbers, cardinal and intercardinal
   * labels, a red north triangle and a rose point every 45 degrees. Everything is drawn at the top
   * of the dial, and the canvas is turned one degree per loop step.
   */
  void drawScale(Canvas theC) {
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint p2 = new Paint(p1);
    Paint p3 = new Paint(p1);
    Paint p4 = new Paint(p1);
    Path pa = new Path();
    Path rpa1 = new Path();
    Path rpa2 = new Path();
    Path rpa3 = new Path();
    Path rpa4 = new Path();
    PathEffect pe = new CornerPathEffect(12);
    float rpt1, rpt2, rpt3, rpt4;
    float ax,ay,bx,by,cx,cy;
    int w = theC.getWidth();
    int h = theC.getHeight();
    int qs = w;
    if (w > h) { qs = h; }
    theC.translate(w/2, h/2);
    // Ring radii come from the shorter side with integer truncation. Example: 480 gives r1 189, r2
    // 179, r3 170 and label radius q1 152.
    int r1=qs*395/1000, r2=r1*950/1000, r3=r1*900/1000, q1=r3-r1/10;
    p1.setColor(0xFF000000);
    p1.setStyle(Paint.Style.STROKE);
    theC.drawCircle(0f, 0f, r1, p1);
    theC.drawCircle(0f, 0f, r2, p1);
    theC.drawCircle(0f, 0f, r3, p1);
    p1.setTextSize(r1/10);
    p1.setTextAlign(Paint.Align.CENTER);
    p2.setTextSize(r1/10*2); // E, S, W
    p2.setTextAlign(Paint.Align.CENTER);
    p3.setTextSize(r1/10); // NE
    p3.setTextAlign(Paint.Align.CENTER);
    p4.setTextSize(r1/10*2); // sipka na sever
    p4.setTextAlign(Paint.Align.CENTER);
    // Triangle height a3 with half base a3·tan 30 makes the north triangle equilateral. With r1
    // 189 the integer expression gives a3 67 and a half base of about 38.7, so the apex sits at
    // -152 and the base at -85.
    double a3 = r1/10*15/4;
    double a4 = a3*Math.tan(Math.toRadians(30));
    ax = 0;
    ay = 0f-q1;
    bx = 0f-(float)a4;
    by = ay+(float)a3;
    cx = 0f+(float)a4;
    cy = by;
    // Rose point lengths reach just inside the triangle base (rpt1) or one tenth of r1 shorter
    // (rpt3); rpt2 and rpt4 set their half widths. Example: by -85 gives rpt1 81, rpt2 about 9.5,
    // rpt3 67 and rpt4 about 7.9.
    rpt1=-by-r1/40;
    rpt2=rpt1/6*FloatMath.sin((float)Math.toRadians(45));
    rpt3=-by-(r1/10);
    rpt4=rpt3/6*FloatMath.sin((float)Math.toRadians(45));
    // Each point is built as two triangles split along its axis, so one half can be light and the
    // other dark.
    rpa1.moveTo(0, -rpt1);
    rpa1.lineTo(rpt2, -rpt2);
    rpa1.lineTo(0, 0);
    rpa1.lineTo(0, -rpt1);
    rpa1.close();
    rpa2.moveTo(0, -rpt1);
    rpa2.lineTo(-rpt2, -rpt2);
    rpa2.lineTo(0, 0);
    rpa2.lineTo(0, -rpt1);
    rpa2.close();
    rpa3.moveTo(0, -rpt3);
    rpa3.lineTo(rpt4, -rpt4);
    rpa3.lineTo(0, 0);
    rpa3.lineTo(0, -rpt3);
    rpa3.close();
    rpa4.moveTo(0, -rpt3);
    rpa4.lineTo(-rpt4, -rpt4);
    rpa4.lineTo(0, 0);
    rpa4.lineTo(0, -rpt3);
    rpa4.close();
    //
    int dass = 1;
    // 360 steps of one degree turn the canvas a full circle. Changing dass changes both the tick
    // spacing and which values of i reach the label cases.
    for (int i = 0; i < 360; i+=dass) {
      p1.setColor(0xFF000000);
      // Dílky stupnice
      if (i%5 == 0) {
        theC.drawLine(0, -r1, 0, -r3, p1);
      } else {
        theC.drawLine(0, -r1, 0, -r2, p1);
      }
      // Stupeňky
      if (i%15 == 0) {
        theC.drawText(Integer.toString(i), 0, -q1, p1);
      }
      // červený trojúhelník indikující sever
      if (i==0) {
        // The triangle is drawn only at i 0, filled and then outlined with rounded corners. The
        // north label goes over it at radius q1 minus 3·r1/10, which is 98 in the example.
        p4.setPathEffect(pe);
        pa.moveTo(ax, ay);
        pa.lineTo(bx, by);
        pa.lineTo(cx, cy);
        pa.close();
        p4.setStyle(Paint.Style.FILL);
        p4.setColor(0xFFCC0000);
        theC.drawPath(pa, p4);
        p4.setStyle(Paint.Style.STROKE);
        p4.setColor(0xFF660000);
        theC.drawPath(pa, p4);
        p4.setColor(0xFFFFFFDD);
        p4.setPathEffect(null);
        theC.drawText(Compass.msNorth, 0.0f, -(q1-r1/10*3), p4);
      }
      // Orientace
      if (i==90) {
        theC.drawText(Compass.msEast, 0, -(q1-r1/10*3), p2);
      }
      if (i==180) {
        theC.drawText(Compass.msSouth, 0, -(q1-r1/10*3), p2);
      }
      if (i==270) {
        theC.drawText(Compass.msWest, 0, -(q1-r1/10*3), p2);
      }
      // Mezioektantové orientace
      if (i==45) {
        // Intercardinal labels join two cardinal strings, north or south first.
        theC.drawText(Compass.msNorth+Compass.msEast, 0, -(q1-r1/10*3), p3);
      }
      if (i==135) {
        theC.drawText(Compass.msSouth+Compass.msEast, 0, -(q1-r1/10*3), p3);
      }
      if (i==225) {
        theC.drawText(Compass.msSouth+Compass.msWest, 0, -(q1-r1/10*3), p3);
      }
      if (i==315) {
        theC.drawText(Compass.msNorth+Compass.msWest, 0, -(q1-r1/10*3), p3);
      }
      // Ryzí špičky
      if (i%90 == 0) {
        // At each cardinal angle a long rose point is drawn, light half first, then dark half, and
        // a dark line re-edges the light half.
        p1.setColor(0xFFFFFFDD);
        p1.setStyle(Paint.Style.FILL);
        theC.drawPath(rpa1, p1);
        p1.setColor(0xFF000033);
        theC.drawPath(rpa2, p1);
        theC.drawLine(0, -rpt1, rpt2, -rpt2, p1);
      }
      // Within the loop range this holds only for 45, 135, 225 and 315, which get the shorter
      // points.
      if ((i-45)%90 == 0) {
        p1.setColor(0xFFFFFFDD);
        p1.setStyle(Paint.Style.FILL);
        theC.drawPath(rpa3, p1);
        p1.setColor(0xFF000033);
        theC.drawPath(rpa4, p1);
        theC.drawLine(0, -rpt3, rpt4, -rpt4, p1);
      }
      theC.rotate(dass);
    }
  }

  
  /**
   * Draws the same arrow outline as drawAzimuth, filled in translucent black as a shadow; onDraw
   * shifts its bounds.
   */
  void drawAzShade(Canvas theC) {
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path pa = new Path();
    int w = theC.getWidth();
    int h = theC.getHeight();
    int qs = w;
    if (w > h) { qs = h; }
    theC.translate(w/2, h/2);
    // Example: a shorter side of 480 puts the tip at 0,-168, the back corners at ±24,96 and the
    // tail notch at 0,72.
    int a1 = qs*7/20;
    int a2 = qs*4/20;
    int a3 = qs*1/20;
    int a4 = qs*3/20;
    pa.moveTo(0, -a1);
    pa.lineTo(a3, a2);
    pa.lineTo(0, a4);
    pa.lineTo(-a3, a2);
    pa.lineTo(0, -a1);
    pa.close();
    p1.setColor(0x33000000);
    theC.drawPath(pa, p1);
  }

  
  /**
   * Draws a needle pointing up from the centre, split along its axis: right half pale, left half
   * dark red. The two lines re-edge the right half in the same red.
   */
  void drawAzimuth(Canvas theC) {
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path pa1 = new Path();
    Path pa2 = new Path();
    int w = theC.getWidth();
    int h = theC.getHeight();
    int qs = w;
    if (w > h) { qs = h; }
    theC.translate(w/2, h/2);
    int a1 = qs*7/20;
    int a2 = qs*4/20;
    int a3 = qs*1/20;
    int a4 = qs*3/20;
    pa1.moveTo(0, -a1);
    pa1.lineTo(a3, a2);
    pa1.lineTo(0, a4);
    pa1.lineTo(0, -a1);
    pa1.close();
    pa2.moveTo(0, -a1);
    pa2.lineTo(-a3, a2);
    pa2.lineTo(0, a4);
    pa2.lineTo(0, -a1);
    pa2.close();
    p1.setStyle(Paint.Style.FILL);
    p1.setColor(0xFFFFFFDD);
    theC.drawPath(pa1, p1);
    p1.setColor(0xFF990000);
    theC.drawPath(pa2, p1);
    theC.drawLine(0, -a1, a3, a2, p1);
    theC.drawLine(a3, a2, 0, a4, p1);
  }

  
  /**
   * Centre cap: a dark disc with radius one twentieth of the shorter side, a gradient disc 1 px
   * smaller lit from the upper right, and a core a quarter of that radius lit from the lower left.
   * Example: 480 gives radii 24, 23 and 5.
   */
  void drawKnob(Canvas theC) {
    // Roubçík pod kompasem
    int co1[] = {0xFFFFFF99,0xFF330000};
    int co2[] = {0xFFCC9900,0xFF330000};
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    //
    RadialGradient rg1,rg2;
    int w = theC.getWidth();
    int h = theC.getHeight();
    int qs = w;
    if (qs > h) { qs = h; }
    qs = qs/20; // r
    theC.translate(w/2, h/2);
    p1.setColor(0xCC000000);
    theC.drawCircle(0, 0, qs, p1);
    qs -= 1;
    rg1 = new RadialGradient(qs/2, -qs/2, qs, co1, null, Shader.TileMode.CLAMP);
    p1.setShader(rg1);
    theC.drawCircle(0, 0, qs, p1);
    qs /= 4;
    rg2 = new RadialGradient(-qs/3, qs/3, qs, co2, null, Shader.TileMode.CLAMP);
    p1.setShader(rg2);
    theC.drawCircle(0, 0, qs, p1);
    p1.setShader(null);
    p1.setColor(0xff000000);
    p1.setTextSize(24);
    p1.setTextAlign(Paint.Align.CENTER);
    
  }

  /**
   * Composites the bitmap layers about the view centre. The desk and ring stay fixed, the scale
   * turns by -mCompass so its north follows real north, the shade and needle follow at the target
   * bearing if a target is known, and the knob goes on top last.
   */
  @Override 
  protected void onDraw(Canvas theCanvas) {
    super.onDraw(theCanvas);
    int canvasWidth = theCanvas.getWidth();
    int canvasHeight = theCanvas.getHeight();
    
    int dstWidth = canvasWidth/2;
    int dstHeight = canvasHeight/2;
    
    theCanvas.translate(dstWidth, dstHeight); 
    
// A heading in the orientation array replaces mCompass; without one, the last value stays.
if (mOrientation != null) { mCompass = mOrientation[0]; }

//
mBmDrawDeskRing.draw(theCanvas);
//
if (mCompass != 0) { theCanvas.rotate(-mCompass); }
mBmDrawScale.draw(theCanvas);
//
if (mShowAzimuth) {
  // Adding the bearing after -mCompass leaves a net turn of mAzimuth-mCompass, so the upward
  // needle points at the target on screen. Example: heading 30 and bearing 90 give a net 60
  // degrees clockwise.
  if (mAzimuth != 0) { theCanvas.rotate(mAzimuth); }
  // Výpočet stíně pro azimut
  int a0 = dstWidth/20; // 1/2 velikosti roubíku
  // Offsetting by (-cos, sin) of the net angle plus 45 cancels the canvas rotation, so the shadow
  // always lands about a0·0.71 left and down on screen. Example: canvas width 480 gives a0 12;
  // heading 30 and bearing 90 give a2 105, dx 11 and dy -3, so the bounds move 3 right and 11 down
  // in the rotated frame.
  float a2 = mAzimuth-mCompass+45; // úhel navrácení stínu ze směru azimutu do stření polohy
  double a3 = Math.toRadians(a2);   // úhel v radiánech
  int dx = (int)(Math.sin(a3)*a0);  // posun stínu ve směru x0 a y0
  int dy = (int)(Math.cos(a3)*a0);
  mBmDrawAzShade.setBounds(-dstWidth-dy, -dstHeight+dx, dstWidth-dy, dstHeight+dx);
  // konec výpočtu
  mBmDrawAzShade.draw(theCanvas);
  mBmDrawAzimuth.draw(theCanvas);
  // Turning back by mCompass-mAzimuth brings the total rotation to zero before the knob is drawn.
  if (mCompass-mAzimuth != 0) { theCanvas.rotate(mCompass-mAzimuth); }
} else {
  // Undoes the scale rotation so the knob is drawn unrotated.
  if (mCompass != 0) { theCanvas.rotate(mCompass); }
}

mBmDrawKnob.draw(theCanvas);

  } // onDraw
  

  /**
   * Refreshes every attached TextView from the current fields and from Compass's shared settings
   * and formatters, then clears both change flags and requests a redraw.
   */
  public void drawInfo() {
    // Stáří údajů o poloze v sekundách
    long asec = 0;
    //
    // [1] Orientace zařízení: azimut [, klopy] [, výška]
    //

    
    if (Compass.mGravs[2] > 3) {
      mOrientationView.setTextColor(0xFFCCCCCC); // silně vertikálně
    } else if (Compass.mGravs[2] > 1) {
      mOrientationView.setTextColor(0xFFCCCC00); // mírně vertikálně
    } else {
      mOrientationView.setTextColor(0xFFFF0000); // horizontálně
    }
    
    if (this.mOrientationView != null) {
      mOrientationView.setText(Compass.oriStr(mCompass));
    }

    //
    // [2] Uměstění zařízení -- údaje přijaté od LocationManageru
    //    + provider + stáří
    //
    String s1 = "", s2 = "";
    // asec, the fix age in seconds from wall-clock time minus Location.getTime, is set only here
    // and is reused by the speed check at the end.
    if (this.mDevLocationView != null && this.mLDevice != null) {
      // současný čas
      long ct = System.currentTimeMillis();
      // čas založení zprávy
      long lt = this.mLDevice.getTime();
      // doba existence zprávy (od jejího založení) v sekundách 
      asec = (ct-lt)/1000;
      s2 = Compass.ageStr(asec);
      s2 = " "+s2;
      
      // The text is rewritten only when the fix changed or its age string differs from the one
      // last shown, so repeated calls with the same age text change nothing here.
      if (this.mLDChanged == true || !s2.equals(mLDAgeStr)) {
        if (this.mLDevice.getProvider() != null) {
           s1 = " "+this.mLDevice.getProvider();
        } else {
          s1 = "";
        }
        if (this.mLDevice.getAccuracy() > 0) {
          if (Compass.lengthUnitIndex == 0) { // metry
            s1 += " ±"+Compass.accStr(this.mLDevice.getAccuracy())+Compass.msMeter;
          } else { // yardy a stopy
            // Above 12 ft, accuracy is divided by Compass.mpy and shown with the yard suffix;
            // otherwise it is divided by Compass.mpf with the foot suffix. For example, 5 takes
            // the yard branch and 3 the foot branch.
            if (this.mLDevice.getAccuracy() > 3.6576f) { // 12 ft
              s1 += " ±"+Compass.accStr(this.mLDevice.getAccuracy()/Compass.mpy)+Compass.msYard;
            } else {
              s1 += " ±"+Compass.accStr(this.mLDevice.getAccuracy()/Compass.mpf)+Compass.msFoot;
            }
          }
        }
        if (this.mLDevice.hasAltitude()) {
          if (Compass.lengthUnitIndex == 0) { // metry
            s1 += " "+Compass.altStr(this.mLDevice.getAltitude())+Compass.msMasl;
          } else { // stopy
            s1 += " "+Compass.altStr(this.mLDevice.getAltitude()/Compass.mpf)+Compass.msFasl;
          }
        }
        // Puts the extras and age on a second line; trim drops the leading space each part begins
        // with.
        if (s1.length()+s2.length() > 0) {
          s1 = "\n"+(s1+s2).trim();
        }
        // While Compass.trackRouteWritten is ahead of the local counter, the view is lit during
        // the first 1500 ms after Compass.trackRouteTime and unlit afterwards, and only then is
        // the local counter advanced by one. Because this sits inside the change check, switching
        // back waits for a call with a new fix or age string.
        if (Compass.trackRouteWritten > this.trackRouteWritten) { // Jakmile je vyžadováno zápisem nového zápisu
          boolean recentlyWritten = ct-Compass.trackRouteTime < 1500;
          if (recentlyWritten && !trackRouteLight) {
            // The current text colour is saved so it can be restored when the highlight ends.
            mLDevColor = mDevLocationView.getCurrentTextColor();
            mDevLocationView.setBackgroundColor(0xFFFFFFFF);
            mDevLocationView.setTextColor(0xFF660000);
            trackRouteLight = true;
          }
          if (!recentlyWritten && trackRouteLight) {
            mDevLocationView.setBackgroundColor(0x00000000);
            mDevLocationView.setTextColor(mLDevColor);
            trackRouteLight = false;
            trackRouteWritten++;
          }
        } // rozsvícení či zhasnutí textu na místě pro vykreslení součím
        mDevLocationView.setText(
            Compass.latStr(mLDevice.getLatitude())+" "+
            Compass.lonStr(mLDevice.getLongitude())+s1
          );
        mLDAgeStr = s2;
      }
    } else if (this.mDevLocationView != null && this.mLDChanged == true) {
        // Without a fix, the placeholder is set only once per change, not on every call.
        mDevLocationView.setText(R.string.noLocData);
    }
    
    
    //
    // [3] Umístění cíle azimutu -- údaje z příslušného zdroje
    //     + umístění zařízení, pokud se změnilo, od LocationManageru
    //
    if (this.mLDChanged || this.mLTChanged) {
      // Target text is rebuilt only after either location changed; otherwise the views keep their
      // last text.
      if (mShowAzimuth) { // Je cíl
        if (mAzimuthDistView != null) {
          mAzimuthDistView.setText(
              Compass.oriStr(mAzimuth)+" "+
              Compass.disStr(mDistance)
            );
        }
        s1 = "";
        // Uses the same accuracy and altitude formatting as for the device, without provider and
        // age.
        if (this.mLTarget.getAccuracy() > 0) {
          if (Compass.lengthUnitIndex == 0) { // metry
            s1 += " ±"+Compass.accStr(this.mLTarget.getAccuracy())+Compass.msMeter;
          } else { // yardy a stopy
            if (this.mLTarget.getAccuracy() > 3.6576f) { // 12 ft
              s1 += " ±"+Compass.accStr(this.mLTarget.getAccuracy()/Compass.mpy)+Compass.msYard;
            } else {
              s1 += " ±"+Compass.accStr(this.mLTarget.getAccuracy()/Compass.mpf)+Compass.msFoot;
            }
          }
        }
        if (this.mLTarget.hasAltitude()) {
          if (Compass.lengthUnitIndex == 0) { // metry
            s1 += " "+Compass.altStr(this.mLTarget.getAltitude())+Compass.msMasl;
          } else {
            s1 += " "+Compass.altStr(this.mLTarget.getAltitude()/Compass.mpf)+Compass.msFasl;
          }
        }
        if (s1.length() > 0) {
          s1 = "\n"+s1.trim();
        }
        if (this.mTgtLocationView != null && this.mLTarget != null) {
          mTgtLocationView.setText(
              Compass.latStr(mLTarget.getLatitude())+" "+
              Compass.lonStr(mLTarget.getLongitude())+s1
            );
        }
        if (this.mTgtDescriptView != null && this.mSTarget != null) {
          mTgtDescriptView.setText(
              mSTarget
            );
        }
      } else {
        if (mAzimuthDistView != null) {
          mAzimuthDistView.setText(null);
        }
        if (this.mTgtLocationView != null) {
          mTgtLocationView.setText(null);
        }
        if (this.mTgtDescriptView != null) {
          mTgtDescriptView.setText(null);
        }
      }
    }
    // The flags are cleared only after both sections above have read them.
    mLDChanged = false;
    mLTChanged = false;

    if (this.mLDevice != null && this.mSpeedView != null && this.mSUnitView != null) {
      // Speed is shown only for a nonzero speed unit index, a fix no older than 30 s and a speed
      // above 0.01; otherwise both views are blanked.
      float spd = mLDevice.getSpeed();
      // signalizace jen dostatečně čerstvá data
      if (Compass.speedUnitIndex > 0 && asec <= 30 && spd > 0.01f ) {
        mSpeedView.setText(Compass.spdStr(spd));
        mSUnitView.setText(Compass.sunStr());
      } else {
        mSpeedView.setText("");
        mSUnitView.setText("");
      }
    }

    // invalidate schedules onDraw so the dial follows the new heading and bearing.
    invalidate();
  } // public void drawInfo()
  
   
} //public class CompassView extends View
