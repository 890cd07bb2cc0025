/*
 * Shows a form question whose answer is the file name of an attached file, using an inflated
 * layout with a name label, an action button and open and replace buttons. The constructor
 * inflates that layout, gives one AttachmentClickListener to all three buttons through debounced
 * wrappers, then calls setPrompt. setPrompt styles the buttons and hands off to setAnswer, which
 * switches between the empty state (action button shown) and the attached state (name container
 * shown). When a picked file comes back, onValueChanged renames it into the instance directory and
 * keeps only its last path segment in fileName, which getAnswer returns as StringData.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

public final class AttachmentWidget extends LinearLayout implements FormWidget, MinimumWidthProvider
   , AnswerWidget, com.renvorio.doforms.android.widgets.AnswerWidget, ValueListener {

   /**
    * Not final because getQuesionView fills it from the parent view when the constructor was given
    * null.
    */
   public QuestionView questionView;

   /**
    * Also stored as the tag of the action and open buttons, so code holding either button can
    * reach the prompt through getTag.
    */
   public final FormEntryPrompt formController;
   public final QuestionView.OnQuestionViewChangeListener  changeListener;
   public final TextView fileNameView;
   public final Button actionButton, openButton, replaceButton;
   /**
    * The current answer: null means no answer and makes getAnswer return null; otherwise it holds
    * a bare file name, not a path.
    */
   public String   fileName;
   /**
    * Instance directory handed to the media path builder when a returned file is renamed into
    * place.
    */
   public final String instancePath;
   

   public AttachmentWidget(Context context,String InstanceDir,FormEntryPrompt formController,QuestionView.OnQuestionViewChangeListener questionViewListener, QuestionView Qview) {
      super(context);

      changeListener = questionViewListener;
      this.formController = formController;
      questionView = Qview;
      instancePath = InstanceDir;
      
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Passing true attaches the inflated views to this widget, so the findViewById calls below
      // search its own children.
      inflater.inflate(R.layout.attachment_widget, this, true);

      fileNameView = (TextView) this.findViewById(R.id.attach_file_name);

      actionButton = (Button) this.findViewById(R.id.action_button);
      openButton = (Button) this.findViewById(R.id.open_attachment_button);
      replaceButton = this.findViewById(R.id.replace_attachment_button);

      actionButton.setTag(formController);
      openButton.setTag(formController);

      questionView = Qview;

      // One listener serves all three buttons and is given this widget to act on.
      AttachmentClickListener listener = new AttachmentClickListener(this);

      // clicks are debounced for 1000 ms
      new DebouncedClickListener(actionButton, listener, 1000);
      new DebouncedClickListener(openButton, listener, 1000);
      new DebouncedClickListener(replaceButton, listener, 1000);
      this.setPrompt(formController);
   }

   @Override
   public final void clearAnswer() {
      // Null rather than empty, so getAnswer reports no answer; the views return to the same empty
      // state that setAnswer shows for a blank answer.
      fileName = null;
      fileNameView.setText("");
      findViewById(R.id.view_container).setVisibility(View.GONE);
      actionButton.setVisibility(View.VISIBLE);
   }

   @Override
   public final void refresh() {
   }

   @Override
   public final void cleanUp() {
   }

   @Override
   public final void onValueChanged(Object fullUri, String newValueFileName) {
      // Cleared before the rename, so a failed rename never leaves the name of an earlier file as
      // the answer.
      fileName = "";
      // Resolves the returned Uri to a filesystem path; the cast requires the value object to be a
      // Uri.
      String sCurrentFile = FileUtils.getPathFromUri(getContext(), (Uri)fullUri, false);

      // Target path in the instance directory, built from the "M" argument, the current file's
      // last segment (for /tmp/a.pdf that is a.pdf) and the caller's name.
      String sNewFile     = AppUtils.instance.getNewMediaFilePathForRecord(getContext(), "M", instancePath,
                sCurrentFile.substring(sCurrentFile.lastIndexOf('/') + 1), newValueFileName, true);
   

      File f = new File(sCurrentFile);
      // renameTo reports failure by returning false rather than throwing, so failure is only
      // logged.
      if (!f.renameTo(new File(sNewFile))) {
         Log.e("org.raltalor.collect.android.widgets.d", "Failed to rename " + f.getAbsolutePath());
      }
      else {
         // Keeps only the final segment, for example /inst/x.pdf gives x.pdf.
         fileName = sNewFile.substring(sNewFile.lastIndexOf('/') + 1);
      }
   }

   @Override
   public final void setPrompt(FormEntryPrompt prompt) {
      // setup the button appearances
      fileName = prompt.getAnswerText();

      // Shading applies only when a change listener was supplied and the prompt asks for shaded
      // buttons; each button gets its own drawable from a separate call.
      if(changeListener != null && prompt.isShadedButton(this.getContext())){
         actionButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
         actionButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));

         replaceButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
         replaceButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));

         openButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
         openButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
      }

      // Fresh wrap-content params that copy only the action button's current width, so its height
      // becomes wrap-content.
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

      actionButton.setVisibility(View.VISIBLE);
      params.width = ((LayoutParams) actionButton.getLayoutParams()).width;
      actionButton.setLayoutParams(params);
      
      params.width = LayoutParams.MATCH_PARENT;

      // Visibility is decided last, from the prompt's stored answer.
      setAnswer(prompt);
   }

   @Override
   public IAnswerData getAnswer() {
      return fileName != null ? new StringData(fileName) : null;
   }

   @Override
   public void setReadOnly(boolean readOnly) {
   }

   @Override
   public void setFocus(Context context) {
   }

   @Override
   public void setOnClickListener(OnClickListener l) {
      super.setOnClickListener(l);
   }

   @Override
   public void setAnswer(FormEntryPrompt prompt) {
      String attachFileName = prompt.getAnswerText();
      if (StringUtils.isNullOrEmpty(attachFileName)) {
         fileNameView.setText("");
         findViewById(R.id.view_container).setVisibility(View.GONE);
         actionButton.setVisibility (View.VISIBLE);
      } else {
         fileNameView.setText(attachFileName != null ? com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(2, attachFileName, "$$") : "");
         this.findViewById(R.id.view_container).setVisibility(View.VISIBLE);
         actionButton.setVisibility (View.GONE);
         // Replace is hidden only when the tree element forbids editing an existing attachment.
         if (!prompt.mTreeElement.isAllowEdit()) {
            replaceButton.setVisibility(View.GONE);
         }
      }

      // Read-only overrides the choices above and hides both the action and open buttons.
      if (prompt.isReadOnly()) {
         actionButton.setVisibility(View.GONE);
         openButton.setVisibility(View.GONE);
      }

      // When neither the action button nor the attachment container is visible, the bottom_line
      // view is shown; the null check allows layouts that lack it.
      if (actionButton.getVisibility() == View.GONE
         && this.findViewById(R.id.view_container).getVisibility() == View.GONE) {
         if (this.findViewById(R.id.bottom_line) != null) {
            this.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public QuestionView getQuesionView() {
      // Falls back to the parent view, cast to QuestionView, and throws if the widget has no
      // parent yet.
      if (questionView==null)
         questionView = (QuestionView)getParent();
      if(questionView == null)
         throw new NullPointerException("Please attach widget to a viewgroup");
      
      return questionView;
   }

}
