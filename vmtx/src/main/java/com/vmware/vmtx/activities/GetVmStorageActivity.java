/*
 * Computes the storage model of a VM template in two asynchronous steps. First it runs a child
 * ResolveFileDatastoreActivity on the executor to map the VM home directory URI, taken from the
 * given ConfigInfo, to a datastore id, and stores that id without its server guid. Then it
 * requests the VM's storage profile configuration and combines profile, home datastore and
 * ConfigInfo into a VmStorageModel as the result. The datastore phase must come first, since
 * vmHomeDatastoreId is set only there.
 */
package com.vmware.vmtx.activities;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.model.VmStorageModel;
import com.vmware.vmtx.utils.StorageUtils;
import com.vmware.vmtx.utils.VmtxItemInfoUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GetVmStorageActivity extends SimpleActivity<VmStorageModel> {

   private static final Logger logger = LoggerFactory.getLogger(GetVmStorageActivity.class);
   private static final GetVmStorageActivity PHASES = Phases.of(GetVmStorageActivity.class);

   private static final String GET_STORAGE_PROFILE_INFO_FUTURE = "get-storage-profile-future";
   private static final String RESOLVE_FILE_DATASTORE_FUTURE = "resolve-file-datastore-future";

   @Autowired
   private StorageVirtualMachineService storageVirtualMachineService;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Used both as the activity's second id and as the VM whose storage is read.
    */
   private URI vmId;
   private String vmHomeDatastoreId;
   private ConfigInfo configInfo;

   public GetVmStorageActivity() {
   }

   public GetVmStorageActivity(URI vmId, ConfigInfo configInfo) {
      super(ActivityUtils.generateId(), vmId);
      this.vmId = vmId;
      this.configInfo = configInfo;
   }

   @Override
   public Phase phaseBegin() {
      // Find the VM home directory datastore of the VM template. We will need it to
      // generate the storage portion of the VMTX item description.
      ManagedObjectReference vmMoRef = IdUtils.getValidatedMoRef(vmId.toString(),
            VirtualMachine.class);
      URI vmHomeDatastoreUri = StorageUtils.getVmHomeDatastoreUri(configInfo);
      ResolveFileDatastoreActivity resolveFileDatastoreActivity = new ResolveFileDatastoreActivity(
            vmMoRef, ImmutableSet.of(vmHomeDatastoreUri));
      ListenableFuture<Map<URI, String>> future = executor.submit(resolveFileDatastoreActivity);
      registerFuture(RESOLVE_FILE_DATASTORE_FUTURE, future);

      // The URI travels as a phase argument so the next phase can find its entry in the resolved
      // map.
      return PHASES.phaseResolveFileDatastoreResult(vmHomeDatastoreUri);
   }

   public Phase phaseResolveFileDatastoreResult(URI vmHomeDatastoreUri) {
      Map<URI, String> fileUriToDatastoreIdMap = getUncheckedFutureResult(
            RESOLVE_FILE_DATASTORE_FUTURE);
      String datastoreId = fileUriToDatastoreIdMap.get(vmHomeDatastoreUri);
      // Checked only when assertions are enabled; otherwise a missing entry passes null on to
      // removeServerGuid.
      assert datastoreId != null;
      // Kept without the server guid; this is the form handed to generateVmStorageModel.
      vmHomeDatastoreId = IdUtils.removeServerGuid(datastoreId);
      logger.debug("Retrieved VM home datastore: {} for VM template: {}", vmHomeDatastoreId, vmId);
      return getStorageProfileInfo();
   }

   private Phase getStorageProfileInfo() {
      // Started only after the datastore is known, which keeps the two lookups sequential rather
      // than parallel.
      Future<ProfileConfigInfo> future = storageVirtualMachineService.getProfileConfigInfo(vmId);
      registerFuture(GET_STORAGE_PROFILE_INFO_FUTURE, future);
      return PHASES.phaseGetStorageProfileInfoResult();
   }

   public Phase phaseGetStorageProfileInfoResult() {
      ProfileConfigInfo profileConfigInfo = getUncheckedFutureResult(
            GET_STORAGE_PROFILE_INFO_FUTURE);
      logger.debug("Storage profile info for VM template {}: {}.", vmId, profileConfigInfo);

      // Combines the three inputs gathered so far; the activity has no other result path.
      VmStorageModel storageModel = VmtxItemInfoUtils.generateVmStorageModel(profileConfigInfo,
            vmHomeDatastoreId, configInfo);
      return finish(storageModel);
   }
}
