/*
 * Builds and caches sketch styles by numeric id. The first request for an id creates the style,
 * gives it a new Paint (plus a point list or painter array where that style uses one) and stores
 * it. Every later request returns that same instance, so colour, width and collected points carry
 * over between uses. currentId records the most recently requested id, and unknown ids throw
 * without being cached.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Color;
import android.graphics.Paint;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class StyleRegistry {
  /**
   * Id of the last style returned by getStyle; it starts at 4113, the black width-4 stroke built
   * below.
   */
  public static int currentId = 4113;
  /**
   * Raw map from boxed Integer id to the built SketchStyle; being static, one instance per id is
   * shared by every caller for the life of the process.
   */
  public static final HashMap styles = new HashMap();

  public static SketchStyle getStyle(int styleId) {
    // Only a missing id builds a style; a cached one skips the switch, so changes made to its
    // paint since then are kept.
    if (styles.containsKey(styleId) == false) {
      SketchStyle style = null;
      switch (styleId) {
        default:
          // Thrown before put, so an invalid id leaves both the map and currentId unchanged.
          throw new RuntimeException("Invalid style ID");
        case 4113: {
          // Each case sets the colour first and the alpha after it, because setColor replaces the
          // alpha; cases with no setAlpha keep the colour's full alpha.
          StrokeStyle strokeStyle = new StrokeStyle(4);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.BLACK);
          strokeStyle.paint.setStrokeWidth(4.0F);
          break;
        }
        case 4114: {
          StrokeStyle strokeStyle = new StrokeStyle(2);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.WHITE);
          strokeStyle.paint.setAlpha(255);
          strokeStyle.paint.setAntiAlias(true);
          strokeStyle.paint.setStrokeWidth(5.0F);
          break;
        }
        case 4115: {
          StrokeStyle strokeStyle = new StrokeStyle(0);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.RED);
          strokeStyle.paint.setAlpha(100);
          strokeStyle.paint.setAntiAlias(true);
          strokeStyle.paint.setStrokeWidth(3.0F);
          break;
        }
        case 4116: {
          StrokeStyle strokeStyle = new StrokeStyle(3);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.BLACK);
          strokeStyle.paint.setStrokeWidth(8.0F);
          break;
        }
        case 4112: {
          FillStyle fillStyle = new FillStyle();
          style = fillStyle;
          fillStyle.paint = new Paint();
          fillStyle.paint.setColor(Color.BLACK);
          fillStyle.paint.setAlpha(25);
          fillStyle.paint.setAntiAlias(true);
          break;
        }
        case 4100: {
          ScribbleStyle scribbleStyle = new ScribbleStyle(0);
          style = scribbleStyle;
          scribbleStyle.points = new ArrayList();
          scribbleStyle.paint = new Paint();
          scribbleStyle.paint.setColor(Color.BLACK);
          scribbleStyle.paint.setAlpha(25);
          scribbleStyle.paint.setAntiAlias(true);
          break;
        }
        case 4099: {
          GlowStyle glowStyle = new GlowStyle();
          style = glowStyle;
          glowStyle.points = new ArrayList();
          glowStyle.paint = new Paint();
          // The glow style gets a second paint for its halo; only antialiasing is set on it here.
          glowStyle.haloPaint = new Paint();
          glowStyle.paint.setColor(Color.BLACK);
          glowStyle.paint.setAlpha(30);
          glowStyle.paint.setAntiAlias(true);
          glowStyle.haloPaint.setAntiAlias(true);
          break;
        }
        case 4103: {
          StrokeStyle strokeStyle = new StrokeStyle(5);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.BLACK);
          strokeStyle.paint.setAlpha(100);
          strokeStyle.paint.setStyle(Paint.Style.STROKE);
          strokeStyle.paint.setAntiAlias(true);
          break;
        }
        case 4105: {
          StrokeStyle strokeStyle = new StrokeStyle(1);
          style = strokeStyle;
          strokeStyle.paint = new Paint();
          strokeStyle.paint.setColor(Color.BLACK);
          strokeStyle.paint.setAlpha(50);
          strokeStyle.paint.setStyle(Paint.Style.STROKE);
          strokeStyle.paint.setAntiAlias(true);
          strokeStyle.paint.setStrokeWidth(1.0F);
          break;
        }
        case 4104: {
          RibbonStyle ribbonStyle = new RibbonStyle();
          style = ribbonStyle;
          ribbonStyle.paint = new Paint();
          // All 50 slots are filled here because RibbonStyle.setTarget and draw dereference every
          // element, so a null slot would throw.
          ribbonStyle.painters = new RibbonStyle$Painter[50];
          ribbonStyle.paint.setColor(Color.BLACK);
          ribbonStyle.paint.setAlpha(25);
          ribbonStyle.paint.setAntiAlias(true);
          for(int i = 0; i < 50; i++) {
              ribbonStyle.painters[i] = new RibbonStyle$Painter(ribbonStyle, null);
          }
          break;
        }
        case 4097: {
          ScribbleStyle scribbleStyle = new ScribbleStyle(1);
          style = scribbleStyle;
          scribbleStyle.points = new ArrayList();
          scribbleStyle.paint = new Paint();
          scribbleStyle.paint.setColor(Color.BLACK);
          scribbleStyle.paint.setAlpha(80);
          scribbleStyle.paint.setAntiAlias(true);
          break;
        }
        case 4101: {
          // Mode 0 is WebStyle's jittered, randomly thinned web, whose setColor keeps alpha 25.
          WebStyle webStyle = new WebStyle(0);
          style = webStyle;
          webStyle.points = new ArrayList();
          webStyle.paint = new Paint();
          webStyle.paint.setColor(Color.BLACK);
          webStyle.paint.setAlpha(25);
          webStyle.paint.setAntiAlias(true);
          break;
        }
        case 4098: {
          // Mode 1 is the plain web; no alpha is set here because its drawAt sets the alpha before
          // each line.
          WebStyle webStyle = new WebStyle(1);
          style = webStyle;
          webStyle.points = new ArrayList();
          webStyle.paint = new Paint();
          webStyle.paint.setColor(Color.BLACK);
          webStyle.paint.setAntiAlias(true);
          break;
        }
        case 4102: {
            ScribbleStyle scribbleStyle = new ScribbleStyle(2);
            style = scribbleStyle;
            scribbleStyle.points = new ArrayList();
            scribbleStyle.paint = new Paint();
            scribbleStyle.paint.setColor(Color.BLACK);
            scribbleStyle.paint.setAlpha(25);
            scribbleStyle.paint.setAntiAlias(true);
            break;
        }
      }
      // style is non-null here because the default case throws.
      styles.put(styleId, style);
    }
    // Updated on cache hits as well as on new builds.
    currentId = styleId;
    // The raw map needs a cast; the stored value is the SketchStyle put above.
    return (SketchStyle)styles.get(styleId);
  }
}
