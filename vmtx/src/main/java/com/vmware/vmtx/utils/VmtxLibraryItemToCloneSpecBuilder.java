/*
 * Builds a vSphere CloneSpec for deploying a VM template library item, starting from the source
 * item's ConfigInfo and applying the choices from a deployment request. The constructor indexes
 * the source devices by key, and the fluent methods use that index to validate disk and NIC IDs.
 * Those methods fill three shared parts: a RelocateSpec (VM home datastore and profile, disk
 * locators, NIC and PMEM device changes), a ConfigSpec (CPU, memory, annotation, disk removals and
 * resizes) and the CloneSpec itself. The builder methods may be called in any order, but build()
 * must come last, because only it copies the collected lists into arrays and attaches the
 * sub-specs.
 */
package com.vmware.vmtx.utils;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CpuUpdateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DiskUpdateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.EthernetUpdateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.HardwareCustomizationSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.MemoryUpdateSpec;
import com.vmware.vim.binding.impl.vim.dvs.PortConnectionImpl;
import com.vmware.vim.binding.impl.vim.vm.CloneSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.DefaultProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl.DiskLocatorImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl.DistributedVirtualPortBackingInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl.NetworkBackingInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl.OpaqueNetworkBackingInfoImpl;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.FileOperation;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.DistributedVirtualPortBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.NetworkBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.OpaqueNetworkBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vmtx.model.NetworkMapping.OpaqueNetworkInfo;
import com.vmware.vmtx.model.VmStorageModel;
import com.vmware.vmtx.model.VmStorageModel.StorageModel;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class VmtxLibraryItemToCloneSpecBuilder implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Top-level result; build() returns this same instance, with the location and config specs
    * attached.
    */
   private CloneSpec cloneSpec;
   private RelocateSpec relocationSpec;
   /**
    * Filled by diskLocation through addSpecifiedDiskStorageSpec and addSourceVmtxDiskStorageSpec;
    * build() converts it to an array.
    */
   private List<DiskLocator> relocationDiskLocators;
   /**
    * Holds NIC edits from network() and PMEM upgrade specs from diskLocation(); both go into the
    * relocation spec, not the config spec.
    */
   private List<VirtualDeviceSpec> relocationDeviceChanges;
   private ConfigSpec configSpec;
   /**
    * Holds the disk remove and edit specs produced by hardwareCustomization().
    */
   private List<VirtualDeviceSpec> configDeviceChanges;
   /**
    * Holds the same device objects as the supplied ConfigInfo, not copies, so resizes and backing
    * changes made here also change that ConfigInfo's devices.
    */
   private Map<Integer, VirtualDevice> vmtxDevices;

   /**
    * Every device of the source hardware is indexed by its key; if two devices share a key, the
    * later one replaces the earlier.
    */
   public VmtxLibraryItemToCloneSpecBuilder(final ConfigInfo configInfo) {
      cloneSpec = new CloneSpecImpl();
      relocationSpec = new RelocateSpecImpl();

      relocationDiskLocators = new ArrayList<>();
      relocationDeviceChanges = new ArrayList<>();

      configSpec = new ConfigSpecImpl();
      configDeviceChanges = new ArrayList<>();

      vmtxDevices = new HashMap<>();
      for (final VirtualDevice virtualDevice : configInfo.getHardware().getDevice()) {
         vmtxDevices.put(virtualDevice.getKey(), virtualDevice);
      }
   }

   public CloneSpec build() {
      // When no locators were collected, the disk field stays unset rather than being set to an
      // empty array.
      if (relocationDiskLocators.size() > 0) {
         relocationSpec.setDisk(relocationDiskLocators.toArray(new DiskLocatorImpl[0]));
      }

      // the device change list of the relocation spec is left unset when
      // there are no relocation device changes
      if (relocationDeviceChanges.size() > 0) {
         relocationSpec.setDeviceChange(
            relocationDeviceChanges.toArray(new VirtualDeviceSpec[0]));
      }

      // The relocation spec is attached even when no location method was called.
      cloneSpec.setLocation(relocationSpec);

      // Unlike the relocation spec, the config device change list is always set, even to an empty
      // array.
      configSpec.setDeviceChange(configDeviceChanges.toArray(new VirtualDeviceSpec[0]));
      cloneSpec.setConfig(configSpec);

      // Calling build() again sets the arrays from the current lists on the same objects and
      // returns the same instance.
      return cloneSpec;
   }

   /**
    * With a spec, the datastore comes from the spec and the profile comes from its policy choice.
    * Without one, both the datastore and the policy are copied from the source item's VM home
    * storage model.
    */
   public VmtxLibraryItemToCloneSpecBuilder vmHomeLocation(
      final DeploySpecVmHomeStorage vmHomeStorageSpec,
      final VmStorageModel srcVmtxStorage) {

      final StorageModel vmHomeStorage = srcVmtxStorage.getVmHomeStorageModel();

      if (vmHomeStorageSpec != null) { // path where the storage is specified in
                                       // the Item Deployment Spec

         // check if the storage policy field is specified
         relocationSpec.setDatastore(
            IdUtils.getTypedMoRef(vmHomeStorageSpec.getDatastore(), VimTypes.DATASTORE));

         final DeploySpecVmHomeStoragePolicy storagePolicySpec = vmHomeStorageSpec.getStoragePolicy();
         if (storagePolicySpec != null) {
            // USE_SOURCE_POLICY copies the source policy ID. It falls back to the default profile
            // when the source uses the default policy or has an empty ID.
            if (storagePolicySpec.getType() == DeploySpecVmHomeStoragePolicy.Type.USE_SOURCE_POLICY) {
               relocationSpec.setProfile(createSameAsSourceProfileSpec(
                  vmHomeStorage.getPolicyId(), vmHomeStorage.isDefaultPolicy()));
            } else {
               // For any other policy type, the given policy ID is used; an empty or null ID
               // yields a default profile.
               relocationSpec.setProfile(createProfileSpec(storagePolicySpec.getPolicy()));
            }
         } else {
            // When the datastore is specified but no policy is given, the default profile is used,
            // not the source policy.
            relocationSpec.setProfile(createDefaultProfileSpec());
         }
      } else { // path when the VM Home storage is not specified in the Item
               // Deployment Spec
         // so source VMTX item's VM Home storage will be used
         relocationSpec.setDatastore(
            IdUtils.getTypedMoRef(vmHomeStorage.getDatastoreId(), VimTypes.DATASTORE));
         // For example, a source whose policy is marked as default gets a DefaultProfileSpec, even
         // if it has a policy ID.
         relocationSpec.setProfile(createSameAsSourceProfileSpec(
            vmHomeStorage.getPolicyId(), vmHomeStorage.isDefaultPolicy()));
      }
      return this;
   }

   /**
    * Prepares the disk locator entries; PMEM upgrades use the deviceChange
    * field of the RelocateSpec object instead.
    */
   public VmtxLibraryItemToCloneSpecBuilder diskLocation(
      final Map<String, DeploySpecDiskStorage> diskStorageOverrides,
      final DeploySpecDiskStorage defaultDiskStorageSpec,
      final VmStorageModel srcVmtxStorage) {
      // This copy holds only the disks, so removing overridden entries below leaves vmtxDevices
      // untouched.
      final Map<Integer, VirtualDisk> vmtxDisks = vmtxDevices.entrySet().stream()
         .filter(e -> e.getValue() instanceof VirtualDisk)
         .collect(Collectors.toMap(e -> e.getKey(), e -> (VirtualDisk) e.getValue()));

      if (diskStorageOverrides != null) {
         for (final Map.Entry<String, DeploySpecDiskStorage> entry : diskStorageOverrides.entrySet()) {
            // Keys are decimal device keys, such as "2000"; a non-numeric key makes parseInt throw
            // NumberFormatException.
            final Integer diskId = Integer.parseInt(entry.getKey());
            final DeploySpecDiskStorage diskStorageOverride = entry.getValue();

            final VirtualDisk disk = vmtxDisks.get(diskId);
            // A key that is absent from the source or does not belong to a disk is reported as
            // InvalidArgument.
            if (disk == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_disk_id_not_found, diskId);
            }

            addSpecifiedDiskStorageSpec(disk, diskStorageOverride, srcVmtxStorage);

            // The overridden disk is dropped so that the default or source pass below does not
            // give it a second storage spec.
            vmtxDisks.remove(diskId);
         }
      }

      // Disks without an override use the default spec if one is given; otherwise they keep the
      // source item's datastore and policy.
      if (defaultDiskStorageSpec != null) {
         for (VirtualDisk disk : vmtxDisks.values()) {
            addSpecifiedDiskStorageSpec(disk, defaultDiskStorageSpec, srcVmtxStorage);
         }
      } else {
         for (VirtualDisk disk : vmtxDisks.values()) {
            addSourceVmtxDiskStorageSpec(disk, srcVmtxStorage);
         }
      }

      return this;
   }

   /**
    * Resolves the policy ID and lets PmemUtil pick the mechanism. A non-PMEM profile change or a
    * PMEM downgrade becomes a disk locator, and a PMEM upgrade becomes a relocation device change.
    * In any other case, nothing is added for the disk.
    */
   private void addSpecifiedDiskStorageSpec(
      final VirtualDisk disk,
      final DeploySpecDiskStorage diskStorageSpec,
      final VmStorageModel srcVmtxStorage) {
      final Integer diskId = disk.getKey();
      String storagePolicyId = null;

      final DeploySpecDiskStoragePolicy storagePolicySpec = diskStorageSpec.getStoragePolicy();
      if (storagePolicySpec != null) {
         if (storagePolicySpec
            .getType() == DeploySpecDiskStoragePolicy.Type.USE_SOURCE_POLICY) {
            // use policy from the same disk in the source VMTX item
            final StorageModel srcDiskStorage = getDiskStorage(srcVmtxStorage, diskId);
            // A source disk on the default policy maps to null, which createProfileSpec turns into
            // a DefaultProfileSpec. If no storage policy spec is given at all, the ID also stays
            // null.
            storagePolicyId =
               srcDiskStorage.isDefaultPolicy() ? null : srcDiskStorage.getPolicyId();
         } else {
            storagePolicyId = storagePolicySpec.getPolicy();
         }
      }

      if (PmemUtil.isNonPmemDiskProfileChange(disk, storagePolicyId) ||
         PmemUtil.isPmemDiskDowngrade(disk, storagePolicyId)) {
         // The locator uses the datastore from the deploy spec, not from the source disk.
         final DiskLocator diskLocator =
            createDiskLocator(diskId, diskStorageSpec.getDatastore(), storagePolicyId);

         relocationDiskLocators.add(diskLocator);
      } else if (PmemUtil.isPmemDiskUpgrade(disk, storagePolicyId)) {
         // PMEM disk upgrades are done through a relocation device change
         final VirtualDeviceSpec deviceSpec = PmemUtil.createPmemDeviceSpec(disk);
         // The PMEM device spec is built from the source disk alone; the resolved policy ID only
         // selects this branch.
         relocationDeviceChanges.add(deviceSpec);
      }
   }

   /**
    * Adds a locator with the source datastore and policy unless PmemUtil reports that the disk
    * stays as it is for its source policy; in that case, nothing is added.
    */
   private void addSourceVmtxDiskStorageSpec(
      final VirtualDisk disk, final VmStorageModel srcVmtxStorage) {
      final int diskId = disk.getKey();

      final StorageModel srcDiskStorage = getDiskStorage(srcVmtxStorage, diskId);

      if (!PmemUtil.isPmemDiskKeepSame(disk, srcDiskStorage.getPolicyId())) {
         // use source policy

         String policyId =
            srcDiskStorage.isDefaultPolicy() ? null : srcDiskStorage.getPolicyId();

         final DiskLocator diskLocator =
            createDiskLocator(diskId, srcDiskStorage.getDatastoreId(), policyId);

         relocationDiskLocators.add(diskLocator);
      }
   }

   /**
    * Source storage models are keyed by the disk key as a decimal string, so disk 2000 is looked
    * up as "2000".
    */
   private StorageModel getDiskStorage(
      final VmStorageModel srcVmtxStorage, final Integer diskId) {
      final StorageModel srcDiskStorage =
         srcVmtxStorage.getDiskStorageModels().get(diskId.toString());
      if (srcDiskStorage == null) {

         // A missing entry means the source storage model does not match the source devices, so
         // this is an IllegalStateException rather than an InvalidArgument.
         throw new IllegalStateException(
            "Missing disk storage info for disk ID: " + diskId);
      }
      return srcDiskStorage;
   }

   private DiskLocator createDiskLocator(
      final Integer diskId, final String datastoreId, final String policyId) {
      final DiskLocator diskLocator = new DiskLocatorImpl();
      diskLocator.setDiskId(diskId);
      diskLocator
         .setDatastore(IdUtils.getTypedMoRef(datastoreId, VimTypes.DATASTORE));
      // A null or empty policy ID gives a DefaultProfileSpec; any other ID gives a
      // DefinedProfileSpec.
      diskLocator.setProfile(createProfileSpec(policyId));
      return diskLocator;
   }

   public VmtxLibraryItemToCloneSpecBuilder isTemplate(final boolean isTemplate) {
      cloneSpec.setTemplate(isTemplate);
      return this;
   }

   public VmtxLibraryItemToCloneSpecBuilder resourcePool(final ManagedObjectReference resourcePool) {
      relocationSpec.setPool(resourcePool);
      return this;
   }

   public VmtxLibraryItemToCloneSpecBuilder host(final ManagedObjectReference host) {
      relocationSpec.setHost(host);
      return this;
   }

   public VmtxLibraryItemToCloneSpecBuilder description(final String description) {
      configSpec.setAnnotation(description);
      return this;
   }

   public VmtxLibraryItemToCloneSpecBuilder powerOn(final Boolean powerOn) {
      // A null value leaves powerOn unset on the CloneSpec.
      if (powerOn != null) {
         cloneSpec.setPowerOn(powerOn);
      }

      return this;
   }

   /**
    * The steps run in order: CPU, memory, disk removals, then disk resizes. A disk listed both for
    * removal and for update therefore gets a remove spec followed by an edit spec.
    */
   public VmtxLibraryItemToCloneSpecBuilder hardwareCustomization(
      final HardwareCustomizationSpec hardwareSpec) {
      if (hardwareSpec == null) {
         return this;
      }

      applyCpuUpdate(hardwareSpec.getCpuUpdate());
      applyMemoryUpdate(hardwareSpec.getMemoryUpdate());

      applyDisksToRemove(hardwareSpec.getDisksToRemove());
      applyDisksToUpdate(hardwareSpec.getDisksToUpdate());

      return this;
   }

   private void applyCpuUpdate(final CpuUpdateSpec cpuUpdateSpec) {
      if (cpuUpdateSpec == null) {
         // no need to change anything
         return;
      }

      // Each CPU field is set only when present, so a partial update leaves the other value unset.
      if (cpuUpdateSpec.getNumCpus() != null) {
         configSpec.setNumCPUs(cpuUpdateSpec.getNumCpus().intValue());
      }

      if (cpuUpdateSpec.getNumCoresPerSocket() != null) {
         configSpec.setNumCoresPerSocket(cpuUpdateSpec.getNumCoresPerSocket().intValue());
      }
   }

   private void applyMemoryUpdate(final MemoryUpdateSpec memoryUpdateSpec) {
      if (memoryUpdateSpec != null) {
         // The memory value is passed through as given whenever a memory update spec exists.
         configSpec.setMemoryMB(memoryUpdateSpec.getMemory());
      }
   }

   private void applyDisksToRemove(final Set<String> disksToRemove) {
      if (disksToRemove == null) {
         return;
      }

      for (final String id : disksToRemove) {
         // The device must exist and be a VirtualDisk; a missing key yields null, fails the
         // instanceof check and is rejected like a NIC key would be.
         final int diskId = Integer.parseInt(id);
         final VirtualDevice device = vmtxDevices.get(diskId);
         if (!(device instanceof VirtualDisk)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_disk_id_not_found, diskId);
         }

         final VirtualDeviceSpec deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setOperation(Operation.remove);
         // Destroy also deletes the disk's backing files, not just the device entry.
         deviceSpec.setFileOperation(FileOperation.destroy);
         deviceSpec.setDevice(device);

         configDeviceChanges.add(deviceSpec);
      }
   }

   private void applyDisksToUpdate(final Map<String, DiskUpdateSpec> disksToUpdate) {
      if (disksToUpdate == null) {
         return;
      }

      for (final Entry<String, DiskUpdateSpec> entry : disksToUpdate.entrySet()) {
         final int diskId = Integer.parseInt(entry.getKey());
         final DiskUpdateSpec diskUpdateSpec = entry.getValue();

         final VirtualDevice device = vmtxDevices.get(diskId);
         if (!(device instanceof VirtualDisk)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_disk_id_not_found, diskId);
         }

         // setting of disk capacity leverages the deviceSpec in the ConfigSpec
         // of the cloneSpec (no need for the diskLocator entry)
         final VirtualDisk disk = (VirtualDisk) device;
         // The new capacity must be strictly larger. For example, a 10 GiB disk rejects a 10 GiB
         // request but accepts 20 GiB; shrinking is never allowed.
         if (!(diskUpdateSpec.getCapacity() > disk.getCapacityInBytes())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.disk_capacity_smaller_than_original, diskUpdateSpec.getCapacity(),
               diskId, disk.getCapacityInBytes());
         }

         // This changes the shared device object, so a later diskLocation or PmemUtil call sees
         // the new capacity.
         disk.setCapacityInBytes(diskUpdateSpec.getCapacity());

         final VirtualDeviceSpec deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setOperation(Operation.edit);
         deviceSpec.setDevice(disk);

         configDeviceChanges.add(deviceSpec);
      }
   }

   /**
    * Prepares the deviceChange field of the RelocateSpec object
    */
   public VmtxLibraryItemToCloneSpecBuilder network(
      final Map<String, EthernetUpdateSpec> nics,
      final NetworkMapping networkMapping) {

      // A null NIC map leaves the relocation device changes untouched; networkMapping is used only
      // when NICs are given.
      if (nics == null) {
         return this;
      }

      for (final Entry<String, EthernetUpdateSpec> entry : nics.entrySet()) {
         final Integer nicId = Integer.parseInt(entry.getKey());
         final VirtualDevice device = vmtxDevices.get(nicId);
         // Only VirtualEthernetCard devices are accepted; a missing or non-NIC key becomes
         // InvalidArgument.
         if (!(device instanceof VirtualEthernetCard)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_nic_id_not_found, nicId);
         }

         final VirtualEthernetCard ethernetCard = (VirtualEthernetCard) device;
         final EthernetUpdateSpec ethernetUpdateSpec = entry.getValue();
         final ManagedObjectReference networkRef =
            IdUtils.getMoRef(ethernetUpdateSpec.getNetwork());
         // The backing type depends on the network's managed object type. A distributed portgroup
         // needs the switch UUID from the mapping, a standard network needs its name, and an
         // opaque network needs its ID and type.
         if (VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP.equals(networkRef.getType())) {
            final String switchUuid = networkMapping.getSwitchUuid(networkRef.getValue());
            final DistributedVirtualPortBackingInfo backing =
               new DistributedVirtualPortBackingInfoImpl();
            final PortConnection port = new PortConnectionImpl();
            port.setPortgroupKey(networkRef.getValue());
            port.setSwitchUuid(switchUuid);
            backing.setPort(port);
            ethernetCard.setBacking(backing);
         } else if (VimTypes.NETWORK.equals(networkRef.getType())) {
            final String networkName = networkMapping.getNetworkName(networkRef.getValue());
            final NetworkBackingInfo backing = new NetworkBackingInfoImpl();
            backing.setDeviceName(networkName);
            ethernetCard.setBacking(backing);
         } else if (VimTypes.OPAQUE_NETWORK.equals(networkRef.getType())) {
            final OpaqueNetworkInfo info = networkMapping.getOpaqueNetwork(networkRef.getValue());
            final OpaqueNetworkBackingInfo backing = new OpaqueNetworkBackingInfoImpl();
            backing.setOpaqueNetworkId(info.getId());
            backing.setOpaqueNetworkType(info.getType());
            ethernetCard.setBacking(backing);
         }

         // A network of any other type keeps its existing backing, but an edit spec is still added
         // for the card.
         final VirtualDeviceSpec deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setOperation(Operation.edit);
         deviceSpec.setDevice(ethernetCard);

         // NIC edits go into the relocation spec's device changes, which build() sets only when
         // the list is not empty.
         relocationDeviceChanges.add(deviceSpec);
      }

      return this;
   }

   public VmtxLibraryItemToCloneSpecBuilder guestCustomization(
      final CustomizationSpecItem specItem) {
      if (specItem != null) {
         // Only the inner customization spec of the item is used; a null item leaves customization
         // unset.
         cloneSpec.setCustomization(specItem.getSpec());
      }

      return this;
   }

   /**
    * Returns a one-element array. For example, "" or null gives [DefaultProfileSpec], and "abc"
    * gives [DefinedProfileSpec with ID "abc"].
    */
   static ProfileSpec[] createProfileSpec(final String profileId) {
      ProfileSpec profileSpec;
      if (StringUtils.isEmpty(profileId)) {
         profileSpec = new DefaultProfileSpecImpl();
      } else {
         final DefinedProfileSpecImpl newSpec = new DefinedProfileSpecImpl();
         newSpec.setProfileId(profileId);
         profileSpec = newSpec;
      }

      return new ProfileSpec[] { profileSpec };
   }

   static ProfileSpec[] createSameAsSourceProfileSpec(final String profileId,
      final boolean defaultPolicy) {
      ProfileSpec profileSpec;
      // Unlike createProfileSpec, a set default flag also forces a DefaultProfileSpec, even when
      // an ID is present.
      if (StringUtils.isEmpty(profileId) || defaultPolicy) {
         profileSpec = new DefaultProfileSpecImpl();
      } else {
         final DefinedProfileSpecImpl newSpec = new DefinedProfileSpecImpl();
         newSpec.setProfileId(profileId);
         profileSpec = newSpec;
      }

      return new ProfileSpec[] { profileSpec };
   }

   static ProfileSpec[] createDefaultProfileSpec() {
      // Used when a VM home datastore is specified without any storage policy.
      return new ProfileSpec[] { new DefaultProfileSpecImpl() };
   }
}
