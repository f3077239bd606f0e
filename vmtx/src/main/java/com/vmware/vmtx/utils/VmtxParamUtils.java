package com.vmware.vmtx.utils;

import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecVmHomeStorage;
import com.vmware.vim.binding.impl.vim.vm.CloneSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl.DiskLocatorImpl;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * VMTX parameter utils.
 */
public final class VmtxParamUtils {

   // Max character allowed for item description
   private static final int MAX_ITEM_DESCRIPTION_LENGTH = 2000;

   /**
    * Get VMTX Library Item create spec from VM Template create spec.
    *
    * @param createSpec VM Template Library Item creation spec.
    * @param srcVmDescription Source VM description to use for VMTX Library Item creation.
    * @return Library Item creation spec for creating VMTX Library Item.
    */
   public static ItemModel populateVmtxItemSpec(CreateSpec createSpec, String srcVmDescription) {
      ItemModel itemSpec = new ItemModel();

      itemSpec.setName(createSpec.getName());
      itemSpec.setLibraryId(createSpec.getLibrary());

      if (createSpec.getDescription() != null) {
         itemSpec.setDescription(createSpec.getDescription());
      } else {
         // This length check only runs with assertions enabled. The description from createSpec
         // wins whenever it is non-null.
         assert srcVmDescription.length() <= MAX_ITEM_DESCRIPTION_LENGTH;
         itemSpec.setDescription(srcVmDescription);
      }

      // Type of this Library Item is set to "vm-template".
      itemSpec.setType("vm-template");

      return itemSpec;
   }

   /**
    * Get VmCloneSpec for VM Template creation.
    *
    * @param createSpec VM Template creation spec.
    * @param libStorageBacking Storage backing to use for VM Template content storage.
    * @param srcVmDisks Disks configured for the source VM.
    * @return VmCloneSpec for VM Template creation.
    */
   public static CloneSpec populateVmCloneSpec(CreateSpec createSpec,
         StorageBacking libStorageBacking, Map<Integer, VirtualDisk> srcVmDisks) {
      // A null placement target leaves pool and host unset.
      return populateVmCloneSpec(createSpec, libStorageBacking, srcVmDisks, null);
   }

   /**
    * Get VmCloneSpec for VM Template creation.
    *
    * @param createSpec VM Template creation spec.
    * @param libStorageBacking Storage backing to use for VM Template content storage.
    * @param srcVmDisks Disks configured for source VM.
    * @param placementTarget Applicable placement Specification.
    * @return VmCloneSpec for VM Template creation.
    */
   public static CloneSpec populateVmCloneSpec(CreateSpec createSpec,
         StorageBacking libStorageBacking, Map<Integer, VirtualDisk> srcVmDisks,
         PlacementTarget placementTarget) {
      CloneSpec cloneSpec = new CloneSpecImpl();

      // The clone is created as a template.
      cloneSpec.setTemplate(true);
      cloneSpec.setLocation(populateRelocationSpec(
            createSpec, libStorageBacking, srcVmDisks, placementTarget));

      return cloneSpec;
   }

   /**
    * Get VM's RelocateSpec for source VM relocation as a part of cloning. This RelocateSpec is
    * primarily determining destination placement parameters for source VM clone.
    *
    * @param createSpec VM Template creation spec.
    * @param libStorageBacking Content storage backing to derive default data disk placement.
    * @param srcVmDisks Disks configured for the source VM.
    * @param placementTarget Applicable placement Specification.
    * @return RelocateSpec for VM Template creation.
    */
   private static RelocateSpec populateRelocationSpec(CreateSpec createSpec,
         StorageBacking libStorageBacking, Map<Integer, VirtualDisk> srcVmDisks,
         PlacementTarget placementTarget) {
      // This assert is only checked when assertions are enabled. The library datastore is the
      // default for VM home and for disks without an override.
      assert libStorageBacking.getType() == StorageBacking.Type.DATASTORE;
      String libraryDatastoreId = libStorageBacking.getDatastoreId();

      RelocateSpec relocationSpec = new RelocateSpecImpl();

      // Populate VM Home relocation settings.
      CreateSpecVmHomeStorage vmHomeStorageSpec = createSpec.getVmHomeStorage();
      // With no VM home spec, VM home goes to the library datastore with the default profile.
      if (vmHomeStorageSpec == null) {
         relocationSpec.setDatastore(IdUtils.getTypedMoRef(libraryDatastoreId, VimTypes.DATASTORE));
         relocationSpec.setProfile(VmtxLibraryItemToCloneSpecBuilder.createDefaultProfileSpec());
      } else {
         // VM Home Storage spec can define what Datastore and/or Storage policy VM Home needs to
         // use for its storage. Explicitly initialize destination placement with both parameters.
         relocationSpec.setDatastore(IdUtils.getTypedMoRef(vmHomeStorageSpec.getDatastore(),
                  VimTypes.DATASTORE));
         // The storage policy is optional. The datastore is always taken from the VM home spec
         // when that spec is present.
         if (vmHomeStorageSpec.getStoragePolicy() != null) {
            relocationSpec.setProfile(VmtxLibraryItemToCloneSpecBuilder.createProfileSpec(
               vmHomeStorageSpec.getStoragePolicy().getPolicy()));
         } else {
            relocationSpec.setProfile(VmtxLibraryItemToCloneSpecBuilder.createDefaultProfileSpec());
         }
      }

      // Populate disk relocation settings.
      populateDiskLocators(createSpec, libraryDatastoreId, srcVmDisks, relocationSpec);

      // With a null target, pool and host stay unset on the relocate spec.
      if (placementTarget != null) {
         // Specify destination resource pool and host only if a placement target is given.
         relocationSpec.setPool(placementTarget.getResourcePoolRef());
         relocationSpec.setHost(placementTarget.getHostRef());
      }

      return relocationSpec;
   }

   /**
    * Populate disk locator list and PMem device change list for each disk of the source VM.
    */
   private static void populateDiskLocators(CreateSpec createSpec, String libraryDatastoreId,
         Map<Integer, VirtualDisk> srcVmDisks, RelocateSpec relocationSpec) {
      // Copies the caller's map so that removing overridden disks below leaves srcVmDisks
      // unchanged. Whatever remains after the override loop gets the default disk storage.
      Map<Integer, VirtualDisk> diskMap = new HashMap<>(srcVmDisks);

      List<DiskLocator> diskLocatorList = new ArrayList<>();
      ArrayList<VirtualDeviceSpec> deviceSpecList = new ArrayList<>();
      Map<String, CreateSpecDiskStorage> storageOverrides = createSpec.getDiskStorageOverrides();
      // handle all disks that are part of disk storage override
      if (MapUtils.isNotEmpty(storageOverrides)) {
         for (Map.Entry<String, CreateSpecDiskStorage> entry : storageOverrides.entrySet()) {
            // Override keys are disk keys written as decimal text. Two keys that parse to the same
            // id, such as "7" and "07", make the second lookup fail because the first one already
            // removed the disk.
            Integer diskId = Integer.parseInt(entry.getKey());
            CreateSpecDiskStorage diskStorageSpec = entry.getValue();
            VirtualDisk disk = diskMap.get(diskId);
            if (disk == null) {
               // An unknown disk id fails the whole request with InvalidArgument. No partial
               // relocate spec is produced.
               throw VapiErrorBuilder.build(
                     InvalidArgument.class, MessageKeys.invalid_disk_id_not_found, diskId);
            } else {
               String datastoreId = diskStorageSpec.getDatastore();
               String policyId = null;
               if (diskStorageSpec.getStoragePolicy() != null) {
                  policyId = diskStorageSpec.getStoragePolicy().getPolicy();
               }

               // populate disk locator for non pmem profile change
               // and pmem disk downgrade use cases
               if (PmemUtil.isNonPmemDiskProfileChange(disk, policyId) ||
                     PmemUtil.isPmemDiskDowngrade(disk, policyId)) {
                  // A non-PMem profile change or a PMem downgrade is expressed as a disk locator
                  // for this disk.
                  DiskLocatorImpl diskLocator = populateDiskLocator(diskId, datastoreId, policyId);
                  diskLocatorList.add(diskLocator);
               } else if (PmemUtil.isPmemDiskUpgrade(disk, policyId)) {
                  // Moving a disk onto PMem is expressed as a device change, not a locator. A disk
                  // that matches none of the three checks gets neither kind of entry.
                  VirtualDeviceSpec deviceSpec = PmemUtil.createPmemDeviceSpec(disk);
                  deviceSpecList.add(deviceSpec);
               }
               // Runs for every matched override, even when none of the branches above applied.
               // This keeps an overridden disk out of the default pass below.
               diskMap.remove(diskId);
            }
         }
      }

      // populate the rest of disks either using default or user specified value
      String diskDatastoreId = libraryDatastoreId;
      // Without a disk storage spec, the remaining disks use the library datastore with no policy
      // id. A given spec's datastore is used as it stands, in place of the library datastore.
      String diskPolicyId = null;
      CreateSpecDiskStorage diskStorageSpec = createSpec.getDiskStorage();
      if (diskStorageSpec != null) {
         diskDatastoreId = diskStorageSpec.getDatastore();
         if (diskStorageSpec.getStoragePolicy() != null) {
            diskPolicyId = diskStorageSpec.getStoragePolicy().getPolicy();
         }
      }

      for (VirtualDisk disk : diskMap.values()) {
         // populate disk locator for non pmem profile change
         // and pmem disk downgrade use cases
         if (PmemUtil.isNonPmemDiskProfileChange(disk, diskPolicyId) ||
               PmemUtil.isPmemDiskDowngrade(disk, diskPolicyId)) {
            DiskLocatorImpl diskLocator = populateDiskLocator(disk.getKey(), diskDatastoreId, diskPolicyId);
            diskLocatorList.add(diskLocator);
         } else if (PmemUtil.isPmemDiskUpgrade(disk, diskPolicyId)) {
            VirtualDeviceSpec deviceSpec = PmemUtil.createPmemDeviceSpec(disk);
            deviceSpecList.add(deviceSpec);
         }
      }
      // Empty lists become zero-length arrays, so the spec always carries both arrays, even when
      // no disk needs a change.
      relocationSpec.setDisk(diskLocatorList.toArray(new DiskLocatorImpl[0]));
      relocationSpec.setDeviceChange(deviceSpecList.toArray(new VirtualDeviceSpec[0]));
   }

   public static DiskLocatorImpl populateDiskLocator(int diskKey, String datastoreId, String policyId) {
      DiskLocatorImpl diskLocator = new DiskLocatorImpl();
      diskLocator.setDiskId(diskKey);
      diskLocator.setDatastore(IdUtils.getTypedMoRef(datastoreId, VimTypes.DATASTORE));
      // The profile is always built from policyId, including when policyId is null.
      diskLocator.setProfile(VmtxLibraryItemToCloneSpecBuilder.createProfileSpec(policyId));
      return diskLocator;
   }
}
