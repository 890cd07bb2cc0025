/*
 * Handles clicks for the buttons of an AttachmentWidget, reading the widget's fields at click time
 * rather than copying them. Each click first passes the same change-listener gate as the other
 * widgets. It is then routed by view id: the action and replace ids open the system content
 * picker, the open id opens the stored attachment file, and any other id is forwarded to the
 * context when it implements View.OnClickListener.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.File;

public final class AttachmentClickListener
	implements View.OnClickListener
{
	public final AttachmentWidget widget;

	/**
	 * @constructor AttachmentClickListener
	 * @param widget
	 */
	public AttachmentClickListener(AttachmentWidget widget)
	{
		this.widget = widget;
	}

	@Override
	public void onClick(View view)
	{
		if (widget.questionView == null)
			widget.questionView = widget.getQuesionView();

		// Only a listener that exists, with a question view, and returns false stops the click.
		boolean temp = widget.changeListener == null || this.widget.questionView == null || widget.changeListener.onButtonClicked(this.widget.questionView);

		if(temp)
		{
			int id = view.getId();
			if (id == R.id.action_button || id == R.id.replace_attachment_button)
			{
				Log.i("org.raltalor.collect.android.widgets.d", "onClick Attach file");
				Log.d("org.raltalor.collect.android.widgets.d", "selectAttachment");

				Intent attachIntent = new Intent(Intent.ACTION_GET_CONTENT);
		  		attachIntent.setType("*/*");
		  		((Activity) this.widget.getContext()).startActivityForResult(attachIntent, 33);
			}
			else if (id == R.id.open_attachment_button)
			{
				Log.i("org.raltalor.collect.android.widgets.d", "onClick Open Attach file");

				Log.d("org.raltalor.collect.android.widgets.d", "openAttachment");
				String fileName = "";
				try
				{
		      		if (widget.formController != null && widget.formController.getAnswerText() != null)
					{
		      			fileName = widget.formController.getAnswerText();

						// The file is looked up next to the instance file: for "/data/f/inst.xml"
						// the directory is "/data/f/", and a path without a slash gives an empty
						// prefix.
						String name = widget.instancePath.substring(0, widget.instancePath.lastIndexOf("/") + 1);

						File file = new File(name,fileName);

		      			String fileItemPath = file.getPath();

		      			Log.d("org.raltalor.collect.android.widgets.d", "openAttachment:" + fileItemPath);
		      			if(file.exists())
		      			{
			      			FileUtils.openFile(widget.getContext(), fileItemPath);
		      			}
		      			else
		      			{
		      				AppUtils.instance.showCenteredMessage(widget.getContext(), widget.getContext().getString(R.string.file_not_found));
		      				Log.d("org.raltalor.collect.android.widgets.d", "openAttachment: File not found : " + fileItemPath);
		      			}
		      		}
		      		else
		      			Log.d("org.raltalor.collect.android.widgets.d", "openAttachment:FILE PATH IS NULL");
				}
				catch (Exception e)
				{
					// Any exception in this block, including one from opening the file, is
					// reported as no app being able to open it, with a part of fileName chosen by
					// the helper as the shown name.
					AppUtils.instance.showCenteredMessage(widget.getContext(), widget.getContext().getString(R.string.no_app_to_open_file_msg,
							fileName != null ? com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(2, fileName, "$$") : ""));
				}
			}
			else
			{
				if (widget.getContext() instanceof View.OnClickListener)
					((View.OnClickListener) widget.getContext()).onClick(view);
			}
		}
		else
		{
			Log.d("org.raltalor.collect.android.widgets.d", "onClick not act due to saving current answer not valid!");
		}
	}
}
