/*
 * A RelativeLayout that inflates the sketch toolbox layout and turns taps on its tool buttons into
 * the current drawing settings (drawer, mode, line style) that callers read back through the
 * getters. The line-style, arrow/mark and shape button groups each get a state-list background and
 * a click listener. That listener stores the tapped id as a preference, leaves only that button
 * selected in its group, records it as the current item, then calls performClick on the toolbox so
 * any listener set on the toolbox reacts. applyType shows one group's panel, hides the rest and
 * replays the click on that group's selected button.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.sketch.SketchView.Drawer;
import com.renvorio.doforms.android.activities.sketch.SketchView.LineStyle;
import com.renvorio.doforms.android.activities.sketch.SketchView.Mode;

public class SketchToolbox extends RelativeLayout {

    /**
     * Picks which button panel applyType shows; NONE matches no panel, so every panel and the
     * toolbox itself are hidden.
     */
    public static enum Type {
        NONE, ARROW, SHAPE, PENCIL
    }

    /**
     * Panels that applyType toggles; each is compared against the active panel id, so their order
     * does not matter.
     */
    public static final int[] toolboxIds = { R.id.line_style_toolbox, R.id.arrow_toolbox, R.id.shape_toolbox };

    /**
     * Paired by index with lineDrawableIds: button i gets drawable i as its icon in initViews, so
     * both arrays must keep the same length and order.
     */
    public static final int[] lineButtonIds = { R.id.line_buton, R.id.dash_buton };
    public static final int[] lineDrawableIds = { R.drawable.vertcical_line, R.drawable.vertcical_dash_line };

    /**
     * Paired by index with arrowToolDrawableIds, the same way as the line arrays.
     */
    public static final int[] arrowToolButtonIds = { R.id.arrow_tool_buton, R.id.checkmark_tool_buton, R.id.x_tool_buton,
            R.id.question_mark_tool_buton, R.id.paint_brush_tool_buton, R.id.dent_mark_tool_buton, R.id.scratch_mark_tool_buton };
    public static final int[] arrowToolDrawableIds = { R.drawable.s_arrow, R.drawable.s_mark, R.drawable.s_x, R.drawable.s_question,
            R.drawable.s_pb, R.drawable.s_dent, R.drawable.s_scratch };

    public static final int[] fontButtonIds = { R.id.small_font_buton, R.id.large_font_buton };

    /**
     * Paired by index with shapeDrawableIds; the first entry is also the fallback that applyType
     * selects for the shape panel.
     */
    public static final int[] shapeButtonIds = { R.id.square_buton, R.id.circle_button, R.id.triangle_button, R.id.straight_line_button };
    public static final int[] shapeDrawableIds = { R.drawable.s_square, R.drawable.s_circle, R.drawable.s_triangle, R.drawable.s_line };

    /**
     * Last button clicked in any group; null until a click happens, either from the user or
     * replayed by applyType.
     */
    public View currentToolboxItem = null;

    /**
     * initViews does not call applyType, so this default is not applied to the panels until
     * applyType runs.
     */
    public Type type = Type.ARROW;
    public Drawer drawer = Drawer.PEN;
    public Mode mode;

    public float fontSize = 12;

    public LineStyle lineStyle = LineStyle.LINE;

    public SketchToolbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {

        // getDimension converts the dimension resource to pixels for the current display,
        // replacing the initial 12.
        fontSize = getResources().getDimension(R.dimen.sketch_font_size_small);
        mode = Mode.DRAW;
        drawer = Drawer.PEN;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated buttons children of the toolbox, which the
        // findViewById calls below rely on.
        inflater.inflate(R.layout.new_sketch_toolbox, this, true);

        for (int i = 0; i < lineButtonIds.length; i++) {
            Button button = (Button) findViewById(lineButtonIds[i]);
            if (button != null) {
                button.setBackground(createStateBackground(lineDrawableIds[i]));
                button.setSelected(false);
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // All three groups write the same key, so the stored id is the last button
                        // tapped in any group.
                        NewSketchActivity.setToolboxPref(getContext(), "sketch subtoolbox", v.getId());
                        if (v.getId() == R.id.line_buton) {
                            drawer = Drawer.PEN;
                            lineStyle = LineStyle.LINE;
                        } else if (v.getId() == R.id.dash_buton) {
                            drawer = Drawer.PEN;
                            lineStyle = LineStyle.DASH;
                        }
                        // Clearing the whole group before selecting the tapped view keeps at most
                        // one line button selected.
                        for (int j = 0; j < lineButtonIds.length; j++) {
                            Button button = (Button) findViewById(lineButtonIds[j]);
                            button.setSelected(false);
                        }
                        v.setSelected(true);
                        currentToolboxItem = v;
                        // Runs after the fields are updated, so a click listener on the toolbox
                        // already sees the new drawer and line style.
                        performClick();
                    }
                });
            }

            // The default is the group's first id, so with nothing stored the first button starts
            // selected. If the stored id belongs to another group, for example a shape button,
            // nothing here matches and no line button is selected until applyType falls back to
            // the first.
            if (NewSketchActivity.getToolboxPref(getContext(), "sketch subtoolbox", lineButtonIds[0]) == lineButtonIds[i]) {
                button.setSelected(true);
            }
        }

        // Arrow, check mark and X set Mode.DRAW; question mark, paint brush, dent and scratch set
        // Mode.BITMAP, each with its own drawer.
        for (int i = 0; i < arrowToolButtonIds.length; i++) {
            Button button = (Button) findViewById(arrowToolButtonIds[i]);
            if (button != null) {
                button.setBackground(createStateBackground(arrowToolDrawableIds[i]));
                button.setSelected(false);
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NewSketchActivity.setToolboxPref(getContext(), "sketch subtoolbox", v.getId());
                        if (v.getId() == R.id.arrow_tool_buton) {
                            mode = Mode.DRAW;
                            drawer = Drawer.ARROW;
                        } else if (v.getId() == R.id.checkmark_tool_buton) {
                            mode = Mode.DRAW;
                            drawer = Drawer.CHECK_MARK;
                        } else if (v.getId() == R.id.x_tool_buton) {
                            mode = Mode.DRAW;
                            drawer = Drawer.X_TOOL;
                        } else if (v.getId() == R.id.question_mark_tool_buton) {
                            mode = Mode.BITMAP;
                            drawer = Drawer.QUESTION_MARK;
                        } else if (v.getId() == R.id.paint_brush_tool_buton) {
                            mode = Mode.BITMAP;
                            drawer = Drawer.PAINT_BRUSH;
                        } else if (v.getId() == R.id.dent_mark_tool_buton) {
                            mode = Mode.BITMAP;
                            drawer = Drawer.DENT_MARK;
                        } else if (v.getId() == R.id.scratch_mark_tool_buton) {
                            mode = Mode.BITMAP;
                            drawer = Drawer.SCRATCH_MARK;
                        }
                        for (int j = 0; j < arrowToolButtonIds.length; j++) {
                            Button button = (Button) findViewById(arrowToolButtonIds[j]);
                            button.setSelected(false);
                        }
                        v.setSelected(true);
                        currentToolboxItem = v;
                        performClick();
                    }
                });
            }

            if (NewSketchActivity.getToolboxPref(getContext(), "sketch subtoolbox", arrowToolButtonIds[0]) == arrowToolButtonIds[i]) {
                button.setSelected(true);
            }
        }

        // Unlike the other two groups, this loop does not clear the buttons' selected state before
        // the stored preference is restored.
        for (int i = 0; i < shapeButtonIds.length; i++) {
            Button button = (Button) findViewById(shapeButtonIds[i]);
            if (button != null) {
                button.setBackground(createStateBackground(shapeDrawableIds[i]));
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NewSketchActivity.setToolboxPref(getContext(), "sketch subtoolbox", v.getId());
                        if (v.getId() == R.id.square_buton) {
                            mode = Mode.DRAW;
                            drawer = Drawer.RECTANGLE;
                        } else if (v.getId() == R.id.circle_button) {
                            mode = Mode.DRAW;
                            drawer = Drawer.CIRCLE;
                        } else if (v.getId() == R.id.triangle_button) {
                            mode = Mode.DRAW;
                            drawer = Drawer.TRIANGLE;
                        } else if (v.getId() == R.id.straight_line_button) {
                            mode = Mode.DRAW;
                            drawer = Drawer.LINE;
                        }
                        for (int j = 0; j < shapeButtonIds.length; j++) {
                            Button button = (Button) findViewById(shapeButtonIds[j]);
                            button.setSelected(false);
                        }
                        v.setSelected(true);
                        currentToolboxItem = v;
                        performClick();
                    }
                });
            }

            if (NewSketchActivity.getToolboxPref(getContext(), "sketch subtoolbox", shapeButtonIds[0]) == shapeButtonIds[i]) {
                button.setSelected(true);
            }
        }

        // Renders this view through a software layer instead of a hardware layer.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds two layer lists from the same icon: the plain icon for the default state, and the
     * icon with an outline on top for the selected or pressed states.
     */
    public final StateListDrawable createStateBackground(int resId) {

        // Outline drawn over the icon while the button is selected or pressed
        Shape shape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setStyle(Paint.Style.STROKE);
                // getWidth and getHeight here are the Shape's own size, set from the
                // ShapeDrawable's bounds, so the 5-pixel outline traces the button's edges.
                paint.setStrokeWidth(5);
                paint.setColor(getContext().getResources().getColor(R.color.new_style_button_pressed_color));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        };

        Drawable[] layers = new Drawable[1];
        layers[0] = getResources().getDrawable(resId);
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        Drawable[] layers2 = new Drawable[2];
        // The resource is fetched a second time rather than putting one Drawable object into both
        // layer lists.
        layers2[0] = getResources().getDrawable(resId);
        layers2[1] = new ShapeDrawable(shape);
        LayerDrawable layerDrawable2 = new LayerDrawable(layers2);

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] { android.R.attr.state_selected }, layerDrawable2);
        listDrawable.addState(new int[] { android.R.attr.state_pressed }, layerDrawable2);
        // StateListDrawable uses the first entry whose states match, so this empty catch-all entry
        // must stay last or it would hide the outlined states.
        listDrawable.addState(new int[] {}, layerDrawable);

        return listDrawable;
    }

    /**
     * Example: applyType(SHAPE) shows shape_toolbox, hides the other two panels and clicks the
     * selected shape button. If no shape button is selected, it selects and clicks the square
     * button, so drawer becomes RECTANGLE and mode becomes DRAW. With NONE no panel or click
     * applies, drawer and mode keep their values, and the toolbox is hidden.
     */
    public final void applyType(Type type) {
        this.type = type;

        int activeToolbox = 0;
        int[] buttonIds = null;
        int visibility = View.GONE;
        if (type == Type.PENCIL) {
            activeToolbox = R.id.line_style_toolbox;
            buttonIds = lineButtonIds;
            visibility = View.VISIBLE;
        } else if (type == Type.ARROW) {
            activeToolbox = R.id.arrow_toolbox;
            buttonIds = arrowToolButtonIds;
            visibility = View.VISIBLE;
        } else if (type == Type.SHAPE) {
            activeToolbox = R.id.shape_toolbox;
            buttonIds = shapeButtonIds;
            visibility = View.VISIBLE;
        } else if (type == Type.NONE) {
            activeToolbox = 0;
        }

        for (int i = 0; i < toolboxIds.length; i++) {
            View v = findViewById(toolboxIds[i]);
            if (toolboxIds[i] == activeToolbox) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        if (buttonIds != null) {
            // Re-apply the selected tool, or fall back to the first one
            boolean found = false;
            for (int i = 0; i < buttonIds.length; i++) {
                // found is overwritten on each pass, so it is only true when the loop exits
                // through the break.
                found = findViewById(buttonIds[i]).isSelected();
                if (found) {
                    // Clicking rather than just reading the button reruns its listener, so mode,
                    // drawer, the stored preference and currentToolboxItem match the panel now
                    // shown.
                    findViewById(buttonIds[i]).performClick();
                    break;
                }
            }
            if (!found) {
                // Selecting the first button before clicking it makes the fallback visible right
                // away; its listener then stores the preference and updates the fields.
                findViewById(buttonIds[0]).setSelected(true);
                findViewById(buttonIds[0]).performClick();
            }

        }

        // Visibility is VISIBLE for the three panel types and GONE for NONE.
        setVisibility(visibility);
    }

    /**
     * Null until some button click has run, including one replayed by applyType.
     */
    public View getCurrentToolboxItem() {
        return currentToolboxItem;
    }

    public Drawer getDrawer() {
        return drawer;
    }

    public float getFontSize() {
        return fontSize;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public Mode getMode() {
        return mode;
    }

    public Type getType() {
        return type;
    }

    public void setCurrentToolboxItem(View currentToolboxItem) {
        this.currentToolboxItem = currentToolboxItem;
    }

    /**
     * Setters only change the field; button selection, panels and the stored preference stay as
     * they are.
     */
    public void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Unlike applyType, this changes no panel visibility and replays no click.
     */
    public void setType(Type type) {
        this.type = type;
    }

}
