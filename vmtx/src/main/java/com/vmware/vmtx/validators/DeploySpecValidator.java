/*
 * Checks a template deploy request before placement starts, throwing an InvalidArgument vAPI error
 * built from a message key at the first rule it finds broken. validate runs the name, placement,
 * storage and hardware checks in that fixed order, so only the first failure is ever reported.
 * Reference formats are checked with IdUtils, PMem policies are detected with PmemUtil, and
 * device-ID and positive-number rules go to the injected VmtxInputValidator.
 * validateComputeResource is a separate public check that compares parent compute resource
 * references the caller has already looked up.
 */
package com.vmware.vmtx.validators;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CpuUpdateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeployPlacementSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.EthernetUpdateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.HardwareCustomizationSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.MemoryUpdateSpec;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deploy spec validator.
 */
@Component
public class DeploySpecValidator {

   /**
    * Used for the device-ID sets (disk overrides, disks to remove or update, NICs) and for the CPU
    * and memory counts.
    */
   private final VmtxInputValidator inputValidator;
   /**
    * Decides which combinations of resource pool, host and cluster are allowed.
    */
   private final PlacementValidator placementValidator;

   /**
    * Constructor for autowired injections.
    */
   @Autowired
   public DeploySpecValidator(VmtxInputValidator inputValidator,
         PlacementValidator placementValidator) {
      this.inputValidator = inputValidator;
      this.placementValidator = placementValidator;
   }

   /**
    * Validate the DeploySpec.
    * @param deploySpec DeploySpec to validate.
    */
   public void validate(DeploySpec deploySpec) {
      // Each check throws on failure, so a request with a blank name and no placement reports only
      // the name error.
      validateVmName(deploySpec.getName());

      validatePlacementSpec(deploySpec.getPlacement());

      // Storage is checked before hardware, so a bad datastore ID hides any hardware error.
      validateStorageSpecs(deploySpec);

      validateHardwareCustomizationSpec(deploySpec.getHardwareCustomization());
   }

   /**
    * Validate VM name.
    * @param name Name to validate.
    */
   private void validateVmName(String name) {
      // Precondition: name is non-null; the assert only runs with assertions enabled.
      assert name != null : "VM name should not be null";

      // Trimming first means a whitespace-only name such as "   " becomes "" and is rejected like
      // an empty name; the name itself is not changed.
      String trimmedName = name.trim();
      if (StringUtils.isEmpty(trimmedName)) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.invalid_vm_name_empty);
      }
   }

   /**
    * Validate DeployPlacementSpec.
    * @param placementSpec DeployPlacementSpec to validate.
    */
   private void validatePlacementSpec(DeployPlacementSpec placementSpec) {
      // Placement is the one required section; a null spec fails with the field name "placement".
      if (placementSpec == null) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class, MessageKeys.missing_required_field, "placement");
      }

      // The target is checked before the folder, so a bad target combination is reported ahead of
      // a missing folder.
      validateTarget(placementSpec);
      validateFolder(placementSpec.getFolder());
   }

   /**
    * Validates placement target parameters.
    * @param placementSpec Placement specification containing placement target parameters.
    */
   private void validateTarget(DeployPlacementSpec placementSpec) {
      // Any of the three IDs may be null here; the rules for which ones must be present live in
      // PlacementValidator.
      placementValidator.validatePlacementTargets(placementSpec.getResourcePool(),
            placementSpec.getHost(), placementSpec.getCluster());
   }

   /**
    * Validate DeploySpecVmHomeStorage & DeploySpecDiskStorage in deploySpec.
    * @param deploySpec DeploySpec to validate.
    */
   private void validateStorageSpecs(DeploySpec deploySpec) {
      // All three parts are optional and checked independently: VM home, default disk storage,
      // then per-disk overrides.
      validateVmHomeStorageSpec(deploySpec.getVmHomeStorage());

      validateDiskStorageSpec(deploySpec.getDiskStorage());

      validateDiskStorageOverrides(deploySpec.getDiskStorageOverrides());
   }

   /**
    * Validate DeploySpecVmHomeStorage.
    * @param vmHomeStorageSpec DeploySpecVmHomeStorage to be validated.
    * */
   private void validateVmHomeStorageSpec(DeploySpecVmHomeStorage vmHomeStorageSpec) {
      // An absent VM home spec is accepted with no checks.
      if (vmHomeStorageSpec == null) {
         return;
      }

      String datastoreId = vmHomeStorageSpec.getDatastore();
      // Unlike disk storage, VM home always needs a datastore, because a PMem policy is rejected
      // here rather than allowed without one.
      if (StringUtils.isEmpty(datastoreId)) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.missing_datastore_id_for_field,
               "vmHomeStorage");
      }

      // The ID must also parse as a Datastore managed object reference.
      if (!IdUtils.isValidMoRef(datastoreId, Datastore.class)) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.invalid_datastore_id_format,
               datastoreId);
      }

      // PMem storage policies are not supported for VM Home.
      DeploySpecVmHomeStoragePolicy storagePolicy = vmHomeStorageSpec.getStoragePolicy();
      // This runs after both datastore checks, so a PMem policy with no datastore reports the
      // missing datastore first.
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy())) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.pmem_vm_home_unsupported);
      }
   }

   /**
    * Validate DeploySpecDiskStorage.
    * @param diskStorageSpec DeploySpecDiskStorage to be validated.
    */
   private void validateDiskStorageSpec(DeploySpecDiskStorage diskStorageSpec) {
      if (diskStorageSpec == null) {
         return;
      }

      String datastoreId = diskStorageSpec.getDatastore();
      DeploySpecDiskStoragePolicy storagePolicy = diskStorageSpec.getStoragePolicy();
      // Exactly one of two rule sets applies. With a PMem policy the datastore must be null or
      // empty; otherwise it is required and must be well formed. For example, a PMem policy with
      // datastore "x" fails with pmem_policy_with_datastore_not_allowed, while no policy and a
      // null datastore fails with missing_datastore_id_for_field "diskStorage".
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy())) {
         // Datastore id must not be specified with PMem profiles.
         if (StringUtils.isNotEmpty(datastoreId)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.pmem_policy_with_datastore_not_allowed,
                  datastoreId);
         }
      } else {
         // This branch covers both a non-PMem policy and no policy at all.
         if (StringUtils.isEmpty(datastoreId)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.missing_datastore_id_for_field,
                  "diskStorage");
         }

         if (!IdUtils.isValidMoRef(datastoreId, Datastore.class)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.invalid_datastore_id_format,
                  datastoreId);
         }
      }
   }

   /**
    * Validate DeploySpecDiskStorage in diskStorageOverrides.
    * @param diskStorageOverrides Disk storage spec map to validate.
    */
   private void validateDiskStorageOverrides(
         Map<String, DeploySpecDiskStorage> diskStorageOverrides) {
      // A null map means no overrides and passes.
      if (diskStorageOverrides == null) {
         return;
      }

      // All keys are checked as one set before any entry's storage, so a bad disk ID fails before
      // storage errors in any entry.
      inputValidator.validateDeviceIds(diskStorageOverrides.keySet(), "diskStorageOverrides");

      for (Map.Entry<String, DeploySpecDiskStorage> diskStorageOverride :
            diskStorageOverrides.entrySet()) {
         // The key is used only to name the disk in the missing-datastore error.
         String diskId = diskStorageOverride.getKey();
         DeploySpecDiskStorage diskStorageSpec = diskStorageOverride.getValue();

         // Each map value must be non-null, because it is dereferenced without a check.
         validateDiskStorageOverride(diskId, diskStorageSpec);
      }
   }

   /**
    * Validate disk storage override.
    * @param diskId Disk ID of disk associated with storage override.
    * @param diskStorageSpec Storage spec associated with disk ID.
    */
   private void validateDiskStorageOverride(
         String diskId, DeploySpecDiskStorage diskStorageSpec) {
      // The rules match validateDiskStorageSpec, except that the missing-datastore error names the
      // disk ID instead of a field.
      String datastoreId = diskStorageSpec.getDatastore();
      DeploySpecDiskStoragePolicy storagePolicy = diskStorageSpec.getStoragePolicy();
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy())) {
         // Datastore id must not be specified with PMem profiles.
         if (StringUtils.isNotEmpty(datastoreId)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.pmem_policy_with_datastore_not_allowed,
                  datastoreId);
         }
      } else {
         if (StringUtils.isEmpty(datastoreId)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.missing_datastore_id_for_disk,
                  diskId);
         }

         if (!IdUtils.isValidMoRef(datastoreId, Datastore.class)) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.invalid_datastore_id_format,
                  datastoreId);
         }
      }
   }

   /**
    * Validate folder.
    * @param folderId Folder ID to validate.
    */
   private void validateFolder(String folderId) {
      // Only null triggers missing_vm_folder; an empty string falls through to the format check.
      if (folderId == null) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.missing_vm_folder);
      }

      if (!IdUtils.isValidMoRef(folderId, Folder.class)) {
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.invalid_folder_id_format,
               folderId);
      }
   }

   /**
    * Validate HardwareCustomizationSpec
    * @param hardwareSpec HardwareCustomizationSpec to validate.
    */
   private void validateHardwareCustomizationSpec(HardwareCustomizationSpec hardwareSpec) {
      // A null spec means no hardware changes and passes.
      if (hardwareSpec == null) {
         return;
      }

      CpuUpdateSpec cpuUpdateSpec = hardwareSpec.getCpuUpdate();
      if (cpuUpdateSpec != null) {
         // The CPU count and cores per socket are each checked on their own; nothing here relates
         // one to the other.
         inputValidator.validatePositiveNumber(cpuUpdateSpec.getNumCpus(), "numCpus");
         inputValidator.validatePositiveNumber(
               cpuUpdateSpec.getNumCoresPerSocket(), "numCoresPerSocket");
      }

      MemoryUpdateSpec memoryUpdateSpec = hardwareSpec.getMemoryUpdate();
      if (memoryUpdateSpec != null) {
         inputValidator.validatePositiveNumber(memoryUpdateSpec.getMemory(), "memory");
      }

      // disksToRemove is passed without a null guard, while disksToUpdate below is guarded because
      // calling keySet needs a non-null map.
      inputValidator.validateDeviceIds(hardwareSpec.getDisksToRemove(), "disksToRemove");
      if (hardwareSpec.getDisksToUpdate() != null) {
         inputValidator.validateDeviceIds(hardwareSpec.getDisksToUpdate().keySet(), "disksToUpdate");
      }

      if (hardwareSpec.getNics() != null) {
         validateEthernetUpdateSpecs(hardwareSpec.getNics());
      }
   }

   /**
    * Validate EthernetUpdateSpecs
    * @param nics EthernetUpdateSpec to validate.
    */
   private void validateEthernetUpdateSpecs(Map<String, EthernetUpdateSpec> nics) {
      // NIC keys are checked as device IDs before any NIC value is examined.
      inputValidator.validateDeviceIds(nics.keySet(), "nics");

      for (EthernetUpdateSpec network : nics.values()) {
         // Each NIC entry must name a network.
         if (network.getNetwork() == null) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class, MessageKeys.missing_required_field, "network");
         }
         // Validate the network id format.
         if (IdUtils.getValidatedMoRef(network.getNetwork(), Network.class) == null) {
            // A null from getValidatedMoRef means the network ID is not a well-formed Network
            // reference.
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.invalid_network_id_format,
                  network.getNetwork());
         }
      }
   }

   /**
    * Validate connectivity between resource pool, host & cluster.
    * @param placementSpec Placement spec containing information about resource pool, host & cluster
    * IDs.
    * @param rpComputeResourceRef MoRef of the parent compute resource of resource pool.
    * @param hostComputeResourceRef MoRef of the parent compute resource of host.
    * @param clusterRef MoRef of the cluster.
    */
   public void validateComputeResource(DeployPlacementSpec placementSpec,
         ManagedObjectReference rpComputeResourceRef,
         ManagedObjectReference hostComputeResourceRef, ManagedObjectReference clusterRef) {
      // Validate host belongs to valid compute resource
      if (rpComputeResourceRef != null && hostComputeResourceRef != null &&
            !rpComputeResourceRef.getValue().equals(hostComputeResourceRef.getValue())) {
         // References are compared by value string only. For example, a resource pool parent
         // "domain-c7" and a host parent "domain-c9" fail here. If either reference is null the
         // check is skipped, so a placement with only one of the two passes.
         throw VapiErrorBuilder.build(
               InvalidArgument.class,
               MessageKeys.host_does_not_belong_to_resource_pool,
               placementSpec.getHost(),
               placementSpec.getResourcePool());
      }

      // Validate resource pool and host belongs to valid cluster
      if (clusterRef != null) {
         // The cluster is compared with each parent separately. The resource pool is checked
         // first, so when both differ only the resource pool error is thrown.
         if (rpComputeResourceRef != null &&
               !clusterRef.getValue().equals(rpComputeResourceRef.getValue())) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.resource_pool_does_not_belong_to_cluster,
                  placementSpec.getResourcePool(),
                  clusterRef.getValue());
         }

         // This runs only after the resource pool, if one was given, has matched the cluster.
         if (hostComputeResourceRef != null &&
               !clusterRef.getValue().equals(hostComputeResourceRef.getValue())) {
            throw VapiErrorBuilder.build(
                  InvalidArgument.class,
                  MessageKeys.host_does_not_belong_to_cluster,
                  placementSpec.getHost(),
                  clusterRef.getValue());
         }
      }
   }
}
