/*
 * Runs tablet full-page form entry when AppConstants.IMPROVED_SPEED_MODE_FLAG is set, and
 * otherwise hands the overridden calls to the parent. showQuestionsInFullWidget re-evaluates the
 * form and records changed references in changedTreeElements. It rebuilds pageIndexes and
 * questionTree only when the change count, a refresh flag or empty view caches call for it, then
 * sets visibility and renders through showFullWidgetViews on the UI thread.
 * getAllBreakPageQuestionsNew finds page breaks, adding sub-breaks every 400 questions when free
 * heap is under 20%, and collectTreeView walks only the current page's span. The walks that move
 * the shared controller jump back to the saved index.
 */
package com.renvorio.doforms.android.tablet.activities;

import paths.StoragePaths;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Full-page form entry for tablets: each page is the span between two neighbouring entries of
 * pageIndexes. With AppConstants.IMPROVED_SPEED_MODE_FLAG off, the overridden methods defer to
 * the parent activity.
 */
@SuppressWarnings("CheckReturnValue")
public class FormEntryHSActivity extends FormEntryTabletActivity {
  public static final int ZERO = 0;

  /**
   * Page tree from the last collectTreeView run; showQuestionsInFullWidget reuses it when no
   * rebuild is needed and replaces it after a rebuild.
   */
  public FormNode questionTree;
  /**
   * Running flag for setVisibleQuestionInPage: reset to true when that walk starts, set by each
   * page-break question it passes, ANDed into the visibility of later questions and given to
   * repeat groups.
   */
  public boolean pageVisible;
  /**
   * Result of countElementChanged at the end of the last successful showQuestionsInFullWidget; a
   * different count on the next call forces the page list and tree to be rebuilt.
   */
  public int lastChangeCount = 0;
  /** An audit refresh is pending: the next build redoes the page tree. */
  public boolean bRefreshAudit;
  /** A checklist refresh is pending: the next build redoes the page tree. */
  public boolean bRefreshChecklist;
  /**
   * Set true by the first-page check in getAllBreakPageQuestionsNew when its walk stops on an
   * element that is not hideInMobile; while it is false, that check drops the leading
   * beginning-of-form entry from pageIndexes.
   */
  public boolean hasVisibleQuestion = false;
  /**
   * Questions counted since the last break, plus repeat instances under low memory;
   * getAllBreakPageQuestionsNew resets it and places a sub-break once it reaches 400.
   */
  public int subQuestionCount = 0;
  /**
   * Raw index vectors written by ChangeRecordingCondition.passed; RawFormIndex.getFormIndex builds
   * its FormIndex from these three fields.
   */
  public Vector changedIndexes = new Vector<>();
  public Vector changedMultiplicities = new Vector<>();
  public Vector changedElements = new Vector<>();

  // Fills the summary node with one row per repeat instance and one cell per configured column.
  public static void collectRepeatSummaryColumns(FormNode tree, FormIndex index, FormEntryModel model) {
    // The prompt's tree element carries both the column list and the repeat path for this summary
    // question.
    TreeElement element = model.getElement(index).toEntryPrompt().mTreeElement;
    // Columns are generic paths separated by commas, and a column's position in this array is its
    // slot in every row. For example, "/d/r/a,/d/r/b" gives slot 0 to a and slot 1 to b.
    String[] columns = element.getRepeatableColumns().split(",");
    Vector columnRefs = new Vector<>();
    String repeatable = element.getRepeatable();
    // The repeat path expands to one reference per existing instance; adding these lets the walk
    // stop at each instance so that it can become a row.
    TreeReference repeatRef = (TreeReference) new XPathReference(repeatable).getReference();
    FormDef formDef = model.formDef;
    for (TreeReference ref : formDef.getInstance().expandReference(repeatRef)) {
      columnRefs.add(ref);
      Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns add parent ref:" + ref);
    }
    int i = 0;
    // Each column path also expands to one reference per instance. A repeat with 3 instances and 2
    // columns therefore adds 6 cell references after the 3 row references.
    for (String column : columns) {
      TreeReference columnRef = (TreeReference) new XPathReference(column).getReference();
      for (TreeReference ref : formDef.getInstance().expandReference(columnRef)) {
        columnRefs.add(ref);
        Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns add ref:" + ref);
      }
    }
    // When nothing expands, the walk and the row pass are skipped and tree keeps no rows.
    if (columnRefs.size() > 0) {
      FormIndex current = FormIndex.createBeginningOfFormIndex();
      try {
        // Stops the walk only at an element whose instance reference equals one of the collected
        // row or cell references; the form root, at level -1, never matches.
        FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
          @Override
          public boolean passed(Vector Indexes, Vector Multiplicities,
                                Vector Elements, FormDef formDef) {
            if (Indexes.size() - 1 >= 0) {
              TreeReference childRef = formDef.getChildInstanceRef(Elements, Multiplicities);
              for (TreeReference ref : (Vector<TreeReference>) columnRefs) {
                if (ref.equals(childRef)) {
                  return true;
                }
              }
            }
            return false;
          }
        };
        // Each pass jumps to the next matching index and ends once the index leaves the form.
        // Repeat events add a row, and question events add the cell to every row that owns it. A
        // cell reached before any owning row exists joins no row and is dropped.
        do {
          current = formDef.incrementIndexByCondition(current, cond);
          int eventType = model.getElementType(current);
          if (eventType != FormEntryController.EVENT_QUESTION) {
            if (eventType == FormEntryController.EVENT_REPEAT) {
              // The row is named by the index string and the last step of its reference; index and
              // formIndex both hold the instance index.
              FormNode row = new FormNode(current.toString(), current.getReference().getNameLast());
              row.index = current;
              row.formIndex = current;
              tree.addChild(row, true);
              Log.i("FormEntryHSActivity",
                "collectRepeatSummaryColumns add parent:" + current.getReference());
            }
          } else {
            FormNode cell = new FormNode(model.getQuestionPrompt(current).getLongText(), current);
            for (int j = 0; j < tree.children.size(); j++) {
              FormNode row = tree.getChild(j);
              // A cell joins every row whose reference isParentOf, with false, the cell's parent
              // or grandparent reference. A column may therefore sit directly in the instance or
              // one group below it.
              if (row.index.getReference().isParentOf(current.getReference().getParentRef(), false)
                || row.index.getReference()
                .isParentOf(current.getReference().getParentRef().getParentRef(), false)) {
                row.addChild(cell, true);
                Log.i("FormEntryHSActivity",
                  "collectRepeatSummaryColumns add child:" + current.getReference() + ", "
                    + model.isIndexRelevant(current));
              }
            }
          }
        } while (current.isInForm());
        // Second pass: each row's children are rebuilt as a fixed array in column order, with the
        // gaps padded.
        List columnList = Arrays.asList(columns);
        Vector emptyRows = new Vector<>();
        for (int j = 0; j < tree.children.size(); j++) {
          FormNode row = tree.getChild(j);
          int length = columns.length;
          FormNode[] cells = new FormNode[length];
          for (FormNode cell : row.children) {
            // The slot comes from the cell's genericized reference string. A string not in the
            // column list gives -1, which throws and ends the build through the catch-all below.
            // Two cells for one slot keep the later one.
            cells[columnList.indexOf(cell.formIndex.getReference().genericize().toString())] = cell;
          }
          int emptyCount = 0;
          for (int k = 0; k < length; k++) {
            FormNode cell = cells[k];
            // A missing or irrelevant cell becomes a placeholder named by its column path, with a
            // null formIndex.
            if (cell == null || !model.isIndexRelevant(cell.formIndex)) {
              cells[k] = new FormNode(columns[k]);
              cells[k].formIndex = null;
              emptyCount++;
            }
          }
          // Example with 2 columns: a row whose cell a is irrelevant and whose cell b is missing
          // gets emptyCount 2 and is removed. A row where only a is relevant gets children [a,
          // placeholder b].
          if (emptyCount == length) {
            emptyRows.add(row);
            Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns remove row:" + row.index.getReference());
          } else {
            row.children = new Vector<>(Arrays.asList(cells));
          }
        }
        // Removal waits until the scan ends, so index j above never skips a row.
        for (FormNode row : (Vector<FormNode>) emptyRows) {
          tree.children.removeElement(row);
        }
        Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns tree:" + tree);
        // i is still 0 here; this loop only logs each remaining row's cells.
        for (; i < tree.children.size(); i++) {
          Log.i("FormEntryHSActivity",
            "collectRepeatSummaryColumns child:" + Arrays.toString(tree.getChild(i).children.toArray()));
        }
      } catch (OutOfMemoryError e) {
        Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns OutOfMemoryError");
      } catch (StackOverflowError e) {
        Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns StackOverflowError");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Log.i("FormEntryHSActivity", "collectRepeatSummaryColumns row count:" + tree.children.size());
  }

  // Counts changed elements that carry a score category.
  public static int countChangedElements(TreeElement element, Vector changeds) {
    // An element with a category that is in changeds counts 1, and its subtree is not visited; any
    // other element sums its children. Example: a root whose child A has a category and changed,
    // and whose child B has none but holds a changed C with a category, gives 2. A null element
    // gives 0.
    int count = 0;
    if (element != null) {
      if (element.category != null && changeds.contains(element)) {
        count = 1;
      } else {
        int sum = 0;
        for (int i = 0; i < element.getNumChildren(); i++) {
          sum += countChangedElements(element.getChildAt(i), changeds);
        }
        count = sum;
      }
    }
    return count;
  }

  // Builds the tree of groups and questions shown on the current page.
  public final void collectTreeView(FormNode root) {
    // Maps a repeat group name to whether its group node is open during this walk; a name absent
    // from the map counts as closed.
    Hashtable groupOpened = new Hashtable<>();
    addNewSectionIndex = null;
    // The view caches are cleared because this page's views are built anew from the tree.
    Hashtable groupViews = this.groupWidgetCache;
    groupViews.clear();
    this.questionViews.clear();
    // 31: zebra print action
    if (printStatus == FormEntryTabletActivity.PrintStatus.PRINTING && currentPrompt.mTreeElement.getAction() == 31) {
      // While printing with this action, the tree holds only the current prompt and the controller
      // is never moved.
      root.addChild(new FormNode(currentPrompt.getLongText(), currentPrompt.index), true);
      Log.i("FormEntryHSActivity", "collectTreeView ACTION_ZEBRA_PRINT fi:" + currentPrompt.index.getReference());
      return;
    }
    // The walk moves the shared controller, and this index is restored at the end. An exception
    // thrown during the walk leaves the method before that restore.
    FormIndex origCurrentIndex = mFormEntryModel.currentIndex;
    FormEntryController controller = FormEntryActivity.mFormEntryController;
    ArrayList pageBreaks = pageIndexes;
    // currentPage counts from 1. The page runs after pageIndexes[currentPage - 1] up to and
    // including pageIndexes[currentPage], so the list needs at least currentPage + 1 entries.
    controller.jumpToIndex((FormIndex) pageBreaks.get(mCurrentPage - 1));
    FormIndex index = mFormEntryModel.currentIndex;
    Log.i("FormEntryHSActivity", "collectTreeView fi:" + index.getReference());
    FormNode parent = root;
    int count = 0;
    // Example: with pageIndexes [start, B1, end] and mCurrentPage 2, the walk starts at B1 and
    // keeps the indexes after B1 up to and including end.
    do {
      index = mFormEntryModel.formDef.incrementIndex(index);
      // The page's opening entry belongs to the previous page, so anything at or before it is
      // skipped.
      if (index.compareTo(pageBreaks.get(mCurrentPage - 1)) <= 0) {
        Log.i("FormEntryHSActivity",
          "collectTreeView question is in previous current page: CONTINUE - " + index.getReference());
      } else {
        // The first index past the page's closing entry ends the walk.
        if (index.compareTo(pageBreaks.get(mCurrentPage)) > 0) {
          Log.i("FormEntryHSActivity", "collectTreeView question is behind current page: BREAK");
          break;
        }
        // groupName keys groupOpened, so every instance of one repeat shares the same group node.
        String groupName = getChildElementName(index);
        FormEntryCaption caption = mFormEntryModel.getElement(index);
        boolean opened;
        if (groupName != null && groupOpened.get(groupName) != null) {
          opened = (Boolean) groupOpened.get(groupName);
        } else {
          opened = false;
        }
        int eventType = mFormEntryModel.getElementType(index);
        // There are three cases here. The first covers ordinary questions and repeat instances.
        // The second is a creatable new-repeat prompt with element multiplicity 0, which may
        // become the add-new-section target. The third is any other new-repeat prompt while its
        // group is open, which closes the group.
        if (eventType != FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
          if (eventType != FormEntryController.EVENT_QUESTION) {
            if (eventType == FormEntryController.EVENT_REPEAT) {
              FormNode groupNode;
              // The first instance of a repeat opens a group node under the current parent. Later
              // instances reach that node as parent.parent, because each instance node hangs
              // directly under it.
              if (!opened) {
                groupOpened.put(groupName, Boolean.TRUE);
                groupNode = new FormNode(index.toString(), groupName);
                // In compact mode expanded keeps its default; otherwise only table groups start
                // expanded.
                if (!AppUtils.isCompactMode(this)) {
                  groupNode.expanded = AppUtils.isTableGroup(index, mFormEntryModel);
                }
                // Only a table group's node carries a formIndex; other groups instead get a
                // top-section repeat view cached against the node.
                if (AppUtils.isTableGroup(index, mFormEntryModel)) {
                  groupNode.formIndex = index;
                }
                parent.addChild(groupNode, false);
                if (!AppUtils.isTableGroup(index, mFormEntryModel)) {
                  groupViews.put(groupNode, new TabletRepeatQuestionView(this, mFormEntryModel.getElement(index), null,
                    TabletRepeatQuestionView.SectionType.TOP_SECTION));
                }
                groupNode.index = index;
              } else {
                groupNode = parent.parent;
              }
              // Each instance gets its own node under the group node and becomes the parent of the
              // questions that follow.
              parent = new FormNode(groupName, index);
              groupNode.addChild(parent, true);
              parent.index = index;
            }
          } else {
            FormNode questionNode = new FormNode(caption.getLongText(), index);
            // A repeat-summary question is expanded and filled with one row per instance before it
            // is attached.
            if (mFormEntryModel.getQuestionPrompt(index).mTreeElement.isRepeatableSummary()) {
              questionNode.expanded = true;
              collectRepeatSummaryColumns(questionNode, index, mFormEntryModel);
            }
            // A question hidden in mobile is kept only inside a table group whose template element
            // is neither hideInMobile nor off dispMobile. The continue statements skip both the
            // add and the count.
            if (!mFormEntryModel.getQuestionPrompt(index).isHideInMobile()) {
              parent.addChild(questionNode, true);
            } else {
              if (!AppUtils.isTableGroup(index, mFormEntryModel)) {
                continue;
              }
              TreeElement templatePath = mFormEntryModel.formDef.getInstance().getTemplatePath(index.getReference());
              if (templatePath.hideInMobile || !templatePath.dispMobile) {
                continue;
              }
              Log.i("FormEntryHSActivity", "collectTreeView add invisible fi:" + index.getReference());
              parent.addChild(questionNode, true);
            }
            // count only feeds the log line after the walk.
            count++;
          }
        } else if (mFormEntryModel.canCreateModel(index) && caption.index.getElementMultiplicity() == 0) {
          // Only the first relevant such prompt on this page outside a table group is kept;
          // showFullWidgetViews uses it for the add-new-section placeholder.
          if (index.compareTo(pageBreaks.get(mCurrentPage - 1)) > 0 && index.compareTo(pageBreaks.get(mCurrentPage)) <= 0
            && addNewSectionIndex == null && mFormEntryModel.isIndexRelevant(index)) {
            if (!AppUtils.isTableGroup(index, mFormEntryModel)) {
              addNewSectionIndex = index;
            }
          }
          Log.i("FormEntryHSActivity", "collectTreeView canCreateModelIfNecessary true");
          // A node for the empty repeat is still added under the current parent, with its index
          // set.
          FormNode repeatNode = new FormNode(index.toString(), groupName);
          repeatNode.index = index;
          parent.addChild(repeatNode, false);
        } else if (parent != null && opened) {
          // Climbs from the instance node past its group node to the node that held the group,
          // falling back to root. Marking the name closed lets a later instance of the same name
          // open a fresh group node.
          parent = parent.parent.parent;
          if (parent == null) {
            parent = root;
          }
          groupOpened.put(groupName, Boolean.FALSE);
        }
      }
    } while (index.isInForm());
    Log.i("FormEntryHSActivity", "collectTreeView count = " + count);
    FormEntryActivity.mFormEntryController.jumpToIndex(origCurrentIndex);
  }

  @Override
  public final void showQuestionsInFullWidget() {
    // With the flag off, only the parent's method on the UI thread and the timing log below run.
    boolean IMPROVED_SPEED_MODE_FLAG = AppConstants.IMPROVED_SPEED_MODE_FLAG;
    String methodName = "showQuestionsInFullWidgetNew IMPROVED_SPEED_MODE_FLAG:" + IMPROVED_SPEED_MODE_FLAG;
    Date startTime = new Date();
    if (IMPROVED_SPEED_MODE_FLAG) {
      AppUtils.logStackTrace("showQuestionsInFullWidgetNew");
      Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew mCurrentPage: " + mCurrentPage);

      // While saving, or when there is no controller, nothing is rebuilt, though the progress-bar
      // step after this block still runs.
      if (saving) {
        Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew return due to saving=true");
      } else if (FormEntryActivity.mFormEntryController == null) {
        AppUtils.logStackTrace("showQuestionsInFullWidgetNew");
        Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew return due to mFormEntryController=null");
      } else {
        try {
          // changeds is filled by countElementChanged and reused by the later counts; this first
          // call runs inside the log line, before the form is processed.
          Vector changeds = new Vector<>();
          FormDef formDef = mFormEntryModel.formDef;
          Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew"
            + " countElementChanged BEF"
            + " count:" + formDef.countElementChanged(formDef.getInstance().getRoot(), changeds)
            + ", changes.size:" + changeds.size()
          );

          AppUtils utils = AppUtils.instance;
          utils.elapsedTimer.start("showQuestionsInFullWidgetNew 1 facing-create repeat");
          // A changed store_id clears every repeat section before the form is processed.
          refreshFacingsTablesNew();
          FormLoaderTask task = new FormLoaderTask();
          task.setFormLoaderListener(this);
          // With ignoreSaveFailure set, repeat sections are created and the form is evaluated
          // directly; otherwise processForm handles the form.
          if (ignoreSaveFailure) {
            task.createRepeatSection(FormEntryActivity.mFormEntryController, false, true, null);
            evaluateForm(true, mFormEntryModel.formDef);
          } else {
            task.processForm(FormEntryActivity.mFormEntryController, false);
          }
          utils.elapsedTimer.end();

          formDef = mFormEntryModel.formDef;
          // This count, taken after processing, is the one compared against lastChangeCount.
          int countQuestion = formDef.countElementChanged(formDef.getInstance().getRoot(), changeds);
          Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew countElementChanged AFT"
            + " count:" + countQuestion
            + ", changes.size:" + changeds.size()
            + ", bRefreshAudit:" + bRefreshAudit
            + ", bRefreshChecklist:" + bRefreshChecklist
            + ", mFormIndexQuestionViewList.size:" + questionWidgetCache.size()
          );

          // Each changed element's reference is added once to changedTreeElements, which
          // isPageBreakListChanged reads to decide whether the breaks must be recomputed.
          for (Object o : changeds) {
            TreeElement element = (TreeElement) o;
            if (!changedTreeElements.contains(element.getRef())) {
              changedTreeElements.add(element.getRef());
              Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew"
                + " mTreeElementChanged.add:"
                + element.getRef()
              );
            }
          }

          formDef = mFormEntryModel.formDef;
          formDef.clearTriggger(formDef.getInstance().getRoot());

          FormNode tree = questionTree;
          FormIndex origCurrentIndex = mFormEntryModel.currentIndex;

          // The rebuild runs when the change count moved, when an audit or checklist refresh is
          // pending, or when no question, group or fixed-table view is cached. Clearing
          // pageIndexes first makes isPageBreakListChanged report true, so the break list is
          // recomputed on this branch.
          if (lastChangeCount != countQuestion || bRefreshAudit || bRefreshChecklist
            || (questionWidgetCache.size() == 0
            && groupWidgetCache.size() == 0
            && fixedTableViews.size() == 0)
          ) {
            com.renvorio.doforms.android.utilities.ElapseTime elapseTime = AppUtils.instance.elapsedTimer;
            elapseTime.start("showQuestionsInFullWidgetNew 2");
            pageIndexes.clear();
            getAllBreakPageQuestionsNew(FormEntryActivity.mFormEntryController);
            elapseTime.end();

            elapseTime.start("showQuestionsInFullWidgetNew 3 collectTreeView");
            tree = new FormNode("root");
            collectTreeView(tree);
            questionTree = tree;
            elapseTime.end();
          } else {
            Log.i("FormEntryHSActivity",
              "showQuestionsInFullWidgetNew showQuestionsInFullWidgetNew"
                + " 2-3 SKIPPED "
                + " mCountQuestion:" + lastChangeCount
                + ", mFormIndexQuestionViewList.size:" + questionWidgetCache.size()
            );
            // Without a rebuild, the page list is kept unless memory is low or a break element
            // changed, and the old tree is reused.
            getAllBreakPageQuestionsNew(FormEntryActivity.mFormEntryController);
          }

          // Visibility is reapplied on both branches, so a break hidden by new answers also hides
          // the questions after it.
          setVisibleQuestionInPage(FormEntryActivity.mFormEntryController);
          refreshNavigation();

          // These values are stored only after the steps above succeed; after an exception the old
          // count and flags remain for the next call.
          lastChangeCount = countQuestion;
          bRefreshAudit = false;
          bRefreshChecklist = false;

          utils = AppUtils.instance;
          utils.elapsedTimer.start("showQuestionsInFullWidgetNew 4 create score data");
          // Score data is collected again only when a changed element carries a category;
          // otherwise the previous answerCache is used.
          int countScore = countChangedElements(mFormEntryModel.formDef.getInstance().getRoot(), changeds);
          Log.i("FormEntryHSActivity", "showQuestionsInFullWidget countScore:" + countScore);
          if (countScore > ZERO) {
            answerCache = FormEntryActivity.collectScoreData();
          }
          utils.elapsedTimer.end();

          // The lambda needs an effectively final copy because tree is reassigned above.
          FormNode lambdaTree = tree;
          // Blocks until the views are built. origCurrentIndex is passed so that the controller
          // ends at the index it held before the walks.
          LoadingTaskRunner.runOnUiThreadBlocking(() -> showFullWidgetViews(lambdaTree, countScore, origCurrentIndex));
        } catch (OutOfMemoryError e) {
          // Each failure is printed and swallowed, with hasError set false.
          hasError = false;
          e.printStackTrace();
        } catch (StackOverflowError e) {
          hasError = false;
          e.printStackTrace();
        } catch (Exception e) {
          hasError = false;
          e.printStackTrace();
        }
      }
      // When shouldRefreshAfterShow holds, the flip progress bar is hidden after the fast path,
      // whatever its outcome.
      if (AppUtils.shouldRefreshAfterShow(this)) {
        LoadingTaskRunner.runOnUiThreadBlocking(() -> findViewById(R.id.flip_progress_bar).setVisibility(View.GONE));
      }
    } else {
      LoadingTaskRunner.runOnUiThreadBlocking(() -> super.showQuestionsInFullWidget());
    }
    Log.i("ElapseTime", "ELAPSED TIME: " + methodName + ": "
      + (float) (new Date().getTime() - startTime.getTime()) / 1000.0F + " second(s)");
  }

  /**
   * Rebuilds pageIndexes in this order: the start of the form, each relevant visible page break,
   * sub-breaks when memory is low, then the end of the form. Page n spans entries n-1 to n. The
   * controller position is put back after the walk and after any caught failure.
   */
  public final void getAllBreakPageQuestionsNew(FormEntryController formcontroller) {
    Date startTime = new Date();
    FormEntryModel model = formcontroller.model;
    FormIndex origCurrentIndex = model.currentIndex;
    FormDef formDef = model.formDef;

    subQuestionCount = 0;
    Runtime info = Runtime.getRuntime();
    long used = (info.totalMemory() - info.freeMemory()) / 1048576L;
    long maxMemSize = info.maxMemory() / 1048576L;
    // Sizes are in MB. Example: max 512 and used 420 give (92 * 100) / 512 = 17 in integer math,
    // so free heap is 17% and sub-breaks are on.
    long freeInPercent = (maxMemSize - used) * 100L / maxMemSize;

    Log.i("FormEntryHSActivity", "getFreeMemInPercent maxHeapSizeInMB:" + maxMemSize
      + ", totalMemory:" + info.totalMemory() / 1048576L
      + ", usedMemInMB:" + used
      + ", ret:" + freeInPercent + "%");
    // Below 20% free heap, extra breaks are placed once 400 questions have been counted.
    boolean ADD_SUB_BREAK = (freeInPercent < 20L);
    Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew ADD_SUB_BREAK:" + ADD_SUB_BREAK);
    try {
      // Without low memory and with no break change, the old list stays, and the method returns
      // before it moves the controller.
      if (!ADD_SUB_BREAK && !isPageBreakListChanged()) {
        Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew not reload due to no relevant changed");
        return;
      }
      formcontroller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
      pageIndexes.clear();
      // The list opens with the controller's index after the jump to the beginning of the form;
      // later steps may remove it.
      pageIndexes.add(model.currentIndex);

      // Stops the walk at page breaks and, under low memory, at the 400th counted question or
      // repeat instance. Irrelevant, invisible or hideInMobile elements that have a reference
      // never stop it.
      FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
        @Override
        public boolean passed(Vector Indexes, Vector Multiplicities,
                              Vector Elements, FormDef formDef) {
          int currentLevel = Indexes.size() - 1;
          if ((currentLevel != -1) &&
            (!(Elements.elementAt(currentLevel) instanceof GroupDef))) {
            if (!ADD_SUB_BREAK) {
              // if break page is inside, omit this page-recording
              if (Indexes.size() > 1) return false;
            }
            TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
            TreeElement element = formDef.getInstance().resolveReference(ref);
            if (element != null) {
              if ((element.getRef() != null) &&
                (!element.isRelevant() || !element.isVisible() || element.hideInMobile)
                ) {
                return false;
              } else if (element.dataType == 17) {
                // page break
                return true;
              } else if (ADD_SUB_BREAK) {
                subQuestionCount++;
                if (subQuestionCount >= 400) {
                  return true;
                }
              }
            }
          } else if (ADD_SUB_BREAK && currentLevel >= 0 &&
            ((GroupDef) Elements.elementAt(currentLevel)).getRepeat()) {
            TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
            TreeElement element = formDef.getInstance().resolveReference(ref);
            if (element != null) {
              subQuestionCount++;
              boolean isRepeat = ((element.dataType == 18) ||
                (element.getParent().dataType == 18));
              if (subQuestionCount >= 400 && isRepeat) {
                return true;
              }
            }
          }
          return false;
        }
      };

      FormIndex temp;
      FormIndex tempNext;
      FormIndex pageIndex = model.currentIndex;
      // Each pass jumps to the next stop chosen by cond, skipping irrelevant stops; the loop ends
      // once the index leaves the form.
      do {
        pageIndex = formDef.incrementIndexByCondition(
          pageIndex,
          cond);

        if (pageIndex.getReference() != null) {
          if (!model.isIndexRelevant(pageIndex)) continue;
        }

        int eventType = model.getElementType(pageIndex);
        if (eventType == FormEntryController.EVENT_QUESTION) {
          FormEntryPrompt prompt = model.getQuestionPrompt(pageIndex);
          TreeElement tree = prompt.mTreeElement;
          // A relevant page break is added only if it is not already listed, and it restarts the
          // count at 1.
          if (tree.dataType == 17 && model.isIndexRelevant(pageIndex)) {
            boolean isExistedInList = false;
            for (Object o : pageIndexes) {
              FormIndex index = (FormIndex) o;
              if (index.equals(pageIndex)) {
                Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew index existed:" + pageIndex.getReference());
                isExistedInList = true;
                break;
              }
            }
            if (!isExistedInList) {
              pageIndexes.add(pageIndex);
            }
            // A break with local index 0 and instance index -1 drops the entry at position 0.
            if (pageIndex.getLocalIndex() == 0 && pageIndex.getInstanceIndex() == -1) {
              //removing 1st element of the break page
              pageIndexes.remove(0);
            }
            subQuestionCount = 1;
          } else {
            // A stop that is not a break becomes a sub-break once the count is 400 or more, but
            // only when its instance index is -1 and the next index is not a relevant page break.
            // Otherwise the count keeps growing until a later stop qualifies.
            if (subQuestionCount >= 400) {
              temp = pageIndex;
              tempNext = formDef.incrementIndex(temp);

              boolean isNextPageBreak = (model.getElementType(tempNext)
                == FormEntryController.EVENT_QUESTION);
              if (isNextPageBreak) {
                prompt = model.getQuestionPrompt(tempNext);
                tree = prompt.mTreeElement;
                isNextPageBreak =
                  (tree.dataType == 17)
                    && model.isIndexRelevant(tempNext);
              }
              if (isNextPageBreak) {
                Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew omit due to next is page-break: "
                  + pageIndex.getReference());
              } else {
                if (pageIndex.getInstanceIndex() == -1) {
                  pageIndexes.add(pageIndex);
                  subQuestionCount = 0;
                }
              }
            }
          }
        } else if (eventType == FormEntryController.EVENT_REPEAT) {
          // At 400 or more, the page is cut just before the repeat instance. The walk steps back
          // to the last question that has no reference or is relevant and not hideInMobile, and
          // that question becomes the break.
          if (subQuestionCount >= 400) {
            FormDef.IncrementCondition repeatCond = new FormDef.IncrementCondition() {
              @Override
              public boolean passed(Vector Indexes, Vector Multiplicities,
                                    Vector Elements, FormDef formDef) {
                int currentLevel = Indexes.size() - 1;
                if ((currentLevel == -1) ||
                  (Elements.elementAt(currentLevel) instanceof QuestionDef)) {
                  if (currentLevel >= 0) {
                    TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
                    TreeElement element = formDef.getInstance().resolveReference(ref);
                    if (element != null) {
                      if ((element.getRef()) == null) {
                        return true;
                      } else if (!element.isRelevant() || element.hideInMobile) {
                        return false;
                      } else {
                        return true;
                      }
                    }
                  }
                }
                return false;
              }
            };

            temp = formDef.decrementIndexByCondition(pageIndex, repeatCond);
            pageIndexes.add(temp);
            Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew EVENT_REPEAT"
              + pageIndex.getReference() + "-->" + temp.getReference());

            subQuestionCount = ZERO;
          }
        }
      } while (pageIndex.isInForm());

      //setting the final break at the end of the form
      pageIndexes.add(FormIndex.createEndOfFormIndex());

      //check first FormIndex
      if (((FormIndex) pageIndexes.get(0)).isBeginningOfFormIndex()) {
        formcontroller.jumpToIndex((FormIndex) pageIndexes.get(0));

        // Walks from the start to the first non-group element that is not hideInMobile, which sets
        // hasVisibleQuestion, or to the first page-break element; the returned index is not used.
        FormDef.IncrementCondition firstPageCond = new FormDef.IncrementCondition() {
          @Override
          public boolean passed(Vector Indexes, Vector Multiplicities,
                                Vector Elements, FormDef formDef) {
            int currentLevel = Indexes.size() - 1;
            if ((currentLevel != -1) &&
              (!(Elements.elementAt(currentLevel) instanceof GroupDef))) {
              TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
              TreeElement element = formDef.getInstance().resolveReference(ref);
              if ((element != null) && (!element.hideInMobile)) {
                hasVisibleQuestion = true;
                return true;
              } else if (element != null && element.dataType == 17) {
                return true;
              }
            }
            return false;
          }
        };

        formDef.incrementIndexByCondition(model.currentIndex, firstPageCond);

        if (!hasVisibleQuestion) {
          // A first page with nothing to show is dropped, so page 1 then starts after the first
          // break.
          pageIndexes.remove(0);
        }
      }
      Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew mPageBreakList:" + pageIndexes.size());
    } catch (OutOfMemoryError e) {
      Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew OutOfMemoryError");
    } catch (StackOverflowError e) {
      e.printStackTrace();
      Log.i("FormEntryHSActivity", "getAllBreakPageQuestionsNew StackOverflowError");
    } catch (Exception e) {
      e.printStackTrace();
    }
    formcontroller.jumpToIndex(origCurrentIndex);
    Log.i("ElapseTime", "ELAPSED TIME: getAllBreakPageQuestionsNew: "
      + (float) (new Date().getTime() - startTime.getTime()) / 1000.0F + " second(s)");
  }

  /**
   * Reports true when pageIndexes is empty, when any entry after position 0 has its reference in
   * changedTreeElements, or when any changed reference resolves to a dataType 17 element. A
   * changed reference that no longer resolves throws here; getAllBreakPageQuestionsNew catches
   * that before clearing pageIndexes.
   */
  public final boolean isPageBreakListChanged() {
    // a changed page-break question or a changed page-break element means the page list must be rebuilt
    if (pageIndexes != null && pageIndexes.size() == 0) return true;
    boolean parentRelevant = false;
    for (int i = 1; i < pageIndexes.size(); i++) {
      FormIndex index = (FormIndex) pageIndexes.get(i);
      if (changedTreeElements.contains(index.getReference())) {
        parentRelevant = true;
        Log.i("FormEntryHSActivity", "isPageBreakListChanged rel=false at:" + index.getReference());
        break;
      }
    }
    if (!parentRelevant) {
      for (Object o : changedTreeElements) {
        TreeReference ref = (TreeReference) o;
        TreeElement element = mFormEntryModel.formDef.getInstance().resolveReference(ref);
        if (element.dataType == 17) {
          Log.i("FormEntryHSActivity", "isPageBreakListChanged rel=true at:" + ref);
          return true;
        }
      }
    }
    return parentRelevant;
  }

  /**
   * Runs on the UI thread. It prints the tree into views, then sets pagination, menu layout, the
   * add-new-section placeholder and the score view. It then prunes and collects widgets and jumps
   * the controller to formIndex. Failures are printed and swallowed, with hasError set false.
   */
  public final void showFullWidgetViews(FormNode tree, int countScore,
                                        FormIndex formIndex) {
    try {
      AppUtils.getInstance().elapsedTimer.start("showQuestionsInFullWidgetNew 5 print tree view");
      printTree(tree, 0, null);
      AppUtils.getInstance().elapsedTimer.end();

      AppUtils.getInstance().elapsedTimer.start("showQuestionsInFullWidget 6");
      // Both the main bottom menu and the popup copy inside bottomMenuView are adjusted.
      adjustBottomMenuControls(findViewById(android.R.id.content), (FormEntryBottomMenu)
        findViewById(R.id.bottom_menu_container));
      View bottomView = bottomMenuView;
      adjustBottomMenuControls(bottomView,
        (FormEntryBottomMenu) bottomView.findViewById(R.id.bottom_menu_container_popup));

      PaginationView myPag;
      myPag = (PaginationView) findViewById(R.id.paginationview);
      // More than two entries means more than one page: [start, end] is one page, and [start, B1,
      // end] is two.
      boolean showPageView = pageIndexes.size() > 2;
      if (showPageView) {
        myPag.setVisibility(View.VISIBLE);
        myPag.populatePageButtons(
          pageIndexes, mFormEntryModel);
        myPag.setSelectedIndex(mCurrentPage);
        if (findViewById(R.id.paginationview_cont) != null) {
          findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams param;
        ScrollView mScrollView =
          (ScrollView) findViewById(R.id.widget_full_view);
        param =
          (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        param.addRule(RelativeLayout.ABOVE);
        mScrollView.setLayoutParams(param);

        // The bottom menu's pagination mirrors the main one.
        PaginationView myPag1;
        myPag1 =
          (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
        myPag1.setVisibility(View.VISIBLE);
        myPag1.populatePageButtons(
          pageIndexes, mFormEntryModel);
        myPag1.setSelectedIndex(mCurrentPage);
        if (bottomMenuView.findViewById(R.id.paginationview_cont) != null) {
          bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
        }
      } else {
        myPag.setVisibility(View.GONE);
        if (findViewById(R.id.paginationview_cont) != null) {
          findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
          bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams param;
        ScrollView mScrollView =
          (ScrollView) findViewById(R.id.widget_full_view);
        param =
          (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        param.addRule(RelativeLayout.ABOVE);
        mScrollView.setLayoutParams(param);

        PaginationView myPag1;
        myPag1 =
          (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
        myPag1.setVisibility(View.GONE);
        if (bottomMenuView.findViewById(R.id.paginationview_cont) != null) {
          bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
        }
      }
      //resize page_menu dropdown position
      if (findViewById(R.id.page_menu) != null) {
        // The page menu shows only when there are several pages and the page option is not removed
        // from the menu.
        if (pageIndexes.size() > 2) {
          if (AppUtils.getInstance().isRemovePageOptionFromMenu(this)) {
            findViewById(R.id.page_menu).setVisibility(View.GONE);
          } else {
            findViewById(R.id.page_menu).setVisibility(View.VISIBLE);
          }
        } else {
          findViewById(R.id.page_menu).setVisibility(View.GONE);
        }

        // When the page menu is visible, the save-exit button sits to its left with a 10dp right
        // margin and drops parent-right alignment; otherwise its right margin is 0.
        if (AppUtils.getInstance().hasSaveExitButton(this)) {
          Button mTopBtn = (Button) findViewById(R.id.bayada_save_exit);
          RelativeLayout.LayoutParams layoutParam =
            (RelativeLayout.LayoutParams) mTopBtn.getLayoutParams();
          if (pageIndexes.size() > 2) {
            if (AppUtils.getInstance().isRemovePageOptionFromMenu(this)) {
              layoutParam.rightMargin = 0;
              layoutParam.addRule(RelativeLayout.LEFT_OF);
              layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
              int dpAsPixels =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                  getResources().getDisplayMetrics());
              layoutParam.rightMargin = dpAsPixels;
              layoutParam.addRule(RelativeLayout.LEFT_OF, R.id.page_menu);
              layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }
          } else {
            layoutParam.rightMargin = 0;
            layoutParam.addRule(RelativeLayout.LEFT_OF);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          }
        }
      }
      LinearLayout widgetContainer =
        (LinearLayout) findViewById(R.id.full_widget_container);
      if (addNewSectionIndex != null) {
        // the placeholder is shown unless a visible view comes before the new section
        boolean showSection = true;
        // Scans children in order up to the first question view at or after the new-section index;
        // any visible child before that hides the placeholder. For example, a visible non-question
        // view ahead of every question hides it.
        for (int i = 0; i < widgetContainer.getChildCount(); i++) {
          View v = widgetContainer.getChildAt(i);
          if (v instanceof TabletQuestionView
            && ((TabletQuestionView) v).getFormIndex().compareTo(addNewSectionIndex) >= 0) {
            break;
          }
          if (v.getVisibility() == View.VISIBLE) {
            findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
            showSection = false;
            break;
          }
        }
        if (showSection) {
          //Show placeholder
          FormEntryCaption caption = mFormEntryModel.getElement(addNewSectionIndex);
          findViewById(R.id.add_new_sectione_container).setVisibility(View.VISIBLE);
          String prompt = caption.getLongText();
          ((TextView) findViewById(R.id.add_new_section)).setText(getString(R.string.add_new_section, prompt));
          ((TextView) findViewById(R.id.add_new_section)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Adding the instance re-evaluates the form, clears the views and redraws the whole
              // page through showQuestionsInFullWidget.
              FormEntryActivity.mFormEntryController.newRepeat(addNewSectionIndex);
              evaluateForm(true, mFormEntryModel.formDef);
              cleanUpFullWidgetViews();
              showQuestionsInFullWidget();
            }
          });
        }
      } else {
        findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
      }

      if (countScore > ZERO) {
        ViewGroup sv_container =
          (LinearLayout) findViewById(R.id.score_view_container);
        // The old score view is removed before a new one is built, so it never appears twice.
        sv_container.removeView(scoreView);
        scoreView = createScoreView(answerCache);
        if (scoreView != null) {
          int widthMargin = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
            (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
          // The width is the display width minus the container's left and right padding.
          int mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth() - widthMargin;
          LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(mDisplayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

          // The score view is attached only on the last page, for example page 2 when pageIndexes
          // has 3 entries.
          if (mCurrentPage == pageIndexes.size() - 1) {
            sv_container.addView(scoreView, params);
          }
        }
      }

      findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);

      removeViewsNotOnPage();
      collectQuestionWidgets();

      redrawBorderAboveBelow(widgetContainer);
      hasPendingRefresh = true;
      Log.i("FormEntryHSActivity", "showQuestionsInFullWidgetNew total of view: " + widgetContainer.getChildCount()
        + ", current index: " + formIndex
        + ", ref:" + formIndex.getReference()
      );
      // Restores the controller to the index the caller saved before its walks.
      FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);

      AppUtils.getInstance().elapsedTimer.end();

      //Printing mode
      if (printStatus == FormEntryTabletActivity.PrintStatus.PRINTING) {
        TextView textView = new TextView(this);
        textView.setText("PRINTING");
        widgetContainer.addView(textView);
      }
    } catch (OutOfMemoryError e) {
      hasError = false;
      e.printStackTrace();
    } catch (StackOverflowError e) {
      hasError = false;
      e.printStackTrace();
    } catch (Exception e) {
      hasError = false;
      e.printStackTrace();
    }

  }

  /**
   * Acts only when the current index is a question. It reads the store_id element and, when its
   * display text differs from storeId, deletes all repeat sections before storing the new id. A
   * missing element or value leaves storeId unchanged.
   */
  public final void refreshFacingsTablesNew() {
    if (mFormEntryModel.getElementType(mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
      TreeElement element =
        mFormEntryModel.formDef.getTreeElementByName(mFormEntryModel.formDef
          .getInstance().getRoot(), "store_id");
      String newStoreId = "";
      if (element != null && element.getValue() != null) {
        newStoreId =
          element.getValue().getDisplayText();
        if (!storeId.equals(newStoreId)) {
          deleteAllRepeatSections();
          storeId = newStoreId;
        }
      }
      Log.i("FormEntryHSActivity", "refreshFacingsTablesNew mStoreId: " + storeId
        + ", newStoreId: " + newStoreId);
    }
  }

  /**
   * Walks the whole form once and pushes visibility down from page breaks. A page break sets
   * pageVisible from its own visibility and hideInMobile. A later question becomes visible only
   * when both its parent and pageVisible are, and repeat groups take pageVisible. For example, a
   * hidden break hides every question after it until a visible break follows.
   */
  public final void setVisibleQuestionInPage(FormEntryController formcontroller) {
    Log.i("FormEntryHSActivity", "setVisibleQuestionInPage");
    pageVisible = true;
    FormEntryModel model = formcontroller.model;
    FormIndex origCurrentIndex = model.currentIndex;
    // The walk starts at the beginning of the form, and the saved index is restored afterwards,
    // even after a caught failure.
    formcontroller.jumpToIndex(FormIndex.createBeginningOfFormIndex());

    FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
      @Override
      public boolean passed(Vector Indexes, Vector Multiplicities,
                            Vector Elements, FormDef formDef) {
        int currentLevel = Indexes.size() - 1;
        if (currentLevel >= 0) {
          if ((Elements.elementAt(currentLevel) instanceof GroupDef) &&
            ((GroupDef) Elements.elementAt(currentLevel)).getRepeat()) {
            TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
            TreeElement element = formDef.getInstance().resolveReference(ref);
            if (element != null && (element.isVisible() != pageVisible)) {
              Log.i("FormEntryHSActivity", "setVisibleQuestionInPage " + "Group:" + pageVisible + ", " + element.getRef());
              element.setVisibility(pageVisible, true);
            }
          } else if (Elements.elementAt(currentLevel) instanceof QuestionDef) {
            TreeReference ref = formDef.getChildInstanceRef(Elements, Multiplicities);
            TreeElement element = formDef.getInstance().resolveReference(ref);
            if ((element != null) && (element.dataType == 17)) {
              Log.i("FormEntryHSActivity", "setVisibleQuestionInPage Page:" + element.getRef()
                + " isVisible: " + element.isVisible()
                + " hideInMobile: " + element.hideInMobile);
              pageVisible = element.isVisible() && !element.hideInMobile;
            } else {
              boolean rootVisible = element.getParent().isVisible() && pageVisible;
              boolean changed = (element.isVisible() != rootVisible);
              if (changed) {
                Log.i("FormEntryHSActivity", "setVisibleQuestionInPage " + "Question:" + ", " + rootVisible + element.getRef());
                element.setVisibility(rootVisible, true);
              }
            }
          }
        }
        // Returning false at every element means the walk never stops on a match; its result is
        // ignored.
        return false;
      }
    };
    try {
      FormDef formDef = model.formDef;
      FormIndex pageIndex = model.currentIndex;

      formDef.incrementIndexByCondition(
        pageIndex,
        cond);
    } catch (OutOfMemoryError e) {
      Log.i("FormEntryHSActivity", "setVisibleQuestionInPage OutOfMemoryError");
    } catch (StackOverflowError e) {
      e.printStackTrace();
      Log.i("FormEntryHSActivity", "setVisibleQuestionInPage StackOverflowError");
    } catch (Exception e) {
      e.printStackTrace();
    }
    formcontroller.jumpToIndex(origCurrentIndex);
  }

  /**
   * On the fast path, reads the current answer and stores it in the per-form remember data and in
   * the controller, copying media answers into the form's control directory. It then exports the
   * remember list and deletes the form's cached .inixml file. Both paths end by refreshing the
   * bottom menu.
   */
  @Override
  public final void rememberCurrentAnswer() {
    if (AppConstants.IMPROVED_SPEED_MODE_FLAG) {
      FormEntryPrompt currentPrompt = mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex);
      if (mCurrentView != null && currentPrompt.isLookupAvailable() && !currentPrompt.isUseDispOnly()) {
        ((QuestionView) mCurrentView).getWidgetClass();
      }
      if (formPath != null) {
        // Example: formPath /f/Survey.xml puts idx after the last slash and ext at the last dot,
        // so formName is Survey. A path without a dot gives ext -1, and substring throws before
        // the try below.
        int idx = formPath.lastIndexOf("/") + 1;
        int ext = formPath.lastIndexOf(".");
        String formName = formPath.substring(idx, ext);
        File mFormdefFile =
          new File(StoragePaths.formlistDir + formName + ".formdef");
        // Keeps the instance directory with its trailing slash; media answers are resolved against
        // it.
        String tempReSignPath = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
        try {
          if (isRememberAvailable()) {
            // The remember string list is parsed once and reused on later calls.
            if (mRmbStringList == null) {
              parseRmbXmlFile(mFormdefFile, formName);
            }

            String controlPath = StoragePaths.formlistDir + formName;
            IAnswerData data = null;

            // With no current view, the answer comes from the scorecard found for the current
            // index. It uses the comment field when that field has the current index, and the
            // selection otherwise. Any other view leaves data null.
            if (mCurrentView == null) {
              View questionView = traverseQuestionWidget(
                (doFormsLinearLayout) findViewById(R.id.inside_widget_container),
                mFormEntryModel.currentIndex);
              if (questionView instanceof
                ScoreCardView) {
                ScoreCardView sv =
                  (ScoreCardView) questionView;
                if (sv.getCommentEditText() != null &&
                  sv.getCommentEditText().getFormIndex().equals(mFormEntryModel.currentIndex)) {
                  Log.i("FormEntryActivity", "rememberCurrentAnswerNew ScoreCardView's comment");
                  data = sv.getCommentEditText().getAnswer();
                } else {
                  Log.i("FormEntryActivity", "rememberCurrentAnswerNew ScoreCardView's select-one/multi");
                  data = sv.getAnswer();
                }
              }
            } else {
              data = ((QuestionView) mCurrentView).getAnswer();
            }
            int controlType =
              mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getControlType();
            // 10, 12, 13, 14, 15: media controls stored as files
            if (controlType != 10
              && controlType != 14
              && controlType != 15
              && controlType != 12
              && controlType != 13) {
              saveRememberedAnswer(data, controlPath);
              FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, data);
            } else {
              // A media answer is copied into the control directory under the name getUniqueFile
              // returns for prefix.extension; for example, photo answer img.jpg starts from P.jpg.
              // The remember file stores the copy's name, while the controller gets the original
              // file's name.
              if (mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex)
                .getAnswerText() != null) {
                // Drafts use formlistDir followed by a slash instead of the per-form directory.
                if (instancePath.contains(StoragePaths.DRAFT_PATH))
                  controlPath = StoragePaths.formlistDir + "/";
                FileUtils.ensureDirectory(controlPath);
                int extensionIdx =
                  mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerText().lastIndexOf(".") + 1;
                String mediaType =
                  mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerText().substring(extensionIdx);
                String prefix = "";
                switch (controlType) {
                  case 10:
                    prefix = "P";
                    break;
                  case 12:
                    prefix = "A";
                    break;
                  case 13:
                    prefix = "V";
                    break;
                  case 14:
                    prefix = "D";
                    break;
                  case 15:
                    prefix = "S";
                    break;
                  default:
                    break;
                }
                File mediaFile = FileUtils.getUniqueFile(controlPath + "/" + prefix + "." + mediaType);

                // Signatures are read from SIGNATURE_PATH instead of mediasDir, so the source
                // directory is switched.
                if (controlType == 15) {
                  tempReSignPath = tempReSignPath.replace(StoragePaths.mediasDir, StoragePaths.SIGNATURE_PATH);
                  FileUtils.ensureDirectory(tempReSignPath);
                  Log.i("FormEntryActivity", "rememberCurrentAnswerNew signature: " + tempReSignPath);
                }

                String mediaPath =
                  tempReSignPath + "/" + mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerText();
                File media = new File(mediaPath);
                if (FileUtils.copyFile(media, mediaFile)) {
                  saveRememberedAnswer(
                    new StringData(mediaFile.getName()),
                    controlPath);
                  FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, new StringData(media.getName()));

                  // Photos also copy an .imgbak backup, taken from the original's .imgbak when it
                  // exists and from the original file otherwise.
                  if (controlType == 10) {
                    String imgPath =
                      mediaFile.getAbsolutePath() + ".imgbak";
                    File dst = new File(imgPath);
                    String imgOrigin =
                      media.getAbsoluteFile() + ".imgbak";
                    File dstOrigin = new File(imgOrigin);
                    if (!dstOrigin.exists()) {
                      dstOrigin = new File(media.getAbsolutePath());
                    }
                    if (!FileUtils.copyFile(dstOrigin, dst)) {
                      Log.e("FormEntryActivity", "rememberCurrentAnswer copy backup error: " + dstOrigin.getAbsolutePath());
                    }
                  }
                }
              } else {
                // A media control with no answer text stores data as it is, which may be null.
                saveRememberedAnswer(data, controlPath);
                FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, data);
              }
            }

            // The remember list is written next to the formdef file with an _rmb suffix.
            FormLoaderTask.exportRemember(
              mFormdefFile.getAbsolutePath() + "_rmb",
              FormEntryActivity.mFormEntryController.model.formDef,
              mRmbStringList
            );

            int positionOfExtension = this.formPath.lastIndexOf(".");
            String inixmlPath =
              StoragePaths.formlistDir + formPath.substring(idx, positionOfExtension) + ".inixml";
            Log.i("FormEntryActivity", "rememberCurrentAnswerNew deleteFile : " + inixmlPath);
            // If the delete fails, the same name is tried again, built from the formdef file's
            // absolute path.
            if (!FileUtils.deleteFile(inixmlPath)) {
              Log.e("FormEntryActivity", "rememberCurrentAnswerNew deleteFile error: " + inixmlPath);
              inixmlPath = mFormdefFile.getAbsolutePath().replace(".formdef", ".inixml");
              if (FileUtils.deleteFile(inixmlPath)) {
                Log.i("FormEntryActivity", "rememberCurrentAnswerNew deleteFile successfully: " + inixmlPath);
              } else {
                Log.e("FormEntryActivity", "rememberCurrentAnswerNew deleteFile error: " + inixmlPath);
              }
            }
          }
        } catch (OutOfMemoryError e) {
          // Out-of-memory and stack-overflow failures show a toast and clear bRemembering; other
          // exceptions are only printed.
          Log.i("FormEntryActivity", "rememberCurrentAnswerNew OutOfMemoryError");
          Toast.makeText(
            this,
            getString(R.string.remembering_error_out_of_memory),
            Toast.LENGTH_LONG
          ).show();
          bRemembering = false;
        } catch (StackOverflowError e) {
          Log.i("FormEntryActivity", "rememberCurrentAnswerNew StackOverflowError");
          Toast.makeText(
            this,
            getString(R.string.remembering_error_complicated),
            Toast.LENGTH_LONG
          ).show();
          bRemembering = false;
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    } else {
      super.rememberCurrentAnswer();
    }
    // The bottom menu is refreshed on both paths when it is present.
    if (findViewById(R.id.bottom_menu_container) != null)
      updateBottomMenu((FormEntryBottomMenu)
        findViewById(R.id.bottom_menu_container));
  }

  /**
   * The fast path may keep the existing pageIndexes when memory is not low and no break changed.
   */
  @Override
  public final void getAllBreakPageQuestions(FormEntryController formcontroller) {
    if (AppConstants.IMPROVED_SPEED_MODE_FLAG) {
      getAllBreakPageQuestionsNew(formcontroller);
    } else {
      super.getAllBreakPageQuestions(formcontroller);
    }
  }

  /**
   * On the fast path, clears the remembered answer for the current question. It saves null into
   * the remember data and the controller, exports the list and deletes the cached .inixml, using
   * the same paths as rememberCurrentAnswer.
   */
  @Override
  public final void clearRememberCurrentAnswer() {
    if (AppConstants.IMPROVED_SPEED_MODE_FLAG) {
      if (formPath != null) {
        int idx = formPath.lastIndexOf("/") + 1;
        int ext = formPath.lastIndexOf(".");
        String formName = formPath.substring(idx, ext);
        String path = formPath.substring(0, ext);
        File mFormdefFile =
          new File(StoragePaths.formlistDir + formName + ".formdef");

        Log.d("FormEntryActivity", "clearRememberCurrentAnswerNew: mFormPath:" + formPath
          + " \nFormdef path: " + mFormdefFile.getAbsolutePath()
        );

        try {
          if (isRememberAvailable()) {
            if (mRmbStringList == null) {
              parseRmbXmlFile(mFormdefFile, formName);
            }
            // This path also parses the bitmap list, once, before the null save.
            if (mRmbBitmapList == null) {
              parseRmbBitmapFile(mFormdefFile);
            }
            String controlPath = StoragePaths.formlistDir + formName;
            int controlType =
              mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getControlType();
            if (controlType == 10
              || controlType == 14
              || controlType == 15
              || controlType == 12
              || controlType == 13
            ) {
              FileUtils.ensureDirectory(controlPath);
            }

            saveRememberedAnswer(null, controlPath);
            FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, null);

            FormLoaderTask.exportRemember(
              mFormdefFile.getAbsolutePath() + "_rmb",
              FormEntryActivity.mFormEntryController.model.formDef,
              mRmbStringList
            );

            int positionOfExtension = this.formPath.lastIndexOf(".");
            String inixmlPath =
              StoragePaths.formlistDir + formPath.substring(idx, positionOfExtension) + ".inixml";
            if (!FileUtils.deleteFile(inixmlPath)) {
              Log.e("FormEntryActivity", "clearRememberCurrentAnswerNew deleteFile error: " + inixmlPath);
              inixmlPath = mFormdefFile.getAbsolutePath().replace(".formdef", ".inixml");
              if (FileUtils.deleteFile(inixmlPath)) {
                Log.i("FormEntryActivity", "clearRememberCurrentAnswerNew deleteFile successfully: " + inixmlPath);
              } else {
                Log.e("FormEntryActivity", "clearRememberCurrentAnswerNew deleteFile error: " + inixmlPath);
              }
            }
          } else {
            Log.d("FormEntryActivity", "clearRememberCurrentAnswerNew: formdef path: "
              + mFormdefFile.getAbsolutePath() + " NOT EXIST");
          }
        } catch (OutOfMemoryError e) {
          Log.i("FormEntryActivity", "clearRememberCurrentAnswerNew OutOfMemoryError");
          Toast.makeText(
            this,
            getString(R.string.remembering_error_out_of_memory),
            Toast.LENGTH_LONG
          ).show();
          bRemembering = false;
        } catch (StackOverflowError e) {
          Log.i("FormEntryActivity", "clearRememberCurrentAnswerNew StackOverflowError");
          Toast.makeText(
            this,
            getString(R.string.remembering_error_complicated),
            Toast.LENGTH_LONG
          ).show();
          bRemembering = false;
        } catch (Exception e) {
          Log.i("FormEntryActivity", "clearRememberCurrentAnswerNew Exception");
          e.printStackTrace();
        }
      }
    } else {
      super.clearRememberCurrentAnswer();
    }
    if (findViewById(R.id.bottom_menu_container) != null)
      updateBottomMenu((FormEntryBottomMenu)
        findViewById(R.id.bottom_menu_container));
  }

  /**
   * An inner class, so getFormIndex can reach the enclosing activity's model and changed vectors.
   */
  public class RawFormIndex {
    Vector mIndexes;
    Vector mMultiplicities;
    Vector mElements;

    public RawFormIndex(Vector indexes, Vector multiplicities, Vector elements) {
      mIndexes = indexes;
      mMultiplicities = multiplicities;
      mElements = elements;
    }

    /**
     * Builds the index from the activity's changedIndexes, changedMultiplicities and
     * changedElements, which ChangeRecordingCondition.passed sets, rather than from mIndexes,
     * mMultiplicities and mElements.
     */
    public FormIndex getFormIndex() {
      FormEntryHSActivity activity = FormEntryHSActivity.this;
      return activity.mFormEntryModel.formDef.buildIndex(activity.changedIndexes, activity.changedMultiplicities, activity.changedElements);
    }
  }
}
