package com.vmware.vmtx.monitor;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Monitor VM template state changes
 */
public interface VmTemplateMonitor {

   /**
    * Start monitoring a VM template
    * @param vmRef
    */
   void startMonitor(ManagedObjectReference vmRef);

   /**
    * Stop monitoring a VM template
    * @param vmRef
    */
   void stopMonitor(ManagedObjectReference vmRef);

}
