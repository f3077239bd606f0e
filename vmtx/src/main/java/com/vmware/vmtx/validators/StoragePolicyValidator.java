/*
 * Collects the storage policy IDs named in a template deploy or create spec and checks them
 * asynchronously against the requirement profiles known to the storage policy service.
 * listPolicyIds gathers every non-empty policy string from VM home storage, default disk storage
 * and each disk override into one set. validatePolicyIds then obtains all known profile IDs
 * through getAllProfileIds and fails its own future with NotFound at the first ID missing from
 * that set. The profile query borrows an SPBM handle, issues the request with a blocking future,
 * and converts the result into a listenable future of unique ID strings.
 */
package com.vmware.vmtx.validators;

import static com.vmware.vcde.util.vapi.VapiErrorBuilder.build;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecDiskStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecVmHomeStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.CreateSpecVmHomeStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpec;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecDiskStoragePolicy;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStorage;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.DeploySpecVmHomeStoragePolicy;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collection of different storage policy validators
 */
@org.springframework.stereotype.Component
public class StoragePolicyValidator {
   /**
    * Adapts the VMODL BlockingFuture filled by the profile query into a Guava ListenableFuture, so
    * transform and addCallback can chain on it.
    */
   private final ListenableFutureFactory listenableFutureFactory;
   /**
    * Supplies the SPBM handle that each profile query borrows; the handle goes back through
    * try-with-resources.
    */
   private final SpbmHandleFactory spbmHandleFactory;
   private final SpbmUtil spbmUtil;

   @Autowired
   public StoragePolicyValidator(
         ListenableFutureFactory listenableFutureFactory,
         SpbmHandleFactory spbmHandleFactory,
         SpbmUtil spbmUtil) {
      this.listenableFutureFactory = listenableFutureFactory;
      this.spbmHandleFactory = spbmHandleFactory;
      this.spbmUtil = spbmUtil;
   }

   /**
    * Asynchronously verify that the storage policies in the policy IDs list actually is correct.
    *
    * @param policyIds set of the policy IDs to check
    * @return future result from the check
    */
   public ListenableFuture<Void> validatePolicyIds(Collection<String> policyIds) {
      // Callers get this future rather than the lookup future, so the set of known IDs can be
      // turned into a per-ID verdict; it is completed once, with null on success or with an
      // exception.
      final SettableFuture<Void> resultFuture = SettableFuture.create();
      final ListenableFuture<java.util.Set<String>> future = getAllProfileIds();
      Futures.addCallback(future, new FutureCallback<java.util.Set<String>>() {
         @Override public void onSuccess(java.util.Set<String> allProfileIds) {
            // Stops at the first unknown ID, so only that ID is reported. For example, requested
            // {p1, p9} against known {p1, p2} fails naming p9. An empty collection always
            // succeeds.
            for (String id : policyIds) {
               if (!allProfileIds.contains(id)) {
                  resultFuture.setException(build(NotFound.class,
                        MessageKeys.storage_policy_not_found, new Object[] {id}));
                  return;
               }
            }
            resultFuture.set(null);
         }
         // Failures from the profile query reach the caller unchanged, not wrapped as NotFound.
         @Override public void onFailure(Throwable t) {
            resultFuture.setException(t);
         }
      });
      return resultFuture;
   }

   @VisibleForTesting
   @SneakyThrows
   ListenableFuture<java.util.Set<String>> getAllProfileIds() {
      // Try-with-resources releases the handle when the method returns the transformed future, and
      // also if borrowing the profile manager or issuing the query throws.
      try (SpbmHandle spbmHandle = spbmHandleFactory.borrowSpbmHandle()) {
         ProfileManager manager = spbmUtil.getProfileManager(spbmHandle);
         // Limits the query to storage resources, so profiles for other resource types are never
         // in the returned set.
         ResourceType resourceType = new ResourceTypeImpl(ResourceTypeEnum.STORAGE.toString());

         BlockingFuture<ProfileId[]> blockingFuture = new BlockingFuture<ProfileId[]>();
         // Only REQUIREMENT-category profiles are listed, so validatePolicyIds treats an ID from
         // any other category as not found.
         manager.queryProfile(resourceType,
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name(), blockingFuture);
         ListenableFuture<ProfileId[]> future = listenableFutureFactory
               .toListenableFuture(blockingFuture);
         return Futures
               .transform(future, new com.google.common.base.Function<ProfileId[], java.util.Set<String>>() {
                  @Override public java.util.Set<String> apply(ProfileId[] profileIdArray) {
                     // Maps each profile to its unique ID string; duplicates collapse in the set.
                     // An empty array gives an empty set, and then every requested ID fails the
                     // check.
                     return Arrays.asList(profileIdArray).stream()
                           .map(p -> p.getUniqueId()).collect(Collectors.toSet());

                  }
               });
      }
   }

   /**
    * Lists the policy IDs that can be found in the deploy spec.
    *
    * @param deploySpec the deploy spec
    * @return a set of all policy IDs to be checked
    */
   public java.util.Set<String> listPolicyIds(DeploySpec deploySpec) {
      // Null sub-specs and null or empty policy strings are skipped, and the set removes
      // duplicates. For example, home "p1", default disk "p1" and one override "p2" give {p1, p2}.
      java.util.Set<String> policyIds = new HashSet<>();

      DeploySpecVmHomeStorage vmHomeStorageSpec = deploySpec.getVmHomeStorage();
      if (vmHomeStorageSpec != null) {
         DeploySpecVmHomeStoragePolicy storagePolicy = vmHomeStorageSpec.getStoragePolicy();
         if (storagePolicy != null && StringUtils.isNotEmpty(storagePolicy.getPolicy()))
            policyIds.add(storagePolicy.getPolicy());
      }

      // The default disk storage may be null; the helper checks for that.
      addDeploySpecDiskStoragePolicy(deploySpec.getDiskStorage(), policyIds);

      Map<String, DeploySpecDiskStorage> diskStorageOverrides =
            deploySpec.getDiskStorageOverrides();
      // Without an overrides map, only VM home and default disk storage contribute.
      if (diskStorageOverrides == null)
         return policyIds;

      for (DeploySpecDiskStorage diskStorageOverride : diskStorageOverrides.values())
         addDeploySpecDiskStoragePolicy(diskStorageOverride, policyIds);
      return policyIds;
   }

   private void addDeploySpecDiskStoragePolicy(DeploySpecDiskStorage diskStorage,
         java.util.Set<String> policyIds) {
      // Shared by the default disk storage and each override value, so null override values are
      // skipped here as well.
      if (diskStorage == null)
         return;

      DeploySpecDiskStoragePolicy policy = diskStorage.getStoragePolicy();
      if (policy == null || StringUtils.isEmpty(policy.getPolicy()))
         return;

      policyIds.add(policy.getPolicy());
   }

   /**
    * Lists the policy IDs that can be found in the create spec.
    *
    * @param createSpec the create spec
    * @return a set of all policy IDs to be checked
    */
   public java.util.Set<String> listPolicyIds(CreateSpec createSpec) {
      // Applies the same rules as the DeploySpec overload to the create-spec types: home policy,
      // default disk policy, then every override value.
      java.util.Set<String> policyIds = new HashSet<>();

      CreateSpecVmHomeStorage vmHomeStorage = createSpec.getVmHomeStorage();
      if (vmHomeStorage != null) {
         CreateSpecVmHomeStoragePolicy policy = vmHomeStorage.getStoragePolicy();
         if (policy != null && StringUtils.isNotEmpty(policy.getPolicy()))
            policyIds.add(policy.getPolicy());
      }

      addCreateSpecDiskStoragePolicy(createSpec.getDiskStorage(), policyIds);

      Map<String, CreateSpecDiskStorage> diskStorageOverrides = createSpec.getDiskStorageOverrides();
      if (diskStorageOverrides == null)
         return policyIds;

      for (CreateSpecDiskStorage diskStorageOverride : diskStorageOverrides.values())
         addCreateSpecDiskStoragePolicy(diskStorageOverride, policyIds);

      return policyIds;
   }

   /**
    * Skips a null disk spec, a null policy and an empty policy string, the same as the deploy-spec
    * helper.
    */
   private void addCreateSpecDiskStoragePolicy(CreateSpecDiskStorage diskStorage,
         java.util.Set<String> policyIds) {
      if (diskStorage == null)
         return;

      CreateSpecDiskStoragePolicy policy = diskStorage.getStoragePolicy();
      if (policy == null || StringUtils.isEmpty(policy.getPolicy()))
         return;

      policyIds.add(policy.getPolicy());
   }
}
