package com.vmware.vmtx.utils;

import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility class for resolving each file to its storage policy
 *
 */
public class FileStoragePolicyResolver {
   private String vmStoragePolicy;
   private Map<Integer, String> diskStoragePolicyMap;
   private Map<Integer, Integer> fileKeyDiskKeyMap;

   /**
    * All three lookups are built once here, and getFileStoragePolicy only reads them.
    */
   public FileStoragePolicyResolver(ProfileConfigInfo profileConfigInfo,
      FileLayoutEx.DiskLayout[] diskLayouts) {
      vmStoragePolicy = getVmHomeStoragePolicy(profileConfigInfo);
      diskStoragePolicyMap = getDiskStoragePolicyMap(profileConfigInfo);
      fileKeyDiskKeyMap = getFileKeyDiskKeyMap(diskLayouts);
   }

   /**
    * Returns the storage policy ID of vm home.
    *
    * @param profileConfigInfo - profileConfigInfo of the VM
    * @return storage policy of VM home.
    */
   private String getVmHomeStoragePolicy(ProfileConfigInfo profileConfigInfo) {
      if (profileConfigInfo == null) {
         return null;
      }
      String[] storageProfiles = profileConfigInfo.getProfile();

      if (ArrayUtils.isNotEmpty(storageProfiles)) {
         // Only the first profile applies to VM home; any further entries are ignored.
         return storageProfiles[0];
      }

      return null;
   }

   /**
    * Returns the map of device key to the storage policy ID.
    *
    * @param profileConfigInfo - profileConfigInfo of the VM
    * @return Map of device key to the storage policy ID.
    */
   private Map<Integer, String> getDiskStoragePolicyMap(ProfileConfigInfo profileConfigInfo) {
      Map<Integer, String> diskPolicyMap = new HashMap<>();

      if (profileConfigInfo == null) {
         return diskPolicyMap;
      }

      ProfileConfigInfo.DeviceProfileInfo[] deviceProfileInfos = profileConfigInfo.getDeviceProfile();
      if (ArrayUtils.isNotEmpty(deviceProfileInfos)) {
         for (ProfileConfigInfo.DeviceProfileInfo deviceProfileInfo : deviceProfileInfos) {
            String[] profiles = deviceProfileInfo.getProfile();
            String storageProfile = null;
            if (ArrayUtils.isNotEmpty(profiles)) {
               storageProfile = profiles[0];
            }

            // A device with no profile is still put in the map, with a null policy. A repeated
            // device key keeps the last entry.
            diskPolicyMap.put(deviceProfileInfo.getKey(), storageProfile);
         }

         return diskPolicyMap;
      }

      return diskPolicyMap;
   }

   /**
    * Returns the map of file key to the device key.
    *
    * @param diskLayouts - diskLayouts of the VM
    * @return Map of file key to the device key.
    */
   private Map<Integer, Integer> getFileKeyDiskKeyMap(FileLayoutEx.DiskLayout[] diskLayouts) {
      Map<Integer, Integer> fileKeyDiskKeyMap = new HashMap<>();

      if (ArrayUtils.isEmpty(diskLayouts)) {
         return fileKeyDiskKeyMap;
      }

      for (FileLayoutEx.DiskLayout diskLayout : diskLayouts) {
         int diskKey = diskLayout.getKey();
         FileLayoutEx.DiskUnit[] diskUnits = diskLayout.getChain();
         for (FileLayoutEx.DiskUnit diskUnit : diskUnits) {
            // Every file of every unit in a disk's chain maps to that disk. A file key listed
            // under two disks ends up with the last disk seen.
            for (int fileKey : diskUnit.getFileKey()) {
               fileKeyDiskKeyMap.put(fileKey, diskKey);
            }
         }
      }

      return fileKeyDiskKeyMap;
   }

   /**
    * Return file storage policy. The assumption is that fileKeyDiskKeyMap
    * will have all file key mapping for the VM to a disk key unless it is vmHomeStoragePolicy.
    * The storage policy resolved for a disk should be part of disk policy map.
    *
    * @param fileKey of the file whose policy needs to know
    */
   public String getFileStoragePolicy(int fileKey) {
      // With no disk data at all, every file takes the VM home policy, which may be null.
      if (MapUtils.isEmpty(fileKeyDiskKeyMap) && MapUtils.isEmpty(diskStoragePolicyMap)) {
         return vmStoragePolicy;
      }

      // This runs only with assertions enabled. Without them, when just one map is empty the
      // lookup continues and can return null.
      assert MapUtils.isNotEmpty(fileKeyDiskKeyMap) && MapUtils.isNotEmpty(diskStoragePolicyMap);

      Integer diskKey = fileKeyDiskKeyMap.get(fileKey);

      // Files not in any disk chain take the VM home policy.
      if (diskKey == null) {
         return vmStoragePolicy;
      }

      // Without assertions enabled, a disk missing from the policy map yields null.
      assert diskStoragePolicyMap.containsKey(diskKey);
      return diskStoragePolicyMap.get(diskKey);
   }
}
