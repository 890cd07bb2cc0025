/*
 * Holds tablet layout helpers: it picks the form entry intent from a screen-size resource,
 * converts between pixels and density-independent units, and builds nested group indentation bars.
 * One shared instance is created eagerly and no mutable state is kept, so calls can come in any
 * order. addGroupView appends bar views to the caller's container and returns the pixel width they
 * use, so the caller can size the content placed beside them.
 */
package com.renvorio.doforms.android.tablet.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;

final public class TabletCommonUtils {

    private static final String TAG = "TabletCommonUtils";

    /**
     * Created when the class loads; the private constructor makes getInstance the only way to
     * reach it.
     */
    private static TabletCommonUtils instance = new TabletCommonUtils();

    public static final int MAX_DEEP_FOR_FULL_WIDTH = 0;
    public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";

    private TabletCommonUtils() {

    }

    public static TabletCommonUtils getInstance() {
        return instance;
    }

    public String getFormEntryIntent(Activity activity) {
        String intentFormEntry = AppConstants.INTENT_FORM_ENTRY;
        if (isLargeScreen(activity)) {
            intentFormEntry = AppConstants.INTENT_FORM_TABLET_ENTRY;
        }
        return intentFormEntry;
    }

    /**
     * The value comes from the large_screen boolean resource, so Android's resource qualifiers for
     * the current configuration decide the result, not any size computed here.
     */
    public boolean isLargeScreen(Activity activity) {
        Resources res = activity.getResources();
        return res.getBoolean(R.bool.large_screen);
    }

    /**
     * Divides by display density and adds 0.5 before the int cast truncates, which rounds halves
     * up for positive input: 45 px at density 2.0 gives 22.5 + 0.5, which becomes 23 dp.
     */
    public int toDpUnits(Context context, int pixelVal) {
        float scale = 0.0f;
        scale = context.getResources().getDisplayMetrics().density;
        return (int) (((float) pixelVal / scale) + 0.5f);
    }

    /**
     * The inverse of toDpUnits with the same rounding: 5 dp at density 1.5 gives 7.5 + 0.5, which
     * becomes 8 px.
     */
    public int toPixelUnits(Context context, int dpVal) {
        float scale = 0.0f;
        scale = context.getResources().getDisplayMetrics().density;
        return (int) (((float) dpVal * scale) + 0.5f);
    }

    /**
     * The dimensions are read in pixels and truncated to int. The type picks one of the branches
     * below; the returned total is the sum of bar widths and right margins added. A deep of 0 adds
     * nothing, except for TABLET_REPEAT_ROOT_BOTTOM, which still adds its bottom piece.
     */
    public int addGroupView(Context context, LinearLayout container, int type, int deep) {
        int fullwidth = 0;
        int padding = (int) context.getResources().getDimension(R.dimen.inside_widget_container_padding_left);
        int groupBarWitdh = (int) context.getResources().getDimension(R.dimen.tablet_group_bar_width);
        // Adds deep plain bars; every bar but the last gets a right margin of padding, while the
        // total adds bar plus padding for each, so deep 2, bar 4 and padding 10 return 28.
        if (type == TABLET_REPEAT_SECTION) {
            // inferior end
            for (int index = 0; index < deep; index++) {
                LayoutParams layoutParams = new LayoutParams(groupBarWitdh, LayoutParams.MATCH_PARENT);

                if (index == deep - 1)
                    layoutParams.setMargins(0, 0, 0, 0);
                else
                    layoutParams.setMargins(0, 0, padding, 0);
                View view = View.inflate(context, R.layout.tablet_horizontal_offset, null);
                fullwidth += groupBarWitdh + padding;
                container.addView(view, layoutParams);
            }

        } else if (type == TABLET_REPEAT_SECTION_TOP) {
            // The last bar uses the top-offset layout with no margin and adds only its bar width:
            // deep 3, bar 4 and padding 10 return 14 + 14 + 4 = 32.
            for (int index = 0; index < deep; index++) {
                LayoutParams layoutParams = new LayoutParams(groupBarWitdh, LayoutParams.MATCH_PARENT);

                View view;
                if (index == deep - 1) {
                    layoutParams.setMargins(0, 0, 0, 0);
                    view = View.inflate(context, R.layout.tablet_horizontal_offset_top, null);
                    fullwidth += groupBarWitdh;
                    container.addView(view, layoutParams);
                } else {
                    layoutParams.setMargins(0, 0, padding, 0);
                    view = View.inflate(context, R.layout.tablet_horizontal_offset, null);
                    fullwidth += groupBarWitdh + padding;
                    container.addView(view, layoutParams);
                }
            }

        } else if (type == TABLET_REPEAT_ROOT_BOTTOM) {
            // Loops deep + 1 times, and the first deep views share this one LayoutParams instance.
            LayoutParams layoutParams = new LayoutParams(groupBarWitdh, LayoutParams.MATCH_PARENT);

            for (int index = 0; index <= deep; index++) {
                View view;
                if (index == deep) {
                    // The closing bottom piece is laid out at a fixed 20 pixels, not scaled by
                    // density.
                    layoutParams = new LayoutParams(20, LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0, 0, 0, 0);

                    view = View.inflate(context, R.layout.tablet_horizontal_offset_bottom, null);
                    fullwidth += groupBarWitdh;
                    container.addView(view, layoutParams);
                } else {
                    layoutParams.setMargins(0, 0, padding, 0);

                    view = View.inflate(context, R.layout.tablet_horizontal_offset, null);
                    fullwidth += groupBarWitdh + padding;
                    container.addView(view, layoutParams);
                }

            }

        } else {
            // full width for question.
            LayoutParams layoutParams = new LayoutParams(groupBarWitdh, LayoutParams.MATCH_PARENT);

            // Reached for TABLET_REPEAT_ROOT, TABLET_REPEAT_QUESTION and any unlisted type.
            for (int index = 0; index < deep; index++) {
                // Reset on each pass because the last pass swaps in a larger margin.
                padding = (int) context.getResources().getDimension(R.dimen.inside_widget_container_padding_left);

                // The last bar's margin is twice the question top padding, which spaces the
                // question content away from the bars.
                if (index == deep - 1)// mean last deep
                    padding = (int) (context.getResources().getDimension(R.dimen.question_container_padding_top) * 2);

                layoutParams = new LayoutParams(groupBarWitdh, LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, 0, padding, 0);
                View view = View.inflate(context, R.layout.tablet_horizontal_offset, null);
                fullwidth += padding + groupBarWitdh;
                container.addView(view, layoutParams);
            }
        }

        return fullwidth;
    }

    /**
     * Layout types for addGroupView; ROOT and QUESTION have no branch of their own and use the
     * final else branch.
     */
    public static final int TABLET_REPEAT_ROOT = 0; // level 0
    public static final int TABLET_REPEAT_SECTION = 1; // inferior end
    public static final int TABLET_REPEAT_QUESTION = 2; // full width
    public static final int TABLET_REPEAT_SECTION_TOP = 3;
    public static final int TABLET_REPEAT_ROOT_BOTTOM = 4;
}
