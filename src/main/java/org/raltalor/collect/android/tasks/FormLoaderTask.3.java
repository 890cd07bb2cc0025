package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import app.upload.ResultCallback;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import storage.StoragePaths;

public final class FormLoaderTask extends AsyncTask {
    /**
     * The methods below cast this both to Activity and to Context, so it must be an Activity that
     * also implements ResultCallback.
     */
    public ResultCallback activity;
    public String formPath;
    public final ElapsedTimer logger = new ElapsedTimer("FormLoaderTask");

    public boolean fillLookups = false;
    public boolean clearAutoStamp = false;
    public Hashtable bluetoothRows = null;

    public String formTitle = "";
    public String defaultImageName = "";
    public Cursor cursor = null;
    public final Hashtable fieldColumnMap = new Hashtable();
    public final Vector changedElements = new Vector();

    /**
     * Shifts every date-time and time answer in the loaded form by one offset. The offset is the
     * record's stored timezone if it has one, otherwise the device's current zone plus DST. The
     * form position is put back afterwards.
     */
    public final void changeTimeZoneAllQuestions(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions");
        FormEntryModel fem = fc.getModel();
        FormIndex savedIndex = fem.getFormIndex();
        try {
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex idx = fem.getFormIndex();

            do {
                // The index is advanced before it is tested, so the beginning-of-form index itself
                // is never treated as a question.
                idx = fem.getForm().incrementIndex(idx);

                // 4: question event
                if (fem.getEvent(idx) == 4) {
                    FormEntryPrompt prompt = fem.getQuestionPrompt(idx);

                    String timezone = null;

                    String name = TimeZone.getDefault().getID();

                    int chinese_zone = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                    int daylight = Calendar.getInstance().get(Calendar.DST_OFFSET);
                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions, name:"+name+", ZONE_OFFSET:"+chinese_zone/(60*1000)+", DST:"+daylight/(60*1000));

                    // The device offset is in milliseconds and includes daylight saving. For
                    // example, UTC+2 with one hour of DST gives 7,200,000 + 3,600,000 = 10,800,000
                    // ms, which is added to every matched value.
                    long diff = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET));

                    // An empty record timezone means the device offset above is kept.
                    timezone = AppUtils.getInstance().getRecordTimeZone((Activity) activity, formPath);
                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions record timezone:"+timezone);

                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions :"+prompt.M()+" Value: "+prompt.z());

                    // the record's own offset, in minutes, replaces the device offset
                    if (!timezone.equals("")) {
                        // The record offset is read as whole minutes, so "-300" gives -300 * 60 *
                        // 1000 = -18,000,000 ms. Text that is not a number throws here, and the
                        // catch below ends the walk with every later question left unshifted.
                        diff = Long.valueOf(timezone) * 60 * 1000;
                    }

                    prompt.getAnswerValue();
                    // 6: date and time
                    if (prompt.getDataType() == 6) {
                        if (prompt.getAnswerValue() instanceof DateTimeData) {
                            DateTimeData dateTimeData = (DateTimeData) prompt.getAnswerValue();
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                            String currentDateTime = sdf.format(((java.util.Date)dateTimeData.getValue()).getTime());
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                            long newDateTime = ((java.util.Date)dateTimeData.getValue()).getTime() + diff;

                            DateTimeData newDate = new DateTimeData(new Date(newDateTime));
                            fc.answerQuestion(idx, newDate);
                            currentDateTime = sdf.format(new Date(newDateTime));
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                        }
                    } else if (prompt.e.bCalculate && prompt.e.getCalcType() == 2) {
                        String answer = prompt.z();
                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions Date Time Calc :"+prompt.M()+" = "+answer);
                        if (StringUtils.isEmpty(answer)) {
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions Date Time Calc DO NOTHING due to value is null:");
                        } else if (DateUtils.split(answer, ":", false).size() == 2) {
                            //DO NOTHING due to time format
                        } else {
                            java.util.Date time = DateUtils.parseTime(answer);
                            if (time == null) {
                                time = DateUtils.parseDateTime(answer);
                                // A value that parses only as a date-time is stored back as
                                // DateTimeData, keeping its own date.
                                if (time != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    String currentDateTime = sdf.format(time.getTime());
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                    long newDateTime = time.getTime() + diff;
                                    DateTimeData newDate = new DateTimeData(new java.util.Date(newDateTime));
                                    fc.answerQuestion(idx, newDate);
                                    currentDateTime = sdf.format(new Date(newDateTime));
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                }
                            } else {
                                Calendar when = Calendar.getInstance();
                                when.setTime(time);
                                // The parsed time is pinned to 1970-01-01 in the device zone
                                // before the shift, so only the time of day moves. For example,
                                // 14:30:00 with a shift of -18,000,000 ms becomes 09:30:00.
                                when.set(Calendar.YEAR, 1970);
                                when.set(Calendar.MONTH, 0);//JANUARY
                                when.set(Calendar.DAY_OF_MONTH, 1);
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                String currentDateTime = sdf.format(time.getTime());
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                long newDateTime = when.getTime().getTime() + diff;
                                TimeData newtime = new TimeData(new java.util.Date(newDateTime));
                                fc.answerQuestion(idx, newtime);
                                currentDateTime = sdf.format(new java.util.Date(newDateTime));
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                            }
                        }
                    }

                    // 5: time
                    if (prompt.getDataType() == 5) {
                        if (prompt.getAnswerValue() instanceof TimeData) {
                            TimeData timeData = (TimeData) prompt.getAnswerValue();
                            long newDateTime = ((java.util.Date)timeData.getValue()).getTime() + diff;

                            Date newDate = new Date(newDateTime);
                            // keep the time of day on 1970-01-01
                            if (!DateUtils.isMidnight(newDate)) {
                                newDate.setYear(1970 - DateUtils.YEARSHIFT);
                                newDate.setMonth(0);
                                newDate.setDate(1);
                            }
                            TimeData newTime = new TimeData(newDate);
                            fc.answerQuestion(idx, newTime);
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                            String currentDateTime = sdf.format(new Date(newDateTime));
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                        } else {
                            String answer = prompt.z();
                            if (StringUtils.isEmpty(answer)) {
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions TIME DO NOTHING due to value is null:");
                            } else if (DateUtils.split(answer, ":", false).size() == 2) {
                                //DO NOTHING due to time format
                            } else {
                                java.util.Date time = DateUtils.parseTime(answer);
                                if (time == null) {
                                    // A time question can end up holding a DateTimeData here when
                                    // its text carried a full date.
                                    time = DateUtils.parseDateTime(answer);
                                    if (time != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        String currentDateTime = sdf.format(time.getTime());
                                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                        long newDateTime = time.getTime() + diff;
                                        DateTimeData newDate = new DateTimeData(new java.util.Date(newDateTime));
                                        fc.answerQuestion(idx, newDate);
                                        currentDateTime = sdf.format(new Date(newDateTime));
                                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                    }
                                } else {
                                    Calendar when = Calendar.getInstance();
                                    when.setTime(time);
                                    when.set(Calendar.YEAR, 1970);
                                    when.set(Calendar.MONTH, 0);//JANUARY
                                    when.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    String currentDateTime = sdf.format(time.getTime());
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                    long newDateTime = when.getTime().getTime() + diff;
                                    TimeData newtime = new TimeData(new java.util.Date(newDateTime));
                                    fc.answerQuestion(idx, newtime);
                                    currentDateTime = sdf.format(new java.util.Date(newDateTime));
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                }
                            }
                        }
                    }
                }
            } while (idx.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after any caught throwable, so the caller's position is restored even when the
        // walk stopped partway. Questions answered before the failure keep their shifted values.
        fc.jumpToIndex(savedIndex);
    }

    /**
     * Clears fields only on records being re-edited, meaning a database status of "incomplete" or
     * "complete". An SMS record with an sms_key under the SMS path and no stored record status
     * counts as new.
     */
    public final void checkClearOnEdit(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkClearOnEdit ".concat(formPath));

        final FormEntryModel fem = fc.a;

        final Vector clearVectorBeforeSave = new Vector();

        FileDbAdapter dbAdapter = new FileDbAdapter((Context) activity);
        dbAdapter.open();
        Cursor cursor = null;
        boolean isEditRecord = false;

        try {
            cursor = dbAdapter.fetchFile(formPath, null);
            if (cursor.getCount() > 0) {
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String smskey = cursor.getString(cursor.getColumnIndex("sms_key"));

                if ("incomplete".equals(status)
                        || "complete".equals(status)) {
                    isEditRecord = true;

                    //check status
                    String statusOfRecord = AppUtils.instance.getRecordStatus((Context)activity, formPath);
                    Log.i("FormLoaderTask","isEditRecord smskey: "+smskey+", statusOfRecord: "+statusOfRecord);
                    if (smskey != null && !smskey.equals("")) {
                        if (formPath.contains(StoragePaths.SMS_PATH)) {
                            if (StringUtils.isEmpty(statusOfRecord)) {
                                isEditRecord = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The nested finally closes the adapter even if closing the cursor throws.
            try {
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            } finally {
                dbAdapter.close();
            }
        }

        //only edit record
        Log.i("FormLoaderTask", "isEditRecord " + formPath + ", ret:" + isEditRecord);
        if (isEditRecord) {
            FormIndex savedIndex = fem.b;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ClearOnEditCondition condition = new ClearOnEditCondition(this, clearVectorBeforeSave, fc, formPath, fem);
            try {
                FormIndex idx = fem.b;
                do {
                    idx = fem.a.incrementIndexByCondition(idx, condition);
                } while (idx.isInForm() || FormIndex.createBeginningOfFormIndex().equals(idx));
                if (!clearVectorBeforeSave.isEmpty()) {
                    try {
                        // The form is reprocessed only when rows were actually removed. With
                        // nothing cleared, the loaded state is left untouched.
                        int changeCnt = deleteRepeatTables(fc, clearVectorBeforeSave);
                        if (changeCnt > 0) {
                            processForm(fc, false);
                        }
                    } catch (Exception e) {
                        // a failed clear leaves the form as loaded
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkClearOnEdit OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkClearOnEdit StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    /**
     * Runs only for retrieved records. The stored status is read up front and handed to the
     * condition for each question.
     */
    public final void checkReadonlyRequiredHideClearOnRetrieve(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve ".concat(formPath));

        FormEntryModel fem = fc.a;

        String strStatus = AppUtils.instance.getRecordStatus((Context)activity, formPath);
        final Vector clearVectorBeforeSave = new Vector();
        if (AppUtils.instance.isRetrieveRecord(formPath)) {
            // 4: question event
            fem.a.resetConditions(new int[]{4});

            FormIndex savedIndex = fem.b;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ClearOnRetrieveCondition condition = new ClearOnRetrieveCondition(this, strStatus, clearVectorBeforeSave, fc, formPath, fem);
            try {
                FormIndex idx = fem.b;
                do {
                    idx = fem.a.incrementIndexByCondition(idx, condition);
                } while (idx.isInForm() || FormIndex.createBeginningOfFormIndex().equals(idx));
                if (clearVectorBeforeSave.size() > 0) {
                    try {
                        int changeCnt = deleteRepeatTables(fc, clearVectorBeforeSave);
                        if (changeCnt > 0) {
                            processForm(fc, false);
                        }
                    } catch (Exception e) {
                        // a failed clear leaves the form as loaded
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // The argument array must really be a String[]. Any other array type fails this cast with
        // ClassCastException.
        return doInBackground2((String[]) params);
    }

    public final void checkReadonlyRequiredHideForward(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward ".concat(formPath));

        FormEntryModel fem = fc.a;

        String strStatus = AppUtils.instance.getRecordStatus((Context)activity, formPath);
        // The match is exact and case-sensitive. Any other status skips the whole pass.
        boolean isForwarded = "Forwarded".equals(strStatus);
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward status:" + strStatus);
        if (isForwarded) {
            FormIndex savedIndex = fem.b;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            LinkedHashSet readonlySet = new LinkedHashSet();
            LinkedHashSet requiredSet = new LinkedHashSet();
            LinkedHashSet hideSet = new LinkedHashSet();
            ForwardCondition condition = new ForwardCondition(this, hideSet, readonlySet, requiredSet);
            try {
                FormIndex idx = fem.b;
                // A single call is made, and the condition collects elements into the three sets
                // as it walks.
                fem.a.incrementIndexByCondition(idx, condition);
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                applyElementSet("set READONY: FALSE", readonlySet);
                applyElementSet("set REQUIRED: FALSE", requiredSet);
                applyElementSet("set HIDE: FALSE", hideSet);
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    /**
     * Runs only for dispatch records. The reply flag comes from the record's __reply_flag element
     * if present, otherwise from whether this path was saved in the ReplyToSender preferences on
     * an earlier load.
     */
    public final void checkReplytoSenderIsRefreshOnDispatch(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReplytoSenderIsRefreshOnDispatch ".concat(formPath));
        if (formPath.contains(StoragePaths.DISPATCH_PATH)) {
            FormEntryModel fem = fc.a;
            FormDef form = fem.a;
            TreeElement root = form.getInstance().getRoot();
            Context context = (Context) activity;
            String replyFlag;
            if (context.getSharedPreferences("ReplyToSender", 0).contains(formPath)) {
                replyFlag = "true";
            } else {
                replyFlag = "";
            }

            Vector phoneElements = root.getChildrenWithName("phonenumber");
            TreeElement phoneElement;
            String phoneNumber;
            if (phoneElements != null && phoneElements.size() > 0
                    && (phoneElement = (TreeElement) phoneElements.get(0)) != null && phoneElement.getValue() != null) {
                phoneNumber = phoneElement.getValue().getDisplayText();
            } else {
                phoneNumber = "";
            }

            Vector replyFlagElements = root.getChildrenWithName("__reply_flag");
            if (replyFlagElements != null && replyFlagElements.size() > 0) {
                TreeElement replyFlagElement = (TreeElement) replyFlagElements.get(0);
                if (replyFlagElement != null && replyFlagElement.getValue() != null) {
                    replyFlag = replyFlagElement.getValue().getDisplayText();
                    // The path is stored so that later loads still see the reply flag after the
                    // element is cleared. commit writes synchronously before the walk continues.
                    SharedPreferences.Editor editor = ((Context) activity).getSharedPreferences("ReplyToSender", 0)
                            .edit();
                    editor.putBoolean(formPath, true);
                    editor.commit();
                }
                // The element value is cleared so the flag is consumed on this load and not saved
                // back with the record.
                replyFlagElement.setValue(null);
            }
            Log.i("FormLoaderTask", "checkReplytoSenderIsRefreshOnDispatch phoneNumber:" + phoneNumber
                    + ", replyFlag:" + replyFlag);

            FormIndex savedIndex = fem.b;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ReplyToSenderCondition condition = new ReplyToSenderCondition(this, replyFlag, fem);
            FormIndex idx = fem.b;
            try {
                do {
                    idx = form.incrementIndexByCondition(idx, condition);
                    // 4: question event; the matched question takes the sender's number and is locked
                    if (fem.getEvent(idx) == 4 && !phoneNumber.equals("")) {
                        fc.answerQuestion(idx, new StringData(phoneNumber));
                        Log.i("FormLoaderTask", "checkReplytoSender set phonenumber to " + idx.getReference());
                        form.getInstance().resolveReference(idx.getReference()).setEnabled(false);
                    }
                } while (idx.isInForm());
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReplytoSender OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReplytoSender StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }
}
