package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplatePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateTransfer;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.zebra.settings.PrinterErrorDialog;
import com.sr.SrPrinter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
	public static final int LOG_MARKER = 0;
	public AlertDialog alertDialog;
	public PopupWindow popupWindow;

	/**
	 * Prints each decoded image file in turn on the Senraise printer, repeating the full file list
	 * once per requested copy.
	 */
	public class PrintSenraiseCallback extends PrintCallback {

		public PrintSenraiseCallback(Vector<String> files,
				d_2 mPrompt) {
			super(files, mPrompt);
			
			cancelCallback = new Runnable(){
				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintSenraiseCallback cancel "+ PrintSenraiseCallback.this);
					printNext();
				}
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintSenraiseCallback retry "+ PrintSenraiseCallback.this);
					// Retry reruns the whole job from the first copy, so pages printed before the
					// failure print again.
					PrintSenraiseCallback.this.run();
				}
				
			};
		}

		@Override
		public void run() {

			PrinterErrorDialog mDialog = new PrinterErrorDialog(FormEntryTabletActivity.this);

			try
			{
				// A copy count of zero or less skips the loop and goes straight to the next job.
				int nCopy = mFormEntryPrompt.f0();
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				Log.i("FormEntryTabletActivity", "export Senraise "+ this + ", numCopy: " + nCopy);
				for (int i = 0; i < nCopy; i++) {
					for (String s : fileNames) {
						int fileLogMarker = FormEntryTabletActivity.LOG_MARKER;
						Log.i("FormEntryTabletActivity", "export Senraise fileNames " + s);
						// Null file names are skipped without ending the job.
						if (s != null) {
							Bitmap bitmap = AppUtils.decodeBitmap(s);
							
							Log.i("FormEntryTabletActivity", "export Senraise size:" + bitmap.getWidth() + " x " + bitmap.getHeight());

							if (mFormEntryPrompt.e.isInvertedPrint()) {
								int rotateAngle = 180;
								Bitmap b = StringUtils.rotateBitmap(bitmap, rotateAngle);
								Log.i("FormEntryTabletActivity", "export Senraise rotatedBmp " + b + ", rotateAngle:" + rotateAngle);
								if (b != null) {
									// The original is recycled only once the rotated copy exists;
									// if rotation returns null, the unrotated bitmap is printed.
									bitmap.recycle();
									bitmap = b;
								}
							}
							SrPrinter.getInstance(getApplicationContext())
									.printBitmap(bitmap);
							// Feeds three lines after each image so consecutive prints are
							// separated on the paper.
							SrPrinter.getInstance(getApplicationContext())
									.nextLine(3);
						}
					}
				}
				// Only reached when every copy printed; on an exception the error dialog's retry
				// or cancel decides what runs next.
				printNext();
			}
			catch(Exception e){
				e.printStackTrace();
				mDialog.showError(e.getMessage(),retryCallback, cancelCallback);
			}
			
		}
		
	}

	

	public class PrintBrotherTemplateCallback extends PrintCallback{

		TemplatePrint myPrint;

		MsgHandle mHandle;
		MsgDialog mDialog = new MsgDialog(FormEntryTabletActivity.this);

		ArrayList<HashMap<String, Object>> listItems;

		public PrintBrotherTemplateCallback(
				ArrayList<HashMap<String, Object>> listItems, d_2 mPrompt) {
			// This job carries its data in listItems, so the file list stays empty.
			super(new Vector<String>(), mPrompt);
			this.mHandle = new MsgHandle(FormEntryTabletActivity.this,
					this.mDialog);
			this.myPrint = new TemplatePrint(FormEntryTabletActivity.this, this.mHandle, this.mDialog);
			this.listItems = listItems;
			
			// Also serves as the completion handler given to the dialog, so the queue advances
			// whatever the print result.
			cancelCallback = new Runnable(){
				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTemplateCallback completed "+ PrintBrotherTemplateCallback.this 
									+ ", result:"
									+ myPrint.getPrintResult().errorCode);
					printNext();
				}
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTemplateCallback retry "+ PrintBrotherTemplateCallback.this);
					PrintBrotherTemplateCallback.this.run();
				}
				
			};
			
		}

		@Override
		public void run() {
			try{
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				BluetoothAdapter bluetoothAdapter = FormEntryTabletActivity.this.enableBluetooth();
				myPrint.setBluetoothAdapter(bluetoothAdapter);
				if(listItems.size() > 0)
				{
					myPrint.setEncoding("ENG");
					// The printer makes the copies itself, unlike the Senraise loop.
					myPrint.setNumberOfCopies(mFormEntryPrompt.f0());
					myPrint.setPrintData(listItems);
					myPrint.print();
				}

				// Callbacks are registered even when the list is empty and nothing was sent to the
				// printer.
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			}
			catch(Exception e){
				// Exceptions here are only logged; no dialog is shown and printNext is not called.
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Sends one template file to a Brother printer over Bluetooth.
	 */
	public class PrintBrotherTransferTemplateCallback extends PrintCallback {
		MsgHandle mHandle;
		MsgDialog mDialog;
		TemplateTransfer myPrint;

		String mFile;
		public PrintBrotherTransferTemplateCallback(String file, d_2 mPrompt) {
			super(new Vector<String>(), mPrompt);
			this.mFile = file;
			mDialog = new MsgDialog(FormEntryTabletActivity.this);
            // ツール・メッセージ・ダイアログ
            mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateTransfer(FormEntryTabletActivity.this, mHandle,
					mDialog);
			
			cancelCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTransferTemplateCallback completed "+ PrintBrotherTransferTemplateCallback.this + ", result:"
								+ myPrint.getPrintResult().errorCode);
					printNext();
				}
				
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTransferTemplateCallback retry "+ PrintBrotherTransferTemplateCallback.this);
					PrintBrotherTransferTemplateCallback.this.run();
				}
				
			};
			
		}
		@Override
		public void run() {
			try{
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				BluetoothAdapter bluetoothAdapter = FormEntryTabletActivity.this.enableBluetooth();
				myPrint.setBluetoothAdapter(bluetoothAdapter);
				myPrint.setFile(mFile);
				myPrint.transfer();
				// The dialog gets the task after transfer() starts, so it can read its result.
				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}


}
