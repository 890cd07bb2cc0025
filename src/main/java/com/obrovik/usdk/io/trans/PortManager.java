/*
 * Base port type in which every operation has a default that does nothing. Opening, closing,
 * writing and reconnecting return false, reads return 0 and the device getter returns null, so a
 * subclass such as BleBlueToothPort overrides only what its transport supports. Stream-based
 * subclasses can fill the shared input and output stream fields, which synchronized getters
 * return.
 */
package com.obrovik.usdk.io.trans;

import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.listener.ConnectState;
import com.obrovik.usdk.io.listener.DataResListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface definition
 */
public abstract class PortManager {

  // Interface definition
  String TAG = "PortManager";

  protected OutputStream outputStream;

  protected InputStream inputStream;

  /**
   * A static method that happens to carry the class name; it is not a constructor and does
   * nothing.
   */
  public static void PortManager(){};

  public boolean openPort(){
    return  false;
  }
  public synchronized boolean closePort(){
    return  false;
  }
  public boolean writeDataImmediately(byte[] data){
    return false;
  }

  public int readData(byte[] data) throws IOException {
    return 0;
  }

  public boolean reConnectToDevice(){
    return false;
  }
  public  boolean getConnectStatus(){
    return false;
  }
  public void setBlePack(int blePack){

  }
  public void setConnectState(ConnectState connectState){

  }
  public  void setDataListener(DataResListener dataResListener){

  }
  public  PrinterDevices getPrinterDevices(){
    return  null;
  }

  public synchronized InputStream getInputStream() {
    return inputStream;
  }

  public synchronized OutputStream getOutputStream() {
    return outputStream;
  }
}
