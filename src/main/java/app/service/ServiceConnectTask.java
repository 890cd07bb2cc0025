/*
 * Subclass of QuestionWidget2 whose connect step registers the pending task holder with a shared
 * IntegrityManager, attaches a TaskCallback to its task, and submits the stored connect action.
 * All of this runs under the manager's lock.
 */
package app.service;

import app.parcel.TaskCallback;
import requests.TokenRequestListener;
import tasks.TaskHolder;

public final class ServiceConnectTask extends QuestionWidget2 {
  public final TaskHolder remoteRecord;
  public final QuestionWidget2 connectAction;
  public final IntegrityManager serviceState;

  public ServiceConnectTask(
      IntegrityManager managerState,
      TaskHolder taskComplete,
      TaskHolder pendingRecord,
      TokenRequestListener connectAction) {
    super(taskComplete);
    this.remoteRecord = pendingRecord;
    this.connectAction = connectAction;
    this.serviceState = managerState;
  }

  @Override
  public final void connect() {
    synchronized (serviceState.lock) {
      serviceState.pendingRequests.add(remoteRecord);
      remoteRecord.task.addListener(new TaskCallback(serviceState, remoteRecord, 2));

      // getAndIncrement returns the old count, so the first call sees 0 and logs nothing, later
      // calls log, and submission happens every time.
      if (serviceState.connectionCount.getAndIncrement() > 0) {
        serviceState.logger.log("Already connected to the service.");
      }
      IntegrityManager.submitTask(serviceState, connectAction);
    }
  }
}
