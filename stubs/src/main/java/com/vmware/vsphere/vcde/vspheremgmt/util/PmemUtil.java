// Stand-in for vcde's PMem (persistent memory) helpers: a PMem disk has a LocalPMemBackingInfo,
// and PMEM_POLICY_ID is the host-local PMem storage policy.
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

public final class PmemUtil {
   public static final String PMEM_POLICY_ID = "c268da1b-b343-49f7-a468-b1deeb7078e0";

   private PmemUtil() {
   }

   public static boolean isPmemProfile(String policyId) {
      return PMEM_POLICY_ID.equals(policyId);
   }

   private static boolean isPmemDisk(VirtualDisk disk) {
      return disk.getBacking() instanceof VirtualDisk.LocalPMemBackingInfo;
   }

   public static boolean isNonPmemDiskProfileChange(VirtualDisk disk, String policyId) {
      return !isPmemDisk(disk) && !isPmemProfile(policyId);
   }

   public static boolean isPmemDiskDowngrade(VirtualDisk disk, String policyId) {
      return isPmemDisk(disk) && !isPmemProfile(policyId);
   }

   public static boolean isPmemDiskUpgrade(VirtualDisk disk, String policyId) {
      return !isPmemDisk(disk) && isPmemProfile(policyId);
   }

   public static boolean isPmemDiskKeepSame(VirtualDisk disk, String policyId) {
      return isPmemDisk(disk) && isPmemProfile(policyId);
   }

   /** An edit of the disk that moves it onto PMem storage. */
   public static VirtualDeviceSpec createPmemDeviceSpec(VirtualDisk disk) {
      VirtualDisk pmemDisk = new VirtualDisk();
      pmemDisk.setKey(disk.getKey());
      pmemDisk.setDeviceInfo(disk.getDeviceInfo());
      pmemDisk.setCapacityInBytes(disk.getCapacityInBytes());
      VirtualDevice.FileBackingInfo backing = new VirtualDisk.LocalPMemBackingInfo();
      backing.setDatastore(((VirtualDevice.FileBackingInfo) disk.getBacking()).getDatastore());
      pmemDisk.setBacking(backing);
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.edit);
      spec.setDevice(pmemDisk);
      return spec;
   }
}
