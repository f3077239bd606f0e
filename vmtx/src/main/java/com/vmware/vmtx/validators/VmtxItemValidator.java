/*
 * Validates VM template library-item requests, throwing vAPI InvalidArgument or NotFound errors.
 * validateVmtxCreateSpec checks the source VM ID, then VM home storage, default disk storage and
 * disk overrides. The placement spec is checked only when the VMTX_SUPPORT_PHASE2 feature is
 * enabled. Device-key checks go to VmtxInputValidator and placement-target checks go to the
 * injected PlacementValidator. Each remaining public method checks one condition on an item,
 * library or ID and is called on its own.
 */
package com.vmware.vmtx.validators;

import static com.vmware.vcde.util.vapi.VapiErrorBuilder.build;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreatePlacementSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecDiskStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecVmHomeStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecVmHomeStoragePolicy;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
public class VmtxItemValidator {
   /**
    * Used here only to check that disk-override keys are integer device keys.
    */
   private final VmtxInputValidator inputValidator;
   /**
    * Receives the resource pool, host and cluster IDs of a create placement spec.
    */
   private final PlacementValidator placementValidator;
   private final FeatureManager featureManager;

   @Autowired
   public VmtxItemValidator(VmtxInputValidator inputValidator, PlacementValidator placementValidator,
      FeatureManager featureManager) {
      this.inputValidator = inputValidator;
      this.placementValidator = placementValidator;
      this.featureManager = featureManager;
   }

   /**
    * The source VM is checked first, so a bad source ID is reported before any storage errors. A
    * null result from getValidatedMoRef is treated as a bad VirtualMachine ID format.
    */
   public void validateVmtxCreateSpec(CreateSpec createSpec) {
      ManagedObjectReference srcVmMoRef =
         IdUtils.getValidatedMoRef(createSpec.getSourceVm(), VirtualMachine.class);

      if (srcVmMoRef == null) {
         throw build(InvalidArgument.class, MessageKeys.invalid_source_vm_format,
            new Object[] {createSpec.getSourceVm()});
      }

      validateStorageSpecs(createSpec);

      // With the feature off, placement is not inspected at all. With it on, a null placement is
      // rejected as a missing required field.
      if (featureManager.isEnabled(Feature.VMTX_SUPPORT_PHASE2)) {
         validatePlacementSpec(createSpec.getPlacement());
      }
   }

   private void validatePlacementSpec(CreatePlacementSpec placementSpec) {
      if (placementSpec == null)
         throw build(InvalidArgument.class, MessageKeys.missing_required_field, "placement");

      // The folder is optional and format-checked only when given; the target check follows.
      validateFolder(placementSpec.getFolder());

      validateTarget(placementSpec);
   }

   private void validateTarget(CreatePlacementSpec placementSpec) {
      placementValidator.validatePlacementTargets(
         placementSpec.getResourcePool(), placementSpec.getHost(), placementSpec.getCluster());
   }

   private void validateFolder(String folderId) {
      if (folderId == null)
         return;

      if (!IdUtils.isValidMoRef(folderId, Folder.class)) {
         throw build(InvalidArgument.class, MessageKeys.invalid_folder_id_format,
            folderId);
      }
   }

   /**
    * Runs in the order VM home, default disk, overrides; the first failure stops the rest.
    */
   private void validateStorageSpecs(CreateSpec createSpec) {
      validateVmHomeStorageSpec(createSpec.getVmHomeStorage());
      validateDiskStorageSpec(createSpec.getDiskStorage());
      validateDiskStorageOverrides(createSpec.getDiskStorageOverrides());
   }

   /**
    * VM home storage needs a non-empty datastore in Datastore ID format. A policy that
    * PmemUtil.isPmemProfile accepts is rejected for VM home regardless of datastore.
    */
   private void validateVmHomeStorageSpec(CreateSpecVmHomeStorage vmHomeStorageSpec) {
      if (vmHomeStorageSpec == null)
         return;

      String datastoreId = vmHomeStorageSpec.getDatastore();
      if (StringUtils.isEmpty(datastoreId))
         throw build(InvalidArgument.class,
            MessageKeys.missing_datastore_id_for_field, "vmHomeStorage");

      if (!IdUtils.isValidMoRef(datastoreId, Datastore.class))
         throw build(InvalidArgument.class, MessageKeys.invalid_datastore_id_format, datastoreId);

      CreateSpecVmHomeStoragePolicy storagePolicy = vmHomeStorageSpec.getStoragePolicy();
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy()))
         throw build(InvalidArgument.class, MessageKeys.pmem_vm_template_home_unsupported);
   }

   private void validateDiskStorageSpec(CreateSpecDiskStorage diskStorageSpec) {
      if (diskStorageSpec == null)
         return;

      String datastoreId = diskStorageSpec.getDatastore();

      CreateSpecDiskStoragePolicy storagePolicy = diskStorageSpec.getStoragePolicy();
      // For disks, a persistent-memory policy replaces the datastore. Giving both is an error,
      // e.g. such a policy with "datastore-12" fails naming datastore-12, while such a policy with
      // no datastore passes without further checks.
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy())) {
         if (StringUtils.isNotEmpty(datastoreId))
            throw build(InvalidArgument.class,
               MessageKeys.pmem_policy_with_datastore_not_allowed, datastoreId);
         return;
      }

      // Any other disk spec needs a datastore that is present and in Datastore ID format.
      if (StringUtils.isEmpty(datastoreId))
         throw build(InvalidArgument.class,
            MessageKeys.missing_datastore_id_for_field, "diskStorage");

      if (!IdUtils.isValidMoRef(datastoreId, Datastore.class))
         throw build(InvalidArgument.class, MessageKeys.invalid_datastore_id_format, datastoreId);
   }

   private void validateDiskStorageOverrides(
         Map<String, CreateSpecDiskStorage> diskStorageOverrides) {
      if (diskStorageOverrides == null)
         return;

      // The keys are checked before any value, so a non-integer key is reported before per-disk
      // storage errors.
      inputValidator.validateDeviceIds(diskStorageOverrides.keySet(), "diskStorageOverrides");

      for (Map.Entry<String, CreateSpecDiskStorage> diskStorageOverride : diskStorageOverrides
         .entrySet()) {
         String diskId = diskStorageOverride.getKey();
         CreateSpecDiskStorage diskStorageSpec = diskStorageOverride.getValue();
         validateDiskStorageOverride(diskId, diskStorageSpec);
      }
   }

   private void validateDiskStorageOverride(String diskId,
         CreateSpecDiskStorage diskStorageSpec) {
      // Same rule as the default disk, except that a missing datastore error names the disk key
      // instead of the field.
      String datastoreId = diskStorageSpec.getDatastore();

      CreateSpecDiskStoragePolicy storagePolicy = diskStorageSpec.getStoragePolicy();
      if (storagePolicy != null && PmemUtil.isPmemProfile(storagePolicy.getPolicy())) {
         if (StringUtils.isNotEmpty(datastoreId))
            throw build(InvalidArgument.class,
               MessageKeys.pmem_policy_with_datastore_not_allowed, datastoreId);
         return;
      }

      if (StringUtils.isEmpty(datastoreId))
         throw build(InvalidArgument.class,
            MessageKeys.missing_datastore_id_for_disk, diskId);

      if (!IdUtils.isValidMoRef(datastoreId, Datastore.class))
         throw build(InvalidArgument.class, MessageKeys.invalid_datastore_id_format, datastoreId);
   }

   /**
    * Only the exact type "vm-template" passes; a null type also fails, because the literal is the
    * receiver of equals. The message carries the actual and the expected type.
    */
   public void validateItemType(ItemModel itemModel) {
      String itemType = itemModel.getType();
      if (!"vm-template".equals(itemModel.getType())) {
         throw build(InvalidArgument.class, MessageKeys.invalid_item_type,
            new Object[] {itemModel.getName(), itemModel.getId(), itemType, "vm-template"});
      }
   }

   /**
    * A null vmtxId means the item holds no VM template.
    */
   public void validateVmtxId(ItemModel itemModel, URI vmtxId) {
      if (vmtxId == null) {
         throw build(InvalidArgument.class, MessageKeys.item_does_not_contain_vm_template,
            new Object[]{itemModel.getName(), itemModel.getId()});
      }
   }

   /**
    * A library ID that is not a UUID is reported as NotFound, the same as an unknown library,
    * rather than as InvalidArgument.
    */
   public void validateLibraryId(String libraryId) {
      if (!IdUtils.isUuid(libraryId))
         throw build(NotFound.class,
            MessageKeys.invalid_library_id_not_found, new Object[] {libraryId});
   }

   /**
    * Only URI syntax errors, signalled by IllegalArgumentException, are mapped to NotFound.
    */
   public void validateLibraryItemId(String libraryItemId) {
      try {
         URI.create(libraryItemId);
      } catch (IllegalArgumentException e) {
         throw build(NotFound.class,
            MessageKeys.invalid_library_item_id_not_found, new Object[] {libraryItemId});
      }
   }

   /**
    * Checks only subscribed libraries with on-demand sync; there a null vmtxId means the template
    * content is absent, reported as evicted. Any other library passes without looking at vmtxId.
    */
   public void validateOndemandVmtxContentExists(
         LibraryModel libraryModel, ItemModel itemModel, URI vmtxId) {
         if (!libraryModel.getType().equals(LibraryModel.LibraryType.SUBSCRIBED))
            return;
         if (!libraryModel.getSubscriptionInfo().getOnDemand())
            return;

         if (vmtxId == null)
            throw build(InvalidArgument.class,
               MessageKeys.evicted_ondemand_vmtx_item,
               new Object[] { itemModel.getName(), itemModel.getId(),
                  libraryModel.getName(), libraryModel.getId() });
   }
}
