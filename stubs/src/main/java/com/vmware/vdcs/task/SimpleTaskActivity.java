// Stand-in for vdcs' task activity: an activity that shows as a vCenter task. The task is created
// (with its description id and target) before initTargetName() and phaseBegin(), carries the
// activity's progress, and ends with the activity's outcome; cancelling the task in vCenter
// cancels the activity.
package com.vmware.vdcs.task;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

import standin.Vcenter;

public abstract class SimpleTaskActivity<T> extends SimpleActivity<T> {
   public enum TaskParameters {
      TASK_MOREF
   }

   @Autowired
   private Vcenter vcenter;

   private String descriptionId;
   private ManagedObjectReference target;
   private volatile int progress;
   private ManagedObjectReference taskRef;
   private final Map<String, Object> hookState = new ConcurrentHashMap<>();

   protected SimpleTaskActivity() {
   }

   protected SimpleTaskActivity(String taskId, String activityId, String descriptionId,
         ManagedObjectReference target) {
      this(URI.create(taskId), URI.create(activityId), descriptionId, target);
   }

   protected SimpleTaskActivity(URI taskId, URI activityId, String descriptionId,
         ManagedObjectReference target) {
      super(taskId, activityId);
      this.descriptionId = descriptionId;
      this.target = target;
   }

   public void initTargetName() {
   }

   public boolean isCancelable() {
      return false;
   }

   public void setTargetName(String targetName) {
      vcenter.setTaskTargetName(taskRef, targetName);
   }

   public int getProgress() {
      return progress;
   }

   public void setProgress(int progress) {
      this.progress = progress;
      vcenter.setTaskProgress(taskRef, progress);
   }

   @SuppressWarnings("unchecked")
   public <S> S getHookState(String key) {
      return (S) hookState.get(key);
   }

   public ListenableFuture<Void> cancelTask() {
      vcenter.markTaskCancelled(taskRef);
      return Futures.immediateFuture(null);
   }

   @Override
   public void activityStarting() {
      taskRef = vcenter.createActivityTask(descriptionId, target, isCancelable(), this::requestCancel);
      hookState.put(TaskParameters.TASK_MOREF.toString(), taskRef);
      initTargetName();
   }

   @Override
   public void activityEnded(T result, Throwable error) {
      vcenter.endActivityTask(taskRef, result, error);
   }
}
