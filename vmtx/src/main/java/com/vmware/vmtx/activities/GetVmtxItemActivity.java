/*
 * Looks up the VM template behind a content library item and builds a LibraryItemsTypes.Info from
 * that template's configuration, storage and network mapping. Each step starts an asynchronous
 * call, registers its future under a key and returns the next phase, which reads the result back
 * by the same key. Values gathered along the way (template id, MoRef, ConfigInfo, storage model)
 * are kept in instance fields so that later phases can use them. The order matters: the storage
 * lookup needs the ConfigInfo, and the network lookup needs the MoRef. An item with no template id
 * finishes at once with a null result.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vmtx.model.VmStorageModel;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vmtx.utils.VmtxItemInfoUtils;
import com.vmware.vmtx.validators.VmtxItemValidator;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class GetVmtxItemActivity extends SimpleActivity<LibraryItemsTypes.Info> {

   private static final Logger logger = LoggerFactory.getLogger(GetVmtxItemActivity.class);

   /**
    * Used only to name the phase returned as the next step of this activity.
    */
   private static final GetVmtxItemActivity PHASES = Phases.of(GetVmtxItemActivity.class);

   /**
    * The key passed to registerFuture must match the key the following phase reads, or that phase
    * cannot find its result.
    */
   private static final String GET_LIBRARY_ITEM_FUTURE = "get-library-item-future";
   private static final String GET_VMTX_CONFIG_FUTURE = "get-vmtx-config-future";
   private static final String GET_VMTX_STORAGE_FUTURE = "get-vmtx-storage-future";
   private static final String GET_VMTX_NETWORK_MAPPING_FUTURE =
         "get-vmtx-network-mapping-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private VmtxItemValidator vmtxItemValidator;

   /**
    * Set by the constructor; every later lookup starts from this id.
    */
   private URI vmtxLibraryItemId;
   /**
    * Null means the item has no backing template, which ends the activity early.
    */
   private URI vmtxTemplateId;
   /**
    * Kept in a field because both the config lookup and the later network mapping lookup use it.
    */
   private ManagedObjectReference vmtxMoRef;

   /**
    * Set from the config future; the storage lookup and the final Info both need it.
    */
   private ConfigInfo configInfo;
   private VmStorageModel vmtxTemplateStorageModel;

   public GetVmtxItemActivity() {

   }

   /**
    * Constructor.
    *
    * @param itemId - Id of the vcd library-item which represents the vmtx
    */
   public GetVmtxItemActivity(URI itemId) {
      // The activity gets a freshly generated id, and the library item id is passed as the second
      // argument.
      super(ActivityUtils.generateId(), itemId);
      this.vmtxLibraryItemId = itemId;
   }

   @Override
   public Phase phaseBegin() {
      // look up the vmtx item for the library item
      Future<VmtxItemModel> future =
            this.vmTemplateService.getVmtxItem(this.vmtxLibraryItemId);

      registerFuture(GET_LIBRARY_ITEM_FUTURE, future);
      return PHASES.phaseGetItemVmtxIdResult();
   }

   public Phase phaseGetItemVmtxIdResult() {
      VmtxItemModel vmtxItem = getUncheckedFutureResult(GET_LIBRARY_ITEM_FUTURE);

      // The item is validated before its template id is read or used.
      this.vmtxItemValidator.validateItemType(vmtxItem.getItem());
      this.vmtxTemplateId = vmtxItem.getVmtxId();

      // no backing vmtx template, finish without info
      if (this.vmtxTemplateId == null) {
         // The cast picks the finish overload that takes a result, so the activity completes with
         // an explicit null Info.
         return finish((LibraryItemsTypes.Info) null);
      }
      logger.debug("Library item {} has vmtx template Id {}.", this.vmtxLibraryItemId,
                   this.vmtxTemplateId);

      return getVmTemplateConfigInfo();
   }

   @SneakyThrows
   private Phase getVmTemplateConfigInfo() {
      // The template id is converted to a MoRef and validated as a VirtualMachine reference.
      this.vmtxMoRef = IdUtils.getValidatedMoRef(this.vmtxTemplateId.toString(),
                                                 VirtualMachine.class);
      // The handle is released when the try block ends, after getConfig has been issued and its
      // future registered; the ConfigInfo arrives later through configFuture.
      try (VcVimHandle vimHandle = this.vcVimHandleFactory.borrow()) {
         VirtualMachine vmTemplate = vimHandle.getInventory().getVm(vmtxMoRef);
         BlockingFuture<ConfigInfo> configFuture = new BlockingFuture<>();
         vmTemplate.getConfig(configFuture);
         registerFuture(GET_VMTX_CONFIG_FUTURE, configFuture);
      }
      return PHASES.phaseGetVmTemplateConfigInfoResult();
   }

   public Phase phaseGetVmTemplateConfigInfoResult() {
      this.configInfo = getUncheckedFutureResult(GET_VMTX_CONFIG_FUTURE);
      logger.debug("Received vim ConfigInfo for VM template {} of library item {}.",
                   this.vmtxTemplateId, this.vmtxLibraryItemId);
      logger.trace("ConfigInfo: {}", configInfo);
      return getVmtxStorageInfo();
   }

   private Phase getVmtxStorageInfo() {
      // This step must come after the config phase, because the storage activity is built from the
      // ConfigInfo set there.
      GetVmStorageActivity activity = new GetVmStorageActivity(this.vmtxTemplateId, this.configInfo);
      ListenableFuture<VmStorageModel> future = this.executor.submit(activity);
      registerFuture(GET_VMTX_STORAGE_FUTURE, future);
      return PHASES.phaseGetVmtxStorageInfoResult();
   }

   public Phase phaseGetVmtxStorageInfoResult() {
      this.vmtxTemplateStorageModel = getUncheckedFutureResult(GET_VMTX_STORAGE_FUTURE);
      logger.debug("Retrieved storage information about VM template {}: {}.",
                   this.vmtxTemplateId, vmtxTemplateStorageModel);

      return getNetworkMapping();
   }

   private Phase getNetworkMapping() {
      // Reuses the MoRef stored by getVmTemplateConfigInfo instead of parsing the template id
      // again.
      GetNetworkMappingActivity activity = new GetNetworkMappingActivity(this.vmtxMoRef);
      ListenableFuture<NetworkMapping> future = this.executor.submit(activity);
      registerFuture(GET_VMTX_NETWORK_MAPPING_FUTURE, future);

      return PHASES.phaseGetNetworkMappingResult();
   }

   public Phase phaseGetNetworkMappingResult() {
      NetworkMapping networkMapping = getUncheckedFutureResult(GET_VMTX_NETWORK_MAPPING_FUTURE);

      // Combines the config, the storage model, the network mapping and the template id into the
      // final result.
      LibraryItemsTypes.Info info =
            VmtxItemInfoUtils.createVmtxItemInfo(this.configInfo, this.vmtxTemplateStorageModel,
                                                 networkMapping, this.vmtxTemplateId.toString());

      logger.trace("Generated VMTX library item Info {}.", info);
      return finish(info);
   }
}
