// Stand-in for vcde's listener of a monitored vCenter task's progress (0 to 100).
package com.vmware.vsphere.vcde.vspheremgmt.session;

public interface TaskProgressListener {
   void onProgress(int percent);
}
