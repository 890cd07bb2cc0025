package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.zebra.settings.SettingsDialogHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.q_2;
import printer.ShippoSession;

/**
 * Tablet form-entry screen. Besides the base form-entry behaviour it renders views to image files
 * for printing, keeps a list of sections hidden by a filter, and drives the bottom menu and the
 * question-view button.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
    public AlertDialog alertDialog2;
    public final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
    public final Hashtable elementMap = new Hashtable();
    /**
     * Holds form references, not indexes. It is emptied and refilled by
     * refreshHiddenByFilterSection.
     */
    public final ArrayList filteredSections;
    public boolean inQuestionView = false;
    public boolean clickInProgress;
    public boolean isAnswerChanged;
    public final View.OnClickListener clickListener;
    public ElapseTime elapseTime;
    public d_2 currentPrompt;
    public String exportPath;
    public LocationManager locationManager;
    public Location lastLocation;

    /**
     * Renders a view to one or more image files and returns their paths. It returns null when the
     * view is null, when it has no size on API 29 and later, or when no bitmap could be made.
     * Otherwise the array has one entry per slice, and an entry stays null if its crop produced no
     * bitmap.
     */
    public final String[] exportViewToImages(View view, String defaultTitle) {
        Bitmap bmp;
        int maxWidth;
        int maxHeight;
        int plitH;
        int[] splitHs;
        Bitmap rotateBitmap;
        String[] bitmapPaths = null;
        if (view == null) {
            Log.i("FormEntryTabletActivity", "exportViewToBitmap " + defaultTitle + " NULL question_container");
            return null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                StringBuilder sb = new StringBuilder("exportViewToBitmap skip empty view ");
                sb.append(defaultTitle);
                sb.append(", w:");
                sb.append(view.getWidth());
                sb.append(", h:");
                sb.append(view.getHeight());
                Log.i("FormEntryTabletActivity", sb.toString());
                return null;
            }
            // ARGB_8888 uses 4 bytes per pixel. The long cast keeps large views from overflowing
            // int, for example 1080 x 20000 x 4 = 86,400,000.
            long bytesRequired = (long) view.getWidth() * view.getHeight() * 4;
            long freeHeap = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            StringBuilder sb2 = new StringBuilder("exportViewToBitmap bytesRequired:");
            sb2.append(bytesRequired);
            sb2.append(", freeHeap:");
            sb2.append(freeHeap);
            Log.i("FormEntryTabletActivity", sb2.toString());
            // Draw at half size when the free heap is short
            float scale = 1.0f;
            // Full size needs twice the bitmap size in free heap, because later padding and
            // rotation can hold a second bitmap of similar size. With 86,400,000 bytes required
            // and less than 172,800,000 free, a 1080 x 20000 view becomes a 540 x 10000 bitmap.
            if (((long) 2) * bytesRequired > freeHeap) {
                scale = 0.5f;
            }
            int w = (int) (((float) view.getWidth()) * scale);
            int h = (int) (((float) view.getHeight()) * scale);
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bmp);
            // The canvas is scaled to match, so the whole view fits the smaller bitmap.
            canvas2.scale(scale, scale);
            view.draw(canvas2);
            StringBuilder sb3 = new StringBuilder("exportViewToBitmap using Canvas ");
            sb3.append(defaultTitle);
            sb3.append(", bmp:");
            sb3.append(bmp);
            sb3.append(", scale:");
            sb3.append(scale);
            sb3.append(", width:");
            sb3.append(w);
            sb3.append(", height:");
            sb3.append(h);
            Log.i("FormEntryTabletActivity", sb3.toString());
        } else {
            // Before API 29 the drawing cache is used only as a check. The bitmap itself is drawn
            // by hand, and the cache is switched off again at the end of this branch.
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache(true);
            if (view.getDrawingCache() != null) {
                bmp = null;
                try {
                    int measuredWidth = view.getMeasuredWidth();
                    int measuredHeight = view.getMeasuredHeight();
                    view.layout(0, 0, measuredWidth, measuredHeight);
                    bmp = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas3 = new Canvas(bmp);
                    Drawable bgDrawable = view.getBackground();
                    if (bgDrawable != null) {
                        bgDrawable.draw(canvas3);
                    }
                    view.draw(canvas3);
                    StringBuilder sb4 = new StringBuilder("createBitmapFromView w:");
                    sb4.append(bmp.getWidth());
                    sb4.append(", h:");
                    sb4.append(bmp.getHeight());
                    Log.i("FormEntryTabletActivity", sb4.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Passing 0 for both specs is MeasureSpec.UNSPECIFIED, so the view reports its
                // natural, unclipped size.
                view.measure(0, 0);
                StringBuilder sb5 = new StringBuilder("exportViewToBitmap measure: ");
                sb5.append(defaultTitle);
                sb5.append(", w:");
                sb5.append(view.getMeasuredWidth());
                Log.i("FormEntryTabletActivity", sb5.toString());
                if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
                    bmp = null;
                } else {
                    bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    StringBuilder sb6 = new StringBuilder("exportViewToBitmap large size ");
                    sb6.append(defaultTitle);
                    sb6.append(", bmp:");
                    sb6.append(bmp);
                    Log.i("FormEntryTabletActivity", sb6.toString());
                }
            }
            view.setDrawingCacheEnabled(false);
        }
        if (bmp != null) {
            AppUtils appUtils = AppUtils.instance;
            maxWidth = AppUtils.getMaxPrintWidth(view.getContext());
            // The page height follows from the print width. A 576-pixel width gives int(576 x
            // 1.4991597) = 863.
            maxHeight = (int) (((float) maxWidth) * 1.4991597f);
            if (view instanceof ZebraPrintTableView) {
                int[] splitHs3 = null;
                // A print table keeps its own bitmap width instead of the printer maximum. In long
                // horizontal printing the full height also counts as one page.
                maxWidth = bmp.getWidth();
                if (appUtils.isLongPrint(this) && this.currentPrompt.e.isHorizontalPrint()) {
                    maxHeight = bmp.getHeight();
                }
                // Single-page printing skips splitting, so the table is exported as one image.
                if (!AppUtils.isSinglePagePrint(this)) {
                    // Split the table's rows into slices no taller than maxSplitH
                    ZebraPrintTableView table = (ZebraPrintTableView) view;
                    int maxSplitH;
                    if (appUtils.isLongPrint(table.getContext())) {
                        table.formModel.l(table.formIndex).e.isHorizontalPrint();
                        Log.i("q", "getSplitHeightArray maxH:8000");
                        maxSplitH = 8000;
                    } else {
                        maxSplitH = 1000;
                    }
                    // The first slice also includes the table's top padding.
                    int sliceH = table.getPaddingTop();
                    // There is at most one slice per child plus the final remainder, so childCount
                    // + 1 entries are always enough.
                    int[] heights = new int[table.getChildCount() + 1];
                    EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.BORDER_TOP);
                    StateListDrawable borderDrawable = new StateListDrawable();
                    int[] emptyState = new int[0];
                    table.getContext();
                    ShadingShape2 shape = new ShadingShape2(-1, -65536, 5.0F, fillStyles);
                    borderDrawable.addState(emptyState, new ShapeDrawable(shape));
                    int count = 0;
                    for (int child = 0; child < table.getChildCount(); child++) {
                        View childView = table.getChildAt(child);
                        // Child heights are measured unclipped, so the slice sizes match the full
                        // rendered table.
                        childView.measure(0, 0);
                        int measuredHeight = childView.getMeasuredHeight();
                        int nextH = measuredHeight + sliceH;
                        // A child that does not fit starts a new slice. A single child taller than
                        // maxSplitH still gets one slice of its own height. Example with maxSplitH
                        // 1000, padding 20 and children 400, 500, 300: the slices are 920 and 300.
                        if (nextH > maxSplitH) {
                            heights[count] = sliceH;
                            Log.i("q", "getSplitHeightArray A plitH2 add : " + sliceH);
                            count++;
                            sliceH = measuredHeight;
                        } else {
                            sliceH = nextH;
                        }
                    }
                    // The last open slice is added only when it has height.
                    if (sliceH > 0) {
                        heights[count] = sliceH;
                        count++;
                        Log.i("q", "getSplitHeightArray B plitH2 add : " + sliceH);
                    }
                    splitHs3 = new int[count];
                    for (int k = 0; k < count; k++) {
                        splitHs3[k] = heights[k];
                    }
                    Log.i("q", "getSplitHeightArray ret: " + Integer.valueOf(count));
                }
                StringBuilder sb7 = new StringBuilder("exportViewToBitmap splitHs.size: ");
                sb7.append(splitHs3 != null ? Integer.valueOf(splitHs3.length) : "null");
                Log.i("FormEntryTabletActivity", sb7.toString());
                // Without split heights the whole bitmap is a single image.
                plitH = splitHs3 != null ? splitHs3.length : 1;
                splitHs = splitHs3;
            } else {
                plitH = 1;
                splitHs = null;
            }
            StringBuilder sb8 = new StringBuilder("exportViewToBitmap ");
            sb8.append(defaultTitle);
            sb8.append(", bmp:");
            sb8.append(bmp.getWidth());
            sb8.append(" x ");
            sb8.append(bmp.getHeight());
            sb8.append(", maxW:");
            sb8.append(maxWidth);
            sb8.append(", maxH:");
            sb8.append(maxHeight);
            sb8.append(", plitW:1, plitH:");
            sb8.append(plitH);
            sb8.append(", splitHs.size:");
            sb8.append(splitHs != null ? Integer.valueOf(splitHs.length) : "");
            Log.i("FormEntryTabletActivity", sb8.toString());
            bitmapPaths = new String[plitH];
            if (plitH == 1) {
                // Horizontal single-image output is turned 270 degrees, so the bitmap's height
                // becomes the printed width.
                if (this.currentPrompt.e.isHorizontalPrint()) {
                    if (!"".equals(this.currentPrompt.e.getPaperLength())) {
                        int printerWidth = ZebraPrintTableView.getPrinterWidth(this.currentPrompt.e.getPrintType());
                        StringBuilder sb9 = new StringBuilder("exportViewToBitmap rotateBitmap A2 ");
                        sb9.append(printerWidth);
                        Log.i("FormEntryTabletActivity", sb9.toString());
                        // When the image is shorter than the printer width it is padded below.
                        // After rotation it is then exactly printerWidth wide, for example 576 x
                        // 300 padded to 576 x 832.
                        if (bmp.getHeight() < printerWidth) {
                            StringBuilder sb10 = new StringBuilder("exportViewToBitmap rotateBitmap A2 add spare space below ");
                            sb10.append(printerWidth);
                            Log.i("FormEntryTabletActivity", sb10.toString());
                            Bitmap canvasBitmap2 = Bitmap.createBitmap(maxWidth, printerWidth, bmp.getConfig());
                            new Canvas(canvasBitmap2).drawBitmap(bmp, 0.0f, 0.0f, null);
                            bmp.recycle();
                            StringBuilder sb11 = new StringBuilder("exportViewToBitmap A2 ");
                            sb11.append(defaultTitle);
                            sb11.append(", bmp:");
                            sb11.append(canvasBitmap2.getWidth());
                            sb11.append(" x ");
                            sb11.append(canvasBitmap2.getHeight());
                            Log.i("FormEntryTabletActivity", sb11.toString());
                            bmp = canvasBitmap2;
                        }
                    } else {
                        StringBuilder sb12 = new StringBuilder("exportViewToBitmap rotateBitmap A ");
                        sb12.append(maxWidth);
                        Log.i("FormEntryTabletActivity", sb12.toString());
                        // Without a paper length the image is padded below to a maxWidth x
                        // maxWidth square before rotating.
                        if (bmp.getHeight() < maxWidth) {
                            StringBuilder sb13 = new StringBuilder("exportViewToBitmap rotateBitmap A add spare space below ");
                            sb13.append(maxWidth);
                            Log.i("FormEntryTabletActivity", sb13.toString());
                            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxWidth, bmp.getConfig());
                            new Canvas(bitmap).drawBitmap(bmp, 0.0f, 0.0f, null);
                            bmp.recycle();
                            bmp = bitmap;
                        }
                    }
                    // If rotation returns null, the padded but unrotated bitmap is exported.
                    Bitmap rotateBitmap2 = StringUtils.rotateBitmap(bmp, 270);
                    if (rotateBitmap2 != null) {
                        bmp.recycle();
                        bmp = rotateBitmap2;
                    }
                }
                bitmapPaths[0] = exportBitmapToFile(view, defaultTitle, bmp, false);
                bmp.recycle();
            } else {
                // The original bitmap is recycled here, so every slice is cut from the decoded
                // copy bmp3. The temporary file is deleted as soon as it has been decoded.
                String defaultPath = exportBitmapToFile(view, defaultTitle, bmp, true);
                bmp.recycle();
                Bitmap bmp3 = AppUtils.decodeBitmap(defaultPath);
                new File(defaultPath).delete();
                if (bmp3 != null) {
                    int w2 = bmp3.getWidth();
                    int i = 0;
                    int countH = 0;
                    for (int jj = 0; jj < plitH; jj++) {
                        if (splitHs != null) {
                            int splitH = splitHs[jj];
                            // The split heights must add up to no more than bmp3's height.
                            // Bitmap.createBitmap throws IllegalArgumentException for a region
                            // outside the source.
                            rotateBitmap = Bitmap.createBitmap(bmp3, 0, countH, w2, splitH, null, false);
                            countH += splitH;
                            StringBuilder sb14 = new StringBuilder("exportViewToBitmap countH:");
                            sb14.append(countH);
                            sb14.append(", croppedH:");
                            sb14.append(splitH);
                            Log.i("FormEntryTabletActivity", sb14.toString());
                        } else {
                            rotateBitmap = Bitmap.createBitmap(bmp3, 0, jj * maxHeight, w2, jj == plitH - 1 ? bmp3.getHeight() - (jj * maxHeight) : maxHeight, null, false);
                        }
                        if (rotateBitmap != null) {
                            // A slice narrower than the print width is drawn at the left edge of a
                            // maxWidth canvas. The area to its right stays transparent.
                            if (rotateBitmap.getWidth() < maxWidth) {
                                Bitmap canvasBitmap = Bitmap.createBitmap(maxWidth, rotateBitmap.getHeight(), rotateBitmap.getConfig());
                                new Canvas(canvasBitmap).drawBitmap(rotateBitmap, 0.0f, 0.0f, null);
                                bitmapPaths[i] = exportBitmapToFile(view, defaultTitle, canvasBitmap, false);
                                canvasBitmap.recycle();
                                i++;
                            } else {
                                if (this.currentPrompt.e.isHorizontalPrint()) {
                                    StringBuilder sb15 = new StringBuilder("exportViewToBitmap rotateBitmap C ");
                                    sb15.append(maxWidth);
                                    Log.i("FormEntryTabletActivity", sb15.toString());
                                    // A horizontal slice shorter than maxWidth is padded to a
                                    // square, so after the 270-degree turn it spans the full print
                                    // width.
                                    if (rotateBitmap.getHeight() < maxWidth) {
                                        StringBuilder sb16 = new StringBuilder("exportViewToBitmap rotateBitmap C add spare space below ");
                                        sb16.append(maxWidth);
                                        Log.i("FormEntryTabletActivity", sb16.toString());
                                        Bitmap bitmap2 = Bitmap.createBitmap(maxWidth, maxWidth, rotateBitmap.getConfig());
                                        Canvas canvas4 = new Canvas(bitmap2);
                                        canvas4.drawBitmap(rotateBitmap, 0.0f, 0.0f, null);
                                        rotateBitmap.recycle();
                                        rotateBitmap = bitmap2;
                                    }
                                    Bitmap rotateBitmap3 = StringUtils.rotateBitmap(rotateBitmap, 270);
                                    if (rotateBitmap3 != null) {
                                        rotateBitmap.recycle();
                                        rotateBitmap = rotateBitmap3;
                                    }
                                }
                                bitmapPaths[i] = exportBitmapToFile(view, defaultTitle, rotateBitmap, false);
                            }
                            i++;
                            rotateBitmap.recycle();
                        }
                    }
                    bmp3.recycle();
                }
            }
        } else {
            StringBuilder sb17 = new StringBuilder("exportViewToBitmap ");
            sb17.append(defaultTitle);
            sb17.append(" NULL bitmap ");
            Log.i("FormEntryTabletActivity", sb17.toString());
        }
        // Null when the bitmap could not be created on the pre-29 path.
        return bitmapPaths;
    }

    /**
     * Walks the whole form from its start and records the reference of every index where event 16
     * is reported and the section is hidden by the filter.
     */
    public final void refreshHiddenByFilterSection() {
        ArrayList arrayList = this.filteredSections;
        // The list is cleared first. If the walk fails, it keeps only the entries found before the
        // failure.
        arrayList.clear();
        c_2 model = FormEntryActivity.P2.a;
        SectionIndexCondition condition = new SectionIndexCondition(this);
        FormIndex i = FormIndex.createBeginningOfFormIndex();
        try {
            // The body runs once more for the index that left the form before the loop ends.
            do {
                i = model.a.incrementIndexByCondition(i, condition);
                if (model.e(i) == 16 && isSectionHiddenByFilter(i)) {
                    arrayList.add(i.getReference());
                }
            } while (i.isInForm());
        } catch (OutOfMemoryError unused) {
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection StackOverflowError");
        } catch (Exception e2) {
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection Exception at " + i);
            e2.printStackTrace();
        } catch (Throwable th) {
            throw th;
        }
        StringBuilder sb = new StringBuilder("refreshHiddenByFilterSection size:");
        sb.append(arrayList.size());
        sb.append(", ");
        sb.append(Arrays.asList(new List[]{arrayList}).toString());
        Log.i("FormEntryTabletActivity", sb.toString());
    }

    @Override
    public final void launchRoute(d_2 styledFormEntryPrompt) {
        c_2 formEntryModel = this.x;
        FormDef formDef = formEntryModel.a;
        // Route expressions are evaluated in a context anchored at the current index reference, so
        // relative paths resolve from the current question.
        StringUtils.openRoute(this, formDef.getInstance(), new EvaluationContext(formDef.exprEvalContext, formEntryModel.b.getReference()), styledFormEntryPrompt.e.getRoute(), styledFormEntryPrompt.e.getRouteSource());
    }

    /**
     * Nothing is printed unless connection settings exist: a Bluetooth printer needs an address,
     * and any other printer needs both an IP address and a port. When one is missing, a message is
     * shown and the method returns.
     */
    public final void printDocument(Vector vector) {
        SettingsDialogHelper dialogHelper = new SettingsDialogHelper(this);
        if (ShippoSession.isBluetoothPrinter(this)) {
            if (StringUtils.isEmpty(ShippoSession.getBluetoothAddress(this))) {
                dialogHelper.showMessage("There is no bluetooth address", null, null);
                return;
            }
        } else if (StringUtils.isEmpty(ShippoSession.getIpAddress(this)) || StringUtils.isEmpty(ShippoSession.getPort(this))) {
            dialogHelper.showMessage("There is no ip address or port", null, null);
            return;
        }
        processPrint(new PrintCallback(vector, this.currentPrompt));
    }

    public final void updateBottomMenu(FormEntryBottomMenu bottomMenu) {
        boolean isAllowEdit = false;
        boolean enableDelete = true;
        ((Button) bottomMenu.findViewById(R.id.clear_answer_button)).setEnabled(!this.x.o());
        // Beyond the first rule, clearing is also disabled when the prompt disallows editing and
        // already holds a non-null answer value.
        if (N()) {
            d_2 fep = this.x.l(this.x.b);
            if (!(fep.e.isAllowEdit() || fep.B() == null || fep.B().getValue() == null)) {
                bottomMenu.findViewById(R.id.clear_answer_button).setEnabled(false);
            }
        }
        ((Button) bottomMenu.findViewById(R.id.remember_answer_button)).setEnabled(!this.x.o());
        // The remember button can only show when x.o() is false and the remember-answer setting is
        // on.
        if (!this.x.o()) {
            isAllowEdit = AppUtils.isRememberAnswerEnabled(this);
        }
        Button w = (Button) bottomMenu.findViewById(R.id.remember_answer_button);
        w.setText(R.string.remember_answer);
        // At event 4 the label switches to "forget" when Q0 holds. Otherwise the button is hidden
        // if the current view's answer is empty.
        if (this.x.e(this.x.b) == 4) {
            if (Q0(this.x.b)) {
                w.setText(R.string.forget_answer);
            } else if (B != null) {
                IAnswerData answer = ((b_2) B).getAnswer();
                if (answer == null || answer.getValue() == null) {
                    isAllowEdit = false;
                } else {
                    w.setText(R.string.remember_answer);
                }
            }
        }
        w.setVisibility(isAllowEdit ? View.VISIBLE : View.GONE);
        if (bottomMenu.findViewById(R.id.delete_section_button) != null) {
            Button button = (Button) bottomMenu.findViewById(R.id.delete_section_button);
            FormIndex index = this.x.b;
            // Section deletion is enabled only when W() holds and AppUtils does not forbid
            // deleting the current section.
            if (W()) {
                c_2 formEntryModel = this.x;
                if (AppUtils.cannotDeleteSection(formEntryModel.b, formEntryModel)) {
                    enableDelete = false;
                }
            } else {
                enableDelete = false;
            }
            button.setEnabled(enableDelete);
        }
        // This button, when the layout has it, is always hidden on tablets.
        if (bottomMenu.findViewById(R.id.delete_from_device) != null) {
            ((Button) bottomMenu.findViewById(R.id.delete_from_device)).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onQuestionViewClick() {
        int event;
        // When no current view is set, it is taken from the widget at the current index, if that
        // widget is a q_2.
        if (B == null) {
            View widget = findWidgetView((doFormsLinearLayout) findViewById(R.id.inside_widget_container), this.x.b);
            if (widget instanceof q_2) {
                B = ((q_2) widget).getQuesionView();
                Log.i("FormEntryTabletActivity", "onClick set mCurrentView:" + B);
            }
        }
        // Nothing changes when z3() fails. The log reports this as a constraint error.
        if (!z3()) {
            Log.i("FormEntryTabletActivity", "onClick return due to constraint error");
            return;
        }
        Log.i("FormEntryTabletActivity", "unLockAdjustResize");
        getWindow().setSoftInputMode(16);
        clearBottomMenuBackgrounds();
        this.clickInProgress = true;
        // Pending score-card comments and focused answers are saved before the index moves, so
        // they are stored against the original position.
        saveScoreCardComment(true);
        saveCurrentFocusAnswer(true);
        // The starting index is kept so the search below can restart from it and restore it.
        FormIndex index = this.x.b;
        Log.i("FormEntryTabletActivity", "question_view_button click: event:" + this.x.e(this.x.b));
        int event2 = this.x.e(this.x.b);
        if (event2 == 1) {
            Log.i("FormEntryTabletActivity", "question_view_button click: EVENT_END_OF_FORM");
        } else if (event2 != 4) {
            // It steps forward until event 4 or 1. This relies on stepQuestionView always
            // eventually returning one of them.
            while (event2 != 4 && event2 != 1) {
                event2 = stepQuestionView(true, true);
                StringBuilder sb = new StringBuilder("question_view_button click: stepToNextEvent event:");
                sb.append(event2);
                Log.i("FormEntryTabletActivity", sb.toString());
            }
            // Having reached event 1 going forward, the search starts again from the original
            // index and steps backward until event 4 or 0.
            if (event2 == 1) {
                FormEntryActivity.P2.e(index);
                while (event2 != 4 && event2 != 0) {
                    event2 = stepQuestionView(false, true);
                    StringBuilder sb2 = new StringBuilder("question_view_button click: stepToPreviousEvent event:");
                    sb2.append(event2);
                    Log.i("FormEntryTabletActivity", sb2.toString());
                }
                // Event 0 means no question was found in either direction. The original index is
                // restored and no question view is shown.
                if (event2 == 0) {
                    Log.i("FormEntryTabletActivity", "question_view_button click: not show QuestionView due to no question existed !");
                    FormEntryActivity.P2.e(index);
                    return;
                }
            }
        } else if (this.x.l(index).e.dataType == 17) {
            event = stepQuestionView(true, true);
            while (event != 4 && event != 1) {
                event = stepQuestionView(true, true);
            }
            StringBuilder sb3 = new StringBuilder("question_view_button click: step next due to page-break event:");
            sb3.append(event);
            Log.i("FormEntryTabletActivity", sb3.toString());
        }
        // isAnswerChanged is false only while the widget is toggled and R1 runs, and is set back
        // to true afterwards.
        this.isAnswerChanged = false;
        toggleSingleOrFullWidget(true, true);
        R1();
        this.isAnswerChanged = true;
        this.clickInProgress = false;
    }
}
