// Stand-in for vdcs' storage service: reads the storage policies of a VM from the vCenter stand-in.
package com.vmware.vdcs.storagefabric.api;

import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;

import standin.Vcenter;

public class StorageVirtualMachineService {
   private final Vcenter vcenter;

   public StorageVirtualMachineService(Vcenter vcenter) {
      this.vcenter = vcenter;
   }

   public ListenableFuture<ProfileConfigInfo> getProfileConfigInfo(URI vmId) {
      return vcenter.getProfileConfigInfo(vmId);
   }
}
