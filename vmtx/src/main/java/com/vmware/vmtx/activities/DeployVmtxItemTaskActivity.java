/*
 * Deploys a VM from a content-library template item as a cancelable task that runs in phases. It
 * loads and validates the item, reads the template VM's config, builds a clone spec through a
 * separate activity, starts the clone as the requesting user, and then monitors the clone task
 * until it yields the new VM. Each step registers a future under a string key and returns the next
 * phase, which checks for cancellation and then reads that future back. Fields filled by early
 * phases are shared by later phases, the audit events and cleanup. If the server reports the clone
 * as canceled, this task is canceled too; if this task is canceled first, cleanup cancels the
 * clone task.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.events.VmtxEventHelper;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vmtx.validators.VmtxItemValidator;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnectionException;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Clones VMTX content-library items to the requested folder.
 */
@TransientActivity
@PropagateCancelation
public class DeployVmtxItemTaskActivity extends SimpleTaskActivity<String> implements
        AuditableSimpleActivity<String> {
   private static final Logger logger = LoggerFactory
         .getLogger(DeployVmtxItemTaskActivity.class);
   /**
    * Each step returns PHASES.phaseX(), a Phase that names the method to run next, instead of
    * calling that method directly.
    */
   private static final DeployVmtxItemTaskActivity PHASES = Phases.of(DeployVmtxItemTaskActivity.class);

   /**
    * Keys under which one step registers its future and the following phase reads it back, so each
    * key must be distinct.
    */
   private static final String GET_LIBRARY_ITEM_FUTURE = "get-library-item-future";
   private static final String GET_VMTX_CONFIG_FUTURE = "get-vmtx-config-future";
   private static final String BUILD_CLONE_SPEC_FUTURE = "build-clone-spec-future";
   private static final String CLONE_VM_FUTURE = "clone-vm-future";
   private static final String MONITOR_CLONE_TASK_FUTURE = "monitor-clone-task-future";
   private static final String CANCEL_DEPLOY_TASK_FUTURE = "cancel-deploy-task-future";
   private static final String CANCEL_CLONE_TASK_FUTURE = "cancel-clone-task-future";

   /**
    * Progress set as each step starts. The clone monitor covers the span from CLONE_VM_PROGRESS up
    * to MONITOR_CLONE_TASK_PROGRESS; see phaseCloneVmResult.
    */
   private static final int GET_LIBRARY_ITEM_PROGRESS = 1;
   private static final int GET_VMTX_CONFIG_PROGRESS = 2;
   private static final int BUILD_CLONE_SPEC_PROGRESS = 3;
   private static final int CLONE_VM_PROGRESS = 4;
   private static final int MONITOR_CLONE_TASK_PROGRESS = 99;

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private VmTemplateService vmTemplateService;
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private VmtxEventHelper vmtxEventHelper;
   @Autowired
   private VmtxItemValidator vmtxItemValidator;
   @Autowired
   private AuthenticationUtil authenticationUtil;

   private String itemId;
   /**
    * Filled from the loaded item in phaseGetLibraryItemResult and used by the audit events, so
    * they stay null if the run fails before that.
    */
   private String itemName;
   private String itemDescription;
   private String libraryId;
   private String libraryName;
   private LibraryItemsTypes.DeploySpec deploySpec;

   /**
    * Template VM reference, set after validation and used by the config, clone-spec and clone
    * steps.
    */
   private ManagedObjectReference vmtxRef;
   /**
    * Set once the clone call returns a task; cleanup uses it to decide whether a clone is in
    * flight.
    */
   private ManagedObjectReference cloneTaskRef;
   /**
    * Set only when monitoring succeeds, so a failure audit event may carry null here.
    */
   private ManagedObjectReference clonedVmRef;
   /**
    * True when vCenter itself reported the clone task canceled, so cleanup does not cancel it
    * again.
    */
   private boolean isCloneCanceled;

   private ExecutionContext executionContext;

   // Borrowed with the user's act-as token for the clone; closed in phaseFinally.
   private VcVimHandle userVimHandle;

   @SuppressWarnings("unused")
   public DeployVmtxItemTaskActivity() {
   }

   public DeployVmtxItemTaskActivity(String clientToken,
         String itemId, LibraryItemsTypes.DeploySpec deploySpec,
         ManagedObjectReference taskTarget, ExecutionContext executionContext) {
      // clientToken must parse as a URI or URI.create throws IllegalArgumentException before any
      // field is set.
      super(URI.create(clientToken), ActivityUtils.generateId(), "com.vmware.vmtx.LibraryItem.Deploy", taskTarget);
      this.itemId = itemId;
      this.deploySpec = deploySpec;
      this.executionContext = executionContext;
   }

   @Override
   public void postSuccessAuditEvent(String result) {
      // The task reference is read from hook state under TaskParameters.TASK_MOREF, not from a
      // field of this class.
      ManagedObjectReference task = getHookState(TaskParameters.TASK_MOREF.toString());
      vmtxEventHelper.postLibraryItemDeployEvent(
            deploySpec.getName(), clonedVmRef, libraryName, libraryId, itemName, itemId, task);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      ManagedObjectReference task = getHookState(TaskParameters.TASK_MOREF.toString());
      vmtxEventHelper.postLibraryItemDeployFailEvent(
            deploySpec.getName(), clonedVmRef, libraryName, libraryId, itemName, itemId, task);
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      return getLibraryItem();
   }

   private Phase getLibraryItem() {
      // itemId must also be a valid URI string, because it is parsed here.
      Future<VmtxItemModel> future = vmTemplateService.getVmtxItem(URI.create(itemId));
      registerFuture(GET_LIBRARY_ITEM_FUTURE, future);
      setProgress(GET_LIBRARY_ITEM_PROGRESS);
      return PHASES.phaseGetLibraryItemResult();
   }

   public Phase phaseGetLibraryItemResult() {
      cancelIfRequested();

      // The names are copied before validation so that a failure audit event can still name the
      // item and library when a validator rejects the item.
      VmtxItemModel vmtxItem = getUncheckedFutureResult(GET_LIBRARY_ITEM_FUTURE);
      itemName = vmtxItem.getItem().getName();
      itemDescription = vmtxItem.getItem().getDescription();
      libraryId = vmtxItem.getLibrary().getId();
      libraryName = vmtxItem.getLibrary().getName();

      vmtxItemValidator.validateItemType(vmtxItem.getItem());
      vmtxItemValidator.validateOndemandVmtxContentExists(
            vmtxItem.getLibrary(), vmtxItem.getItem(), vmtxItem.getVmtxId());
      vmtxItemValidator.validateVmtxId(vmtxItem.getItem(), vmtxItem.getVmtxId());
      // The VMTX id from the item model becomes a VM-typed managed object reference.
      vmtxRef = IdUtils.getTypedMoRef(vmtxItem.getVmtxId().toString(), VimTypes.VM);
      return getVmtxConfig();
   }

   @SneakyThrows
   private Phase getVmtxConfig() {
      // This handle is borrowed only to issue the asynchronous getConfig call. It is closed when
      // the block ends, before the next phase reads the result.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vmTemplate = vimHandle.getInventory().getVm(vmtxRef);
         BlockingFuture<ConfigInfo> future = new BlockingFuture<>();
         vmTemplate.getConfig(future);
         registerFuture(GET_VMTX_CONFIG_FUTURE, future);
         setProgress(GET_VMTX_CONFIG_PROGRESS);
         return PHASES.phaseGetVmtxConfigResult();
      }
   }

   public Phase phaseGetVmtxConfigResult() {
      cancelIfRequested();

      ConfigInfo config = getUncheckedFutureResult(GET_VMTX_CONFIG_FUTURE);
      logger.trace("Got VMTX config: {}", config);
      return buildCloneSpec(config);
   }

   private Phase buildCloneSpec(ConfigInfo config) {
      // The template's moref value, the item description, the template config, the deploy spec and
      // the context go into a separate activity, which runs on the executor.
      BuildCloneSpecFromDeploySpecActivity activity = new BuildCloneSpecFromDeploySpecActivity(
            vmtxRef.getValue(), itemDescription, config, deploySpec, executionContext);
      ListenableFuture<CloneSpec> future = executor.submit(activity);
      registerFuture(BUILD_CLONE_SPEC_FUTURE, future);
      setProgress(BUILD_CLONE_SPEC_PROGRESS);
      return PHASES.phaseBuildCloneSpecResult();
   }

   public Phase phaseBuildCloneSpecResult() {
      cancelIfRequested();

      CloneSpec cloneSpec = getUncheckedFutureResult(BUILD_CLONE_SPEC_FUTURE);
      return cloneVm(cloneSpec);
   }

   private Phase cloneVm(CloneSpec cloneSpec) {
      // The clone uses an act-as token from executionContext, so vCenter performs it under the
      // caller's identity. That handle stays open across phases and is closed in phaseFinally.
      SamlToken token = this.authenticationUtil.getActAsToken(executionContext);
      try {
         this.userVimHandle = this.vcVimHandleFactory.borrowRaw(token);

         // Surrounding whitespace is trimmed from the requested VM name, and the placement folder
         // string becomes a Folder-typed reference.
         String vmName = deploySpec.getName().trim();
         ManagedObjectReference vmFolder = IdUtils.getTypedMoRef(deploySpec.getPlacement().getFolder(), VimTypes.FOLDER);
         logger.info("Cloning VM {} from item {} containing template {} to folder {} with clone spec {}",
               vmName, itemId, vmtxRef.getValue(), vmFolder.getValue(), cloneSpec);

         VirtualMachine vmTemplate = userVimHandle.getInventory().getVm(vmtxRef);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         vmTemplate.clone(vmFolder, vmName, cloneSpec, future);
         registerFuture(CLONE_VM_FUTURE, future);
         setProgress(CLONE_VM_PROGRESS);
         return PHASES.phaseCloneVmResult();
      } catch (RawSvcConnectionException e) {
         return finish(e.getCause());
      }
   }

   @SneakyThrows
   public Phase phaseCloneVmResult() {
      cancelIfRequested();

      // The clone call yields the vCenter task reference, not the new VM. The VM comes from
      // monitoring the task.
      cloneTaskRef = getUncheckedFutureResult(CLONE_VM_FUTURE);
      logger.info("Got VM clone task: {}", cloneTaskRef);
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         // The listener gets the progress span left for the clone task. Progress here is
         // CLONE_VM_PROGRESS, so the weight is 99 - 4 = 95.
         int cloneTaskWeight = MONITOR_CLONE_TASK_PROGRESS - getProgress();
         Future<ManagedObjectReference> future = vimHandle.monitorTask(
               cloneTaskRef, new ActivityTaskProgressListener(this, cloneTaskWeight));
         registerFuture(MONITOR_CLONE_TASK_FUTURE, future);
         setProgress(MONITOR_CLONE_TASK_PROGRESS);
         return PHASES.phaseMonitorCloneTaskResult();
      }
   }

   public Phase phaseMonitorCloneTaskResult() {
      cancelIfRequested();

      try {
         // The checked read lets a failed clone task surface as ExecutionException instead of
         // being thrown on. The task's result is the new VM's reference, and its value string is
         // the activity's result.
         clonedVmRef = getFutureResult(MONITOR_CLONE_TASK_FUTURE);
         logger.info("Cloned VM successfully: {}", clonedVmRef);
         return finish(clonedVmRef.getValue());
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Failed to clone VM", cause);

         // RequestCanceled means the clone task was canceled in vCenter. The flag stops cleanup
         // from canceling it again, and this deploy task is canceled to match.
         if (cause instanceof RequestCanceled) {
            isCloneCanceled = true;
            return cancelDeployTask();
         }
         return finish(cause);
      }
   }

   private Phase cancelDeployTask() {
      // The canceled state is set before cancelTask() is requested.
      setCanceled(true);
      ListenableFuture<Void> future = cancelTask();
      registerFuture(CANCEL_DEPLOY_TASK_FUTURE, future);
      return PHASES.phaseCancelDeployTaskResult();
   }

   public Phase phaseCancelDeployTaskResult() {
      try {
         // A failure to cancel is only logged. Either way the activity ends with a
         // CancellationException.
         getFutureResult(CANCEL_DEPLOY_TASK_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.warn("Failed to cancel deploy task, ignoring", cause);
      }
      return finish(new CancellationException());
   }

   @Override
   public Phase phaseFinally() {
      // Null when the run stopped before cloneVm borrowed the user's handle.
      if (this.userVimHandle != null) {
         this.userVimHandle.close();
      }
      return super.phaseFinally();
   }

   @Override
   public Phase phaseCancellationCleanup() {
      // The clone is canceled only if its task was started and vCenter has not already canceled
      // it. Otherwise cleanup just finishes.
      if (cloneTaskRef != null && !isCloneCanceled) {
         logger.debug("Cleaning up the clone task {}", cloneTaskRef.getValue());
         return cancelCloneTask();
      }
      return finish();
   }

   private Phase cancelCloneTask() {
      CancelCloneTaskActivity activity = new CancelCloneTaskActivity(cloneTaskRef, false);
      ListenableFuture<Void> future = executor.submit(activity);
      registerFuture(CANCEL_CLONE_TASK_FUTURE, future);
      return PHASES.phaseCancelCloneTaskResult();
   }

   public Phase phaseCancelCloneTaskResult() {
      try {
         getFutureResult(CANCEL_CLONE_TASK_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A failed cleanup is logged and ignored, so cancellation still completes.
         logger.warn("Failed to clean up the clone task {}, ignoring", cloneTaskRef.getValue(), cause);
      }
      return finish();
   }

   /**
    * Every result phase calls this first, so a canceled activity stops before it reads its future
    * or starts the next step.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         throw new CancellationException();
      }
   }
}
