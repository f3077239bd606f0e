/*
 * Builds a vim clone spec for deploying a VM from a VM template library item, as a chain of
 * asynchronous phases. Each step either registers a future under a string key and returns the
 * phase that reads it back, or calls the next step directly when there is nothing to wait for. The
 * order is placement, then storage policy validation, template storage lookup, network mapping and
 * guest customization lookup, ending with builder.build(). The builder collects settings across
 * all phases, while the resource pool, host and cluster references carry placement between the
 * early phases.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vmtx.model.VmStorageModel;
import com.vmware.vmtx.utils.VmtxLibraryItemToCloneSpecBuilder;
import com.vmware.vmtx.validators.DeploySpecValidator;
import com.vmware.vmtx.validators.StoragePolicyValidator;
import com.vmware.vsphere.activities.BuildPlacementTargetActivity;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to build VM clone spec for a given VM template library item.
 *
 *
 *    Inputs               Workflow                           Outputs
 *             ------------------------------                                          |====================|
 *           ->                              -.                                        |                    |
 *           |  vmtx-id ---------,           |' get vmtx storage information ->        |                    |
 *           |                   |           |                                         |                    |
 * input --> |  vmtx config ------"----------| build home storage spec                 | vim clone spec     |
 *           |                               |                                         |                    |
 *           |  deploy spec -----------------. map target networks to network refs    |                    |
 *           |                               |                                         |                    |
 *           |                               |' build hardware customization spec      |                    |
 *            ------------------------------                                          |====================|
 */
@TransientActivity
public class BuildCloneSpecFromDeploySpecActivity extends SimpleActivity<CloneSpec> {

   private static final Logger logger = LoggerFactory.getLogger(BuildCloneSpecFromDeploySpecActivity.class);

   /**
    * Calling a phase method on this object, as in PHASES.phaseGetResourcePoolResult(), is how each
    * step names the phase to run next.
    */
   private static final BuildCloneSpecFromDeploySpecActivity PHASES =
         Phases.of(BuildCloneSpecFromDeploySpecActivity.class);

   /**
    * Keys under which futures are registered and later read back; each register and read pair must
    * use the same key.
    */
   private static final String BUILD_PLACEMENT_TARGET_FUTURE = "build-placement-target-future";
   private static final String GET_RESOURCE_POOL_OWNER_FUTURE = "get-resource-pool-owner-future";
   private static final String GET_HOST_COMPUTE_RESOURCE_FUTURE = "get-host-compute-resource-future";
   private static final String GET_RESOURCE_POOL_FUTURE = "get-resource-pool-future";
   private static final String VALIDATE_STORAGE_POLICY_FUTURE = "validate-storage-policy-future";
   private static final String GET_VMTX_STORAGE_FUTURE = "get-vmtx-storage-future";
   private static final String GET_NETWORK_MAPPING_FUTURE = "get-network-mapping-future";
   private static final String GET_GUEST_CUSTOMIZATION_SPEC_FUTURE = "get-guest-customization-spec-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Runs the template storage and network mapping activities; placement runs on activityExecutor
    * below.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private DeploySpecValidator deploySpecValidator;

   @Autowired
   private StoragePolicyValidator storagePolicyValidator;

   @Autowired
   private FeatureManager featureManager;

   @Autowired
   private SimpleActivityExecutor activityExecutor;

   private String vmtxId;
   private ConfigInfo configInfo;
   private LibraryItemsTypes.DeploySpec deploySpec;
   /**
    * Taken from the placement spec on the path without the feature flag, or filled in by
    * phaseGetResourcePoolResult when only a host or cluster was given.
    */
   private ManagedObjectReference resourcePoolRef;
   private ManagedObjectReference hostRef;
   /**
    * Never passed to the builder; it only feeds compute resource validation and, when neither pool
    * nor host is given, the root resource pool lookup.
    */
   private ManagedObjectReference clusterRef;
   private String vmtxItemDescription;
   private ExecutionContext executionContext;

   /**
    * Created in the constructor from the template's config so every phase adds to the same spec.
    */
   private VmtxLibraryItemToCloneSpecBuilder builder;

   public BuildCloneSpecFromDeploySpecActivity() {}

   public BuildCloneSpecFromDeploySpecActivity(
         String vmtxId,
         String vmtxItemDescription,
         ConfigInfo configInfo,
         LibraryItemsTypes.DeploySpec deploySpec,
         ExecutionContext executionContext) {
      // Both activity identifiers are freshly generated.
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmtxId = vmtxId;
      this.vmtxItemDescription = vmtxItemDescription;
      this.configInfo = configInfo;
      this.deploySpec = deploySpec;
      this.builder = new VmtxLibraryItemToCloneSpecBuilder(configInfo);
      this.executionContext = executionContext;
   }

   /**
    * Sets the options that need no lookup first: the clone is never marked as a template, and a
    * null deploy spec description falls back to the library item's description. Placement then
    * takes one of two paths depending on the VMTX_SUPPORT_PHASE2 feature flag.
    */
   public Phase phaseBegin() {
      builder.isTemplate(false);

      if (deploySpec.getDescription() != null) {
         builder.description(deploySpec.getDescription());
      } else {
         builder.description(vmtxItemDescription);
      }

      builder.powerOn(deploySpec.getPoweredOn());
      builder.hardwareCustomization(deploySpec.getHardwareCustomization());

      if (featureManager.isEnabled(Feature.VMTX_SUPPORT_PHASE2)) {
         return registerBuildPlacementTargetFuture();
      } else {
         LibraryItemsTypes.DeployPlacementSpec placementSpec = deploySpec.getPlacement();

         // Each placement id that is present becomes a typed managed object reference; only the
         // pool and host go into the builder.
         if (placementSpec.getResourcePool() != null) {
            resourcePoolRef = IdUtils.getTypedMoRef(placementSpec.getResourcePool(), VimTypes.RESOURCE_POOL);
            builder.resourcePool(resourcePoolRef);
         }
         if (placementSpec.getHost() != null) {
            hostRef = IdUtils.getTypedMoRef(placementSpec.getHost(), VimTypes.HOST);
            builder.host(hostRef);
         }
         if (placementSpec.getCluster() != null) {
            clusterRef = IdUtils.getTypedMoRef(placementSpec.getCluster(), VimTypes.CLUSTER);
         }

         // With no pool and no host, the cluster's root resource pool is fetched directly and
         // compute resource validation is skipped.
         if (resourcePoolRef == null && hostRef == null) {
            return registerGetResourcePoolFuture(clusterRef);
         }

         // Otherwise the compute resources owning the given pool and/or host are fetched so they
         // can be checked against each other.
         return registerGetComputeResourceFuture();
      }
   }

   /**
    * Hands placement resolution to a separate activity, which takes the pool, host and cluster ids
    * as given.
    */
   private Phase registerBuildPlacementTargetFuture() {
      LibraryItemsTypes.DeployPlacementSpec placementSpec = deploySpec.getPlacement();

      BuildPlacementTargetActivity activity = new BuildPlacementTargetActivity(
            "",
            placementSpec.getResourcePool(),
            placementSpec.getHost(),
            placementSpec.getCluster(),
            executionContext);

      Future<PlacementTarget> future = activityExecutor.submit(activity);
      registerFuture(BUILD_PLACEMENT_TARGET_FUTURE, future);

      return PHASES.phaseBuildPlacementTargetResult();
   }

   /**
    * Applies only the references the placement target resolved, then goes straight to the storage
    * policy step without compute resource validation.
    */
   public Phase phaseBuildPlacementTargetResult() {

      PlacementTarget placementTarget = getUncheckedFutureResult(BUILD_PLACEMENT_TARGET_FUTURE);

      if (placementTarget.getResourcePoolRef() != null) {
         builder.resourcePool(placementTarget.getResourcePoolRef());
      }

      if (placementTarget.getHostRef() != null) {
         builder.host(placementTarget.getHostRef());
      }

      return onGetResourcePoolComplete();
   }

   /**
    * Borrows a vim handle in try-with-resources, so it is returned once the futures are
    * registered. A future is registered only for a reference that is set, and
    * phaseGetComputeResourceResult reads them under the same null checks.
    */
   private Phase registerGetComputeResourceFuture() {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         if (resourcePoolRef != null) {
            ResourcePool resourcePool = vimHandle.getInventory().getResourcePool(resourcePoolRef);

            BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
            resourcePool.getOwner(future);
            registerFuture(GET_RESOURCE_POOL_OWNER_FUTURE, future);
         }

         if (hostRef != null) {
            HostSystem host = vimHandle.getInventory().getHostSystem(hostRef);

            BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
            host.getParent(future);
            registerFuture(GET_HOST_COMPUTE_RESOURCE_FUTURE, future);
         }

         return PHASES.phaseGetComputeResourceResult();
      }
   }

   /**
    * Both compute resources and the cluster go to the validator. When no pool was given, the
    * host's compute resource supplies it: with only a host set, rpComputeResourceRef stays null
    * and the host's parent is asked for its resource pool.
    */
   public Phase phaseGetComputeResourceResult() {
      ManagedObjectReference rpComputeResourceRef = null;
      ManagedObjectReference hostComputeResourceRef = null;

      if (resourcePoolRef != null) {
         rpComputeResourceRef = getUncheckedFutureResult(GET_RESOURCE_POOL_OWNER_FUTURE);
         logger.debug("Resource pool {} has compute resource: {}", resourcePoolRef.getValue(), rpComputeResourceRef.getValue());
      }

      if (hostRef != null) {
         hostComputeResourceRef = getUncheckedFutureResult(GET_HOST_COMPUTE_RESOURCE_FUTURE);
         logger.debug("Host {} has compute resource: {}", hostRef.getValue(), hostComputeResourceRef.getValue());
      }

      deploySpecValidator.validateComputeResource(deploySpec.getPlacement(), rpComputeResourceRef, hostComputeResourceRef, clusterRef);

      // A pool given in the placement spec is already in the builder from phaseBegin, so the chain
      // moves on.
      if (resourcePoolRef == null) {
         return registerGetResourcePoolFuture(hostComputeResourceRef);
      } else {
         return onGetResourcePoolComplete();
      }
   }

   /**
    * The compute resource's resourcePool property is its root resource pool, which becomes the
    * deploy target pool.
    */
   private Phase registerGetResourcePoolFuture(ManagedObjectReference computeResourceRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         ComputeResource computeResource = vimHandle.getInventory().getComputeResource(computeResourceRef);

         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         computeResource.getResourcePool(future);
         registerFuture(GET_RESOURCE_POOL_FUTURE, future);

         return PHASES.phaseGetResourcePoolResult();
      }

   }

   /**
    * Overwrites resourcePoolRef with the fetched pool and sets it on the builder, since no pool
    * was set earlier on this path.
    */
   public Phase phaseGetResourcePoolResult() {
      resourcePoolRef = getUncheckedFutureResult(GET_RESOURCE_POOL_FUTURE);
      logger.debug("Got resource pool {}", resourcePoolRef.getValue());

      builder.resourcePool(resourcePoolRef);

      return onGetResourcePoolComplete();
   }

   /**
    * Storage policies are validated only when the deploy spec names any; an empty set skips
    * straight to the template storage lookup.
    */
   private Phase onGetResourcePoolComplete() {
      Set<String> policyIds = storagePolicyValidator.listPolicyIds(deploySpec);

      if (!policyIds.isEmpty()) {
         return validateStoragePolicy(policyIds);
      } else {
         return onValidateStoragePolicyComplete();
      }
   }

   private Phase validateStoragePolicy(Set<String> policyIds) {
      Future<Void> future = storagePolicyValidator.validatePolicyIds(policyIds);
      registerFuture(VALIDATE_STORAGE_POLICY_FUTURE, future);

      return PHASES.phaseValidateStoragePolicyResult();
   }

   /**
    * The Void result is read only so the chain waits for validation before continuing.
    */
   public Phase phaseValidateStoragePolicyResult() {
      getUncheckedFutureResult(VALIDATE_STORAGE_POLICY_FUTURE);
      return onValidateStoragePolicyComplete();
   }

   private Phase onValidateStoragePolicyComplete() {
      return getVmtxStorage();
   }

   /**
    * URI.create throws IllegalArgumentException if vmtxId is not a valid URI string.
    */
   private Phase getVmtxStorage() {
      GetVmStorageActivity activity = new GetVmStorageActivity(URI.create(vmtxId), configInfo);

      ListenableFuture<VmStorageModel> future = executor.submit(activity);
      registerFuture(GET_VMTX_STORAGE_FUTURE, future);

      return PHASES.phaseGetVmtxStorageResult();
   }

   /**
    * Home and disk locations combine the deploy spec's choices and per-disk overrides with the
    * template's current storage.
    */
   public Phase phaseGetVmtxStorageResult() {
      VmStorageModel vmtxStorage = getUncheckedFutureResult(GET_VMTX_STORAGE_FUTURE);

      // build home and disk locations
      builder.vmHomeLocation(deploySpec.getVmHomeStorage(), vmtxStorage);
      builder.diskLocation(deploySpec.getDiskStorageOverrides(), deploySpec.getDiskStorage(), vmtxStorage);

      return onGetVmtxStorageComplete();
   }

   /**
    * Network mapping runs only when hardware customization exists and lists NICs; otherwise the
    * step is skipped.
    */
   private Phase onGetVmtxStorageComplete() {
      LibraryItemsTypes.HardwareCustomizationSpec hardwareSpec = deploySpec.getHardwareCustomization();
      if (hardwareSpec != null && hardwareSpec.getNics() != null) {
         return registerGetNetworkMappingFuture(hardwareSpec.getNics());
      } else {
         return onGetNetworkMappingComplete();
      }
   }

   /**
    * The set removes duplicates, so two NICs on the same network lead to a single lookup of that
    * network.
    */
   private Phase registerGetNetworkMappingFuture(Map<String, LibraryItemsTypes.EthernetUpdateSpec> nics) {
      Set<ManagedObjectReference> networks = new HashSet<>();
      for (LibraryItemsTypes.EthernetUpdateSpec ethernetUpdateSpec : nics.values()) {
         ManagedObjectReference networkRef = IdUtils.getMoRef(ethernetUpdateSpec.getNetwork());
         networks.add(networkRef);
      }

      GetNetworkMappingActivity activity = new GetNetworkMappingActivity(networks);

      ListenableFuture<NetworkMapping> future = executor.submit(activity);
      registerFuture(GET_NETWORK_MAPPING_FUTURE, future);

      return PHASES.phaseGetNetworkMappingResult();
   }

   /**
    * The NIC map is read again from the deploy spec; onGetVmtxStorageComplete already checked that
    * it is non-null before this phase was chosen.
    */
   public Phase phaseGetNetworkMappingResult() {
      NetworkMapping networkMapping = getUncheckedFutureResult(GET_NETWORK_MAPPING_FUTURE);

      builder.network(deploySpec.getHardwareCustomization().getNics(), networkMapping);

      return onGetNetworkMappingComplete();
   }

   /**
    * The customization spec is fetched only when the guest customization names one.
    */
   private Phase onGetNetworkMappingComplete() {
      LibraryItemsTypes.GuestCustomizationSpec guestSpec = deploySpec.getGuestCustomization();
      if (guestSpec != null && guestSpec.getName() != null) {
         return registerGetCustomizationSpecFuture(guestSpec.getName());
      } else {
         return onGetCustomizationSpecComplete();
      }
   }

   /**
    * Looks up the stored customization spec by name through the vCenter CustomizationSpecManager.
    */
   private Phase registerGetCustomizationSpecFuture(String specName) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         CustomizationSpecManager customizationSpecManager = vimHandle.getVcStubFactory().getCustomizationSpecManager();

         BlockingFuture<CustomizationSpecItem> future = new BlockingFuture<>();
         customizationSpecManager.get(specName, future);
         registerFuture(GET_GUEST_CUSTOMIZATION_SPEC_FUTURE, future);

         return PHASES.phaseGetCustomizationSpecResult();
      }
   }

   /**
    * Uses the checked getFutureResult so failures can be sorted. A vim NotFound becomes a vAPI
    * NotFound error carrying the requested spec name, and any other unwrapped cause ends the
    * activity through finish(t).
    */
   public Phase phaseGetCustomizationSpecResult() {
      try {
         CustomizationSpecItem spec = getFutureResult(GET_GUEST_CUSTOMIZATION_SPEC_FUTURE);
         logger.trace("Got customization spec: {}", spec);

         builder.guestCustomization(spec);

         return onGetCustomizationSpecComplete();
      } catch (ExecutionException e) {
         Throwable t = ExceptionUtils.unwrap(e);
         if (t instanceof NotFound) {
            throw VapiErrorBuilder.build(
                  com.vmware.vapi.std.errors.NotFound.class,
                  MessageKeys.customization_spec_not_found,
                  new Object[] { deploySpec.getGuestCustomization().getName() });
         } else {
            return finish(t);
         }
      }
   }

   /**
    * Each path through the phases ends here, finishing the activity with the built clone spec.
    */
   private Phase onGetCustomizationSpecComplete() {
      return finish(builder.build());
   }

}
