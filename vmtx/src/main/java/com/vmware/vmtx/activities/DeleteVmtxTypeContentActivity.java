/*
 * Deletes the template behind a VMTX library item as a chain of phases. It looks up the template
 * ID linked to the item, stops monitoring that template, submits a child activity to delete it,
 * then removes the metadata linking template and item. Each phase registers a future under a
 * string key and returns the next phase, which reads that future by the same key. vmtxId and
 * vmtxRef are set in the lookup phase and read by every later phase. A missing link or missing
 * metadata ends the activity without error; a template that cannot be found still goes on to the
 * unlink step.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.monitor.VmTemplateMonitor;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@SuppressWarnings("serial")
public class DeleteVmtxTypeContentActivity extends SimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(DeleteVmtxTypeContentActivity.class);

   /**
    * Phases hand back the next step by calling a method on this instance, as in
    * PHASES.phaseGetVmtxIdResult().
    */
   private static final DeleteVmtxTypeContentActivity PHASES =
         Phases.of(DeleteVmtxTypeContentActivity.class);

   /**
    * Each key is written by registerFuture in one phase and read by getFutureResult in the next,
    * so the two calls must use the same constant.
    */
   private static final String GET_VMTX_TEMPLATE_ID_FUTURE = "get-vmtx-template-id-future";
   private static final String UNLINK_VMTX_TEMPLATE_FUTURE = "unlink-vmtx-template-future";
   private static final String DELETE_VMTX_TEMPLATE_FUTURE = "delete-vmtx-template-future";

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private VmTemplateService vmTemplateService;
   @Autowired
   private VmTemplateMonitor vmTemplateMonitor;

   /**
    * Set only by the argument constructor; identifies the library item whose template is removed
    * and is passed to both the lookup and the unlink.
    */
   private URI vmtxItemId;
   /**
    * Filled from the lookup future in phaseGetVmtxIdResult; stays null if the lookup fails, and
    * the activity then finishes before any later phase reads it.
    */
   private URI vmtxId;
   /**
    * Built from vmtxId and shared by the monitor stop, the delete activity and the monitor restart
    * on a failed delete.
    */
   private ManagedObjectReference vmtxRef;

   public DeleteVmtxTypeContentActivity() {
   }

   public DeleteVmtxTypeContentActivity(URI vmtxItemId) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmtxItemId = vmtxItemId;
   }

   @SuppressWarnings("unused")
   public Phase phaseBegin() {
      logger.debug("Deleting the type content of VMTX library item {}", vmtxItemId);

      // The lookup runs asynchronously and its result is read only in the next phase.
      Future<URI> getVmtxIdFuture = vmTemplateService.findVmtxId(vmtxItemId);
      registerFuture(GET_VMTX_TEMPLATE_ID_FUTURE, getVmtxIdFuture);

      return PHASES.phaseGetVmtxIdResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseGetVmtxIdResult() {
      try {
         vmtxId = getFutureResult(GET_VMTX_TEMPLATE_ID_FUTURE);
      } catch (ExecutionException e) {
         // getFutureResult wraps the lookup failure in ExecutionException, so it is unwrapped
         // before its type is checked.
         Throwable unwrapped = ExceptionUtils.unwrap(e);
         // NotFound means no template is linked, so there is nothing to delete; finish() ends
         // without an error.
         if (unwrapped instanceof NotFound) {
            logger.warn(
                  "No VMTX template ID is linked to VMTX item {}, skip deleting VMTX type content.",
                  vmtxItemId, unwrapped);
            return finish();
         }

         logger.error("Failed to find VMTX template for VMTX item {}", vmtxItemId, unwrapped);
         return finish(unwrapped);
      }

      vmtxRef = IdUtils.getMoRef(vmtxId);
      // Monitoring is stopped before the delete, and it is started again only if the delete fails
      // with something other than ManagedObjectNotFound.
      vmTemplateMonitor.stopMonitor(vmtxRef);

      return deleteVmtxTemplate();
   }

   private Phase deleteVmtxTemplate() {
      // The delete runs as its own activity on the executor, and this activity waits for it
      // through the registered future.
      DeleteVmtxTemplateActivity activity = new DeleteVmtxTemplateActivity(vmtxRef);
      ListenableFuture<Void> deleteVmtxTemplateFuture = executor.submit(activity);
      registerFuture(DELETE_VMTX_TEMPLATE_FUTURE, deleteVmtxTemplateFuture);

      return PHASES.phaseDeleteVmtxTemplateResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseDeleteVmtxTemplateResult() {
      try {
         getFutureResult(DELETE_VMTX_TEMPLATE_FUTURE);
      } catch (ExecutionException e) {
         Throwable unwrapped = ExceptionUtils.unwrap(e);
         // Apply best-effort to delete the template
         if (!(unwrapped instanceof ManagedObjectNotFound)) {
            // Any other failure restores monitoring and ends the activity with that error, and no
            // unlink is attempted.
            logger.error("Error deleting VMTX template {}", vmtxId, unwrapped);
            vmTemplateMonitor.startMonitor(vmtxRef);
            return finish(unwrapped);
         }

         logger.warn(
               "Failed to delete VMTX template {} linked with item {} because it cannot be found, continue to unlink",
               vmtxId, vmtxItemId, unwrapped);
      }

      // Delete the metadata to unlink the template from VMTX item
      Future<Void> unlinkVmtxFuture = vmTemplateService.unlinkVmtx(vmtxItemId, vmtxId);
      // Reached both after a successful delete and after a delete that found no template, so the
      // link is removed in both cases.
      registerFuture(UNLINK_VMTX_TEMPLATE_FUTURE, unlinkVmtxFuture);

      return PHASES.phaseUnlinkVmtxTemplateResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseUnlinkVmtxTemplateResult() {
      try {
         getFutureResult(UNLINK_VMTX_TEMPLATE_FUTURE);
      } catch (ExecutionException e) {
         Throwable unwrapped = ExceptionUtils.unwrap(e);
         // NotFound means the link metadata is already gone, so the activity still finishes
         // without error.
         if (unwrapped instanceof NotFound) {
            logger.warn(
                  "The metadata for VMTX template {} of item {} is not found, it is already unlinked",
                  vmtxId, vmtxItemId, unwrapped);
         } else {
            logger.error("Unable to unlink VMTX template {} from VMTX item {}", vmtxId, vmtxItemId,
                  unwrapped);

            return finish(unwrapped);
         }
      }

      logger.debug("The type content of VMTX library item {} is successfully deleted.", vmtxItemId);
      // The activity's result type is Void, so success is finish() with no value.
      return finish();
   }
}
