/*
 * Queues printer and card requests as tasks and forwards them to a separately installed printing
 * service through a bound binder interface. getInstance must run first: it creates the shared task
 * deque and starts and binds the service. Each public method appends a task that captures its
 * arguments. If the binder is connected, it then drains the deque in FIFO order under the deque's
 * lock. Tasks queued while unbound wait until onServiceConnected drains them, and a disconnect
 * makes the next getInstance call bind again.
 */
package com.sr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import recieptservice.com.recieptservice.PrinterInterface;
import recieptservice.com.recieptservice.PsamCallback;

/**
 * 打印队列访问类
 */
public class SrPrinter {

    /**
     * Null until the service connects and again after a disconnect. It is volatile so that a value
     * set in the connection callback is seen by other threads that check it before draining.
     */
    static volatile PrinterInterface printerInterface = null;
    /**
     * Created once. All state is static, so every caller shares one queue and one connection.
     */
    static SrPrinter srPrinter=null;
    /**
     * One connection object serves every bind, including rebinds after a disconnect.
     */
    static ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the typed interface that the queued tasks call.
            printerInterface=PrinterInterface.Stub.asInterface(service);
            // The outer check skips the lock when nothing is pending. The inner loop checks both
            // conditions again because a disconnect can clear the binder between tasks.
            if (printerInterface != null && !deque.isEmpty()){
                synchronized (deque){
                    while (printerInterface != null && !deque.isEmpty()){
                        // Each task is removed before it runs, so a task whose call fails is not
                        // retried.
                        deque.poll().run();
                    }
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder stops every drain loop at its next check. Later tasks stay
            // queued until a new connection drains them.
            printerInterface = null;
            // Makes the next getInstance call start and bind the service again.
            reconnect = true;
        }
    };
    /**
     * Created in getInstance, so calling any other method before getInstance finds it null.
     * LinkedBlockingDeque locks internally, apart from its monitor, so threads can still add tasks
     * while a drain holds synchronized(deque).
     */
    static Deque<Runnable> deque;//打印队列
    /**
     * Set on disconnect and cleared as soon as getInstance has bound again.
     */
    static boolean reconnect;
    /**
     * Synchronized on the class, so two concurrent first calls cannot both create an instance and
     * bind twice.
     */
    static synchronized public SrPrinter getInstance(Context context){
        if(srPrinter==null){
            srPrinter=new SrPrinter();
            // The deque exists before bindService, so the connection callback always finds it.
            deque = new LinkedBlockingDeque<Runnable>();
            Intent intent=new Intent();
            intent.setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
            // Starting the service as well as binding it means its lifetime is not tied only to
            // this binding.
            context.startService(intent);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives
            // asynchronously, so work requested right after the first call waits in the deque.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }
        else{
            // Only after a disconnect does a later call bind again. Otherwise the context passed
            // in is not used.
            if(reconnect){
                Intent intent=new Intent();
                intent.setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
                context.startService(intent);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // Cleared right after bindService rather than on connection, so repeated calls
                // during a reconnect do not bind again.
                reconnect = false;
            }
        }
        return srPrinter;
    }
    /**
     * 设置文字大小
     * @param size
     */
    public void setTextSize(final float size) {
        // The argument is captured in the task so the call can run later, after the service
        // connects.
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the shared binder when the task runs, not when it was queued, so a
                    // task queued before a rebind uses the new connection.
                    printerInterface.setTextSize(size);
                } catch (RemoteException e) {
                    // The failure is only printed. The caller is not told, and the task is already
                    // gone from the queue.
                    e.printStackTrace();
                }
            }
        });
        // A connected call also runs all older pending tasks first, so the new task keeps its
        // place behind them.
        if (printerInterface!=null && !deque.isEmpty()){
            // Holding the deque's lock keeps two draining threads from interleaving tasks, so the
            // service receives them in queue order.
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * The three arrays are captured by reference, not copied. Changing them before the task runs
     * changes what is sent.
     */
    public void printTableText(final String[] str, final int[] colsWidth, final int[] colsAlign) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.printTableText(str, colsWidth,colsAlign);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 设 置行距
     * @param lineHeight
     */
    public void setLineHeight(final float lineHeight) {
        // Queued in the same FIFO as print tasks, so it takes effect between the tasks queued
        // before and after it.
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.setLineHeight(lineHeight);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 设置粗体
     *
     * @param isBold
     */
    public void setTextBold(final boolean isBold) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.setTextBold(isBold);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // This drain block is repeated after every enqueue in this class. Any change to the
        // draining rule has to be made in each method.
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    /**
     * 设置文字是否两倍宽度
     * @param isDoubleWidth
     */
    public void setTextDoubleWidth(final boolean isDoubleWidth) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.setTextDoubleWidth(isDoubleWidth);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    /**
     * 设置文字是否两倍高度
     * @param isDoubleHeight
     */
    public void setTextDoubleHeight(final boolean isDoubleHeight) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.setTextDoubleHeight(isDoubleHeight);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 设置对齐方式
     * @param alignment
     */
    public void setAlignment(final int alignment) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.setAlignment(alignment);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    public void setCode(final String code) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The code string is forwarded unchanged, with no check in this class.
                    printerInterface.setCode(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    /**
     * 设置深度
     * @param darkness
     */
    public void setDark(final int darkness) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The darkness value is forwarded as given, with no range check here.
                    printerInterface.setDark(darkness);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    /**
     * 打印文本
     * @param text
     */
    public void printText(final String text) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the text as one task with no line break added, unlike
                    // printBitmapImmediately.
                    printerInterface.printText(text);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * This method returns before the task may even run, so the callback is the only way anything
     * is passed back to the caller.
     */
    public void activatePSAMCard(final int cardNo, final PsamCallback callback){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.activatePSAMCard(cardNo, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * Card tasks share the print queue, so a card check waits behind any pending print jobs.
     */
    public void checkPSAMCard(final int cardNo, final PsamCallback callback){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.checkPSAMCard(cardNo, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    public void deactivatePSAMCard(final int cardNo, final PsamCallback callback){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.deactivatePSAMCard(cardNo, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * The data array is read only when the task runs, so it must not be changed until then.
     */
    public void transmitPSAMCard(final int cardNo, final byte data[], final PsamCallback callback){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.transmitPSAMCard(cardNo, data, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 打印二维码
     *
     * @param data
     * @param modulesize：二维码块的大小
     * @param errorlevel：二维码的纠错等级
     */
    public void printQRCode(final String data, final int modulesize, final int errorlevel) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data string and both sizes are forwarded as given. Any validation is
                    // left to the service.
                    printerInterface.printQRCode(data, modulesize,errorlevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }


    /**
     *
     * 打印条形码（128码）
     * @param data
     * @param type
     * @param height
     * @param width
     */
    public void print128BarCode(final String data, final int type, final int height, final int width) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The four values are forwarded in the order received, with no checks in this
                    // class.
                    printerInterface.print128BarCode(data, type, height, width);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }
    /**
     * 打印条形码
     *
     * @param data
     * @param codeType
     */
    public void printBarCode(final String data, final int codeType, final int modulesize, final int symbology) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // All four values go to the service's printBarCode in this order.
                    printerInterface.printBarCode(data, codeType, modulesize, symbology);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 打印PDF417 二维条码。
     *
     * @param data
     * @param modulesize
     * @param errorlevel
     */
    public void printPDF417Code(final String  data, final int modulesize, final int errorlevel) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // Forwarded unchanged, like printQRCode, but to the PDF417 call.
                    printerInterface.printPDF417Code(data, modulesize,errorlevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 打印位图
     *
     * @param mBitmap
     */
    public void printBitmap(final Bitmap mBitmap) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The task holds a reference to the bitmap until it runs, so the bitmap stays
                    // in memory while it is queued.
                    printerInterface.printBitmap(mBitmap);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 换行
     *
     * @param lineNum
     */
    public void nextLine(final int lineNum) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The line count is forwarded without a check. Zero or negative values reach
                    // the service as they are.
                    printerInterface.nextLine(lineNum);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     * 打印输出字节
     * @param data
     */
    public void printEpson(final byte[] data) {
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bytes go to the service as is. The array is read when the task runs, not
                    // copied when it is queued.
                    printerInterface.printEpson(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }
    }

    /**
     *  打印图片后打印换行
     */
    public void printBitmapImmediately(final Bitmap bitmap) {

        // Both calls run in one task, so no other queued task can be drained between the bitmap
        // and its line break.
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                try {
                    printerInterface.printBitmap(bitmap);
                    // If printBitmap throws RemoteException, this line break is skipped as well.
                    printerInterface.printText("\n");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        if (printerInterface!=null && !deque.isEmpty()){
            synchronized (deque){

                // Drains exactly like the other methods, so an earlier pending bitmap task runs
                // before this one.
                while (printerInterface!=null && !deque.isEmpty()){
                    deque.poll().run();
                }
            }
        }

    }


}
