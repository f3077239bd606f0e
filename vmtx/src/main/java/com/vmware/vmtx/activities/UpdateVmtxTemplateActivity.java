/*
 * Renames the vSphere VM template behind a content library item when an update spec asks for a new
 * item name. The work runs as a chain of phases: each step starts asynchronous work, registers its
 * future under a string key and returns the next phase, which reads that future by the same key.
 * The chain checks the spec, fetches the item, compares names and resolves the template reference,
 * issues the rename and then waits on the rename task. Skips end with finish() and no error, and
 * failures end with finish(cause).
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class UpdateVmtxTemplateActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(UpdateVmtxTemplateActivity.class);

   /**
    * Calls on this instance select the next phase to run, as in PHASES.phaseRenameVmResult().
    */
   private static final UpdateVmtxTemplateActivity PHASES = Phases.of(UpdateVmtxTemplateActivity.class);

   /**
    * Each key links a registerFuture call to the getFutureResult call in the following phase, so
    * both sides must use the same constant.
    */
   private static final String GET_VMTX_ITEM_FUTURE = "get-vmtx-item-future";
   private static final String RENAME_VMTX_TEMPLATE_FUTURE = "rename-vmtx-template-future";
   private static final String MONITOR_VMTX_RENAME_TASK_FUTURE = "monitor-vmtx-rename-task-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private VmTemplateService vmTemplateService;

   private URI libraryItemId;
   /**
    * Set in phaseGetLibraryItemResult and read by renameVm and the final phase's error log, so it
    * is only valid once the item lookup has succeeded.
    */
   private ManagedObjectReference vmtxMoref;
   private ItemModel updateSpec;

   public UpdateVmtxTemplateActivity() {
   }

   public UpdateVmtxTemplateActivity(URI libraryItemId, ItemModel updateSpec) {
      super(ActivityUtils.generateId(), libraryItemId);
      this.libraryItemId = libraryItemId;
      this.updateSpec = updateSpec;
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Start updating VMTX template for VMTX item {}", libraryItemId);

      // StringUtils.isEmpty is true for both null and "", so either value means no rename is
      // requested and no lookup is started.
      if (StringUtils.isEmpty(updateSpec.getName())) {
         logger.debug("Skipping VMTX update since the item name is not to be updated.");
         return finish();
      }
      return getLibraryItem();
   }

   private Phase getLibraryItem() {
      Future<VmtxItemModel> future = vmTemplateService.getVmtxItem(libraryItemId);
      registerFuture(GET_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseGetLibraryItemResult();
   }

   public Phase phaseGetLibraryItemResult() {
      VmtxItemModel vmtxItem = null;
      try {
         vmtxItem = getFutureResult(GET_VMTX_ITEM_FUTURE);
         logger.trace("Got VMTX item {}: {}", libraryItemId, vmtxItem);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A NotFound cause means the item is already gone, so the activity ends successfully; any
         // other cause fails the activity.
         if (cause instanceof NotFound) {
            logger.warn("VMTX item {} is already deleted, skip updating the associated type metadata",
                  libraryItemId);
            return finish();
         } else {
            logger.error("Unable to find VMTX item {}, cannot perform the remaining steps", libraryItemId, cause);
            return finish(cause);
         }
      }
      // An unchanged name needs no vSphere call, e.g. renaming "web" to "web" ends here.
      if (vmtxItem.getItem().getName().equals(updateSpec.getName())) {
         logger.debug("Skipping VMTX update since the item name is not changing.");
         return finish();
      }
      URI vmtxId = vmtxItem.getVmtxId();
      // A null template id means the item has no backing VM template, so there is nothing to
      // rename.
      if (vmtxId == null) {
         logger.debug("Skipping VMTX update of item {} because item does not have a VM template. Item may be"
               + " on-demand.", libraryItemId);
         return finish();
      }
      this.vmtxMoref = IdUtils.getMoRef(vmtxId);
      return renameVm();
   }

   @SneakyThrows
   private Phase renameVm() {
      // The handle is returned when the try block exits; the rename call only starts the operation
      // and delivers its task reference into renameVmFuture.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vm = vimHandle.getInventory().getVm(vmtxMoref);
         BlockingFuture<ManagedObjectReference> renameVmFuture = new BlockingFuture<>();
         vm.rename(updateSpec.getName(), renameVmFuture);
         registerFuture(RENAME_VMTX_TEMPLATE_FUTURE, renameVmFuture);
         return PHASES.phaseRenameVmResult();
      }
   }

   @SneakyThrows
   public Phase phaseRenameVmResult() {
      // This result is the reference of the rename task, not the finished rename; completion is
      // observed through the monitor future below.
      ManagedObjectReference renameVmTaskMoref = getUncheckedFutureResult(RENAME_VMTX_TEMPLATE_FUTURE);
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         ListenableFuture<Void> future = vimHandle.monitorTask(renameVmTaskMoref);
         registerFuture(MONITOR_VMTX_RENAME_TASK_FUTURE, future);
         return PHASES.phaseMonitorRenameVmTask(renameVmTaskMoref);
      }
   }

   /**
    * The task reference is passed in only so that a failure can be logged with it.
    */
   public Phase phaseMonitorRenameVmTask(ManagedObjectReference renameVmTaskMoref) {
      try {
         // The value is discarded; only whether the task succeeded or threw decides the outcome.
         getFutureResult(MONITOR_VMTX_RENAME_TASK_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Failed to monitor VM rename task {} for VMTX template {}", renameVmTaskMoref,
               vmtxMoref, cause);
         return finish(cause);
      }
      logger.debug("Finished updating VMTX template name to {} for VMTX item {}", updateSpec.getName(),
            libraryItemId);
      return finish();
   }
}
