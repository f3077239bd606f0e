package com.vmware.vmtx.activities;

import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vsphere.vcde.vspheremgmt.session.TaskProgressListener;

/**
 * Carries the progress (0 to 100) of a monitored vCenter task into the progress of the task
 * activity: the activity's progress when the listener was made plus weight * percent / 100.
 */
public class ActivityTaskProgressListener implements TaskProgressListener {
   private final SimpleTaskActivity<?> activity;
   private final int baseProgress;
   private final int weight;

   public ActivityTaskProgressListener(SimpleTaskActivity<?> activity, int weight) {
      this.activity = activity;
      // The base is read once, so progress the activity made before this listener was created is
      // kept.
      this.baseProgress = activity.getProgress();
      this.weight = weight;
   }

   @Override
   public void onProgress(int percent) {
      // Multiplying before dividing keeps integer precision. For example, base 20, weight 50 and
      // 40 percent give 20 + 2000 / 100 = 40.
      activity.setProgress(baseProgress + weight * percent / 100);
   }
}
