/*
 * Creates a VM-template content-library item from a source VM as a chain of phases. The chain
 * reads the source VM config, rejects templates, and validates storage policies if the spec lists
 * any. It then creates an empty library item, picks a folder and placement, clones the VM,
 * monitors the clone task and links the resulting template to the item. Each step registers a
 * future under a string key and returns the next phase, which reads that key back; results pass
 * between phases in instance fields. On cancellation or failure, cleanup phases cancel an
 * unfinished clone task, delete the item and delete a cloned template that was never linked.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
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
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.events.VmtxEventHelper;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.utils.VmtxParamUtils;
import com.vmware.vmtx.validators.StoragePolicyValidator;
import com.vmware.vmtx.validators.VmtxItemValidator;
import com.vmware.vsphere.activities.BuildPlacementTargetActivity;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnectionException;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Perform following actions during the VMTX item creation:
 * <br>1. Create the expected Empty Library Item in VMTX content library
 * <br>2. Clone the given source VM into a VM template.
 * <br>3. Link the VM template to the VMTX item.
 */
@TransientActivity
@PropagateCancelation
public class CreateVmtxItemActivity extends
        SimpleTaskActivity<String> implements AuditableSimpleActivity<String> {
   private static final Logger logger = LoggerFactory.getLogger(CreateVmtxItemActivity.class);
   /**
    * Calling a phase method on this instance yields the Phase value that each step returns to name
    * its successor.
    */
   private static final CreateVmtxItemActivity PHASES = Phases.of(CreateVmtxItemActivity.class);
   /**
    * Each step registers its future under one of these keys and the following phase reads it back,
    * so the same key must be used on both sides.
    */
   private static final String BUILD_PLACEMENT_TARGET_FUTURE = "build-placement-target-future";
   private static final String CANCEL_CLONE_TASK_FUTURE = "cancel-clone-task-future";
   private static final String CANCEL_CREATE_VMTX_TASK_FUTURE = "cancel-create-vmtx-task-future";
   private static final String CLEAN_UP_VMTX_ITEM_FUTURE = "clean-up-vmtx-item-future";
   private static final String CLEAN_UP_VMTX_TEMPLATE_FUTURE = "clean-up-vmtx-template-future";
   private static final String CLONE_VM_FUTURE = "clone-vm-future";
   private static final String CREATE_ITEM_FUTURE = "create-item-future";
   private static final String GET_PARENT_FOLDER_FUTURE = "get-parent-folder-future";
   private static final String GET_VM_CONFIG_FUTURE = "get-vm-config-future";
   private static final String LINK_VMTX_ITEM_FUTURE = "link-vmtx-item-future";
   private static final String MONITOR_CLONE_TASK_FUTURE = "monitor-clone-task-future";
   private static final String SELECT_TARGET_HOST_FUTURE = "select-target-host-future";

   private static final String VALIDATE_STORAGE_POLICY_FUTURE = "validate-storage-policy-future";

   /**
    * Shares of task progress in percent: 4 + 90 + 4 + 2 = 100. After item creation and cloning,
    * progress is expected to stand at 4 + 90 = 94.
    */
   private static final int TASK_PROGRESS_ALLOCATION_ITEM_CREATE = 4;

   private static final int TASK_PROGRESS_ALLOCATION_ITEM_CLONE = 90;

   private static final int TASK_PROGRESS_ALLOCATION_ITEM_FILES_IMPORT = 4;

   private static final int TASK_PROGRESS_ALLOCATION_ITEM_METADATA_UPDATE = 2;

   /**
    * Runs the folder-lookup and clone-cancellation sub-activities; activityExecutor below runs
    * placement, host selection and template deletion.
    */
   @Autowired
   private SimpleActivityExecutor executor;
   /**
    * Library service used to read the target library's name, ID and storage backings.
    */
   @Autowired
   @Qualifier("vmtxLibrary")
   private Library library;
   /**
    * Library item service used to create the empty item and to delete it during cleanup.
    */
   @Autowired
   @Qualifier("vmtxLibraryItem")
   private Item vmtxItem;

   @Autowired
   private VmtxItemValidator vmtxItemValidator;
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private VmtxEventHelper vmtxEventHelper;
   @Autowired
   private VmTemplateService vmTemplateService;
   @Autowired
   private SimpleActivityExecutor activityExecutor;
   @Autowired
   private StoragePolicyValidator storagePolicyValidator;
   @Autowired
   private AuthenticationUtil authenticationUtil;
   @Autowired
   private FeatureManager featureManager;

   /**
    * Run state filled in as the phases advance; each stays null until its phase has run, and the
    * cleanup and audit code checks for that.
    */
   private LibraryItemsTypes.CreateSpec createSpec;
   private LibraryModel libraryModel;
   private String libraryId;
   private String libraryItemId;
   private String libraryItemName;
   private String libraryItemDesc;
   private ManagedObjectReference srcVmMoRef;
   private String srcVmName;
   private ManagedObjectReference dstTemplateMoref;
   private ExecutionContext executionContext;
   private ManagedObjectReference vmFolder;
   private ManagedObjectReference cloneTaskMoref;
   /**
    * Set when the clone task itself reports RequestCanceled, so cancellation cleanup does not try
    * to cancel that task a second time.
    */
   private boolean isCloneCanceled = false;
   /**
    * Generated once in phaseBegin and passed to the item create call.
    */
   private String libraryItemToken;
   /**
    * Becomes true only after linking succeeds; while false, cleanup deletes any cloned template.
    */
   private boolean vmtxTemplateLinked = false;
   private ConfigInfo config;
   /**
    * Borrowed with the caller's act-as token in cloneVm and kept open until the clone task result
    * is read; it is closed in phaseMonitorCloneTaskResult or in phaseFinally.
    */
   private VcVimHandle userVimHandle;

   public CreateVmtxItemActivity() {
   }

   /**
    * The library ID is taken from the spec, and the activity gets a freshly generated ID on each
    * construction.
    */
   public CreateVmtxItemActivity(final String taskId,
                                 final LibraryItemsTypes.CreateSpec createSpec,
                                 final ManagedObjectReference taskTarget,
                                 final ExecutionContext executionContext) {
      super(taskId, ActivityUtils.generateId().toString(),
            "com.vmware.vmtx.LibraryItem.Create", taskTarget);
      this.createSpec = createSpec;
      this.libraryId = createSpec.getLibrary();
      this.executionContext = executionContext;
   }

   public void initTargetName() {
      try {
         // On success libraryModel holds the library for later phases; on NotFound it stays null
         // and only the ID is shown as the target name.
         libraryModel = library.get(libraryId);
         setTargetName(libraryModel.getName());
      } catch (NotFound e) {
         // fallback to use library ID
         setTargetName(libraryId);
      }
   }

   public boolean isCancelable() {
      return true;
   }

   public Phase phaseBegin() {
      // The spec is validated before any remote call, and the source VM ID must resolve to a
      // VirtualMachine reference.
      vmtxItemValidator.validateVmtxCreateSpec(createSpec);
      srcVmMoRef = IdUtils.getValidatedMoRef(createSpec.getSourceVm(), VirtualMachine.class);
      libraryItemToken = ActivityUtils.newClientToken();

      // Get VM config
      try (final VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine virtualMachine =
               vimHandle.getManagedObject(VirtualMachine.class, srcVmMoRef);

         BlockingFuture<ConfigInfo> future = new BlockingFuture<>();
         virtualMachine.getConfig(future);
         registerFuture(GET_VM_CONFIG_FUTURE, future);
      }
      return PHASES.phaseFindVmName();
   }

   public Phase phaseFindVmName() {
      // Each public phase starts by throwing CancellationException if cancellation was requested
      // while the previous step's future was pending.
      cancelIfRequested();

      try {
         config = getFutureResult(GET_VM_CONFIG_FUTURE);
         logger.trace("Source VM config: {}", config);
         // A source that is already a template is rejected with InvalidArgument carrying the VM's
         // moref value.
         if (config.isTemplate()) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_source_vm_template_not_supported,
                  srcVmMoRef.getValue());
         }
         srcVmName = config.getName();
         logger.debug("Got source VM name: {}", srcVmName);
      } catch (ExecutionException e) {
         Throwable err = ExceptionUtils.unwrap(e);
         logger.error("Failed to get VM summary.", err);
         // A missing VM becomes a NotFound error; any other failure ends the activity with the
         // unwrapped cause.
         if (err instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.invalid_source_vm_not_found,
                  srcVmMoRef.getValue());
         }
         return finish(err);
      }

      // Storage policy validation runs only when the spec names at least one policy; with none,
      // the flow goes straight to item creation.
      Set<String> policyIds = storagePolicyValidator.listPolicyIds(createSpec);
      if (!policyIds.isEmpty()) {
         return validateStoragePolicy(policyIds);
      }

      return populateVmtxItemSpec();
   }

   private Phase validateStoragePolicy(Set<String> policyIds) {
      final Future<Void> future = storagePolicyValidator.validatePolicyIds(policyIds);
      registerFuture(VALIDATE_STORAGE_POLICY_FUTURE, future);
      return PHASES.phaseValidateStoragePolicyResult();
   }

   public Phase phaseValidateStoragePolicyResult() {
      cancelIfRequested();
      // The validation result itself is discarded; this phase only needs the future to complete
      // before creating the item.
      getUncheckedFutureResult(VALIDATE_STORAGE_POLICY_FUTURE);
      return populateVmtxItemSpec();
   }

   private Phase populateVmtxItemSpec() {
      // The item name and description come from the spec, with the source VM's annotation passed
      // in; both are kept for linking and for audit events.
      final ItemModel itemSpec = VmtxParamUtils.populateVmtxItemSpec(createSpec, config.getAnnotation());
      libraryItemName = itemSpec.getName();
      libraryItemDesc = itemSpec.getDescription();

      logger.trace("Requesting creation of library item {}...", itemSpec.getName());
      final AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      // The item is created asynchronously under the token from phaseBegin; the callback future
      // yields the new item ID.
      vmtxItem.create(libraryItemToken, itemSpec, asyncCallback);
      registerFuture(CREATE_ITEM_FUTURE, asyncCallback);
      logger.debug("Requested creation of library item {}", itemSpec.getName());

      return PHASES.phaseCreateItem();
   }

   public Phase phaseCreateItem() {
      cancelIfRequested();

      libraryItemId = getUncheckedFutureResult(CREATE_ITEM_FUTURE);
      logger.debug("Got created library item: {}", libraryItemId);
      // Once the item exists, progress reaches its first share of 4 percent.
      setProgress(TASK_PROGRESS_ALLOCATION_ITEM_CREATE);
      return selectVmFolder();
   }

   private Phase selectVmFolder() {
      // With VMTX_SUPPORT_PHASE2 enabled, a folder given in the spec is used directly and a
      // missing one is looked up from the source VM; both paths then build a placement target.
      // Without the flag, the parent folder is always used and a host is selected instead.
      if (featureManager.isEnabled(Feature.VMTX_SUPPORT_PHASE2)) {
         // If placement is not specified in the create spec, try to find out a parent folder where
         // the source VM is located so that the new template will be stored in the same folder.
         if (createSpec.getPlacement().getFolder() == null) {
            return findParentFolder();
         } else {
            // If placement is specified, use it directly to build placement target.
            this.vmFolder = IdUtils.getTypedMoRef(createSpec.getPlacement().getFolder(),
                  VimTypes.FOLDER);
            return buildPlacementTarget();
         }
      } else {
         // find the source vm's parent folder
         return findParentFolder();
      }
   }

   private Phase findParentFolder() {
      FindParentFolderActivity activity = new FindParentFolderActivity(srcVmMoRef);
      ListenableFuture<ManagedObjectReference> getParentFolder = executor.submit(activity);
      registerFuture(GET_PARENT_FOLDER_FUTURE, getParentFolder);
      return PHASES.phaseFindParentFolder();
   }

   public Phase phaseFindParentFolder() {
      cancelIfRequested();

      this.vmFolder =
            getUncheckedFutureResult(GET_PARENT_FOLDER_FUTURE);
      // A null folder fails here; the type assert checks for a Folder moref only when assertions
      // are enabled.
      Objects.requireNonNull(this.vmFolder);
      assert IdUtils.Types.FOLDER.type.equals(this.vmFolder.getType());

      if (featureManager.isEnabled(Feature.VMTX_SUPPORT_PHASE2)) {
         return buildPlacementTarget();
      } else {
         return selectTargetHost();
      }
   }

   private Phase buildPlacementTarget() {
      LibraryItemsTypes.CreatePlacementSpec placementSpec = createSpec.getPlacement();
      // The placement activity receives the resource pool, host and cluster from the spec, any of
      // which may be null, plus the caller's execution context.
      BuildPlacementTargetActivity activity = new BuildPlacementTargetActivity("",
            placementSpec.getResourcePool(), placementSpec.getHost(), placementSpec.getCluster(),
            executionContext);
      final Future<PlacementTarget> future = activityExecutor.submit(activity);

      registerFuture(BUILD_PLACEMENT_TARGET_FUTURE, future);

      return PHASES.phaseBuildPlacementTargetResult();
   }

   public Phase phaseBuildPlacementTargetResult() {
      cancelIfRequested();

      final PlacementTarget placementTarget = getUncheckedFutureResult(BUILD_PLACEMENT_TARGET_FUTURE);

      // The library's first storage backing is used as the clone target storage; the assert runs
      // only when assertions are enabled, and an empty list fails at get(0).
      List<StorageBacking> storageBackingList = libraryModel.getStorageBackings();
      assert storageBackingList.size() == 1;
      StorageBacking libStorageBacking = storageBackingList.get(0);

      // Source disks keyed by device key let populateVmCloneSpec relate each source disk to the
      // clone spec.
      Map<Integer, VirtualDisk> srcVmDisks = getSrcVmDisks();
      CloneSpec cloneSpec = VmtxParamUtils.populateVmCloneSpec(createSpec, libStorageBacking,
            srcVmDisks, placementTarget);

      return cloneVm(cloneSpec);
   }

   private Phase selectTargetHost() {
      List<StorageBacking> storageBackingList = libraryModel.getStorageBackings();
      assert storageBackingList.size() == 1;
      StorageBacking libStorageBacking = storageBackingList.get(0);
      
      Map<Integer, VirtualDisk> srcVmDisks = getSrcVmDisks();
      // In this path the clone spec is built without a placement target, so the host is filled in
      // after host selection.
      CloneSpec cloneSpec =
            VmtxParamUtils.populateVmCloneSpec(createSpec, libStorageBacking, srcVmDisks);

      // Collects the VM home datastore and each disk's datastore. LinkedHashSet drops repeats and
      // keeps insertion order, so home on A with disks on A and B gives {A, B}.
      Set<ManagedObjectReference> datastoreRefs = new LinkedHashSet<ManagedObjectReference>();
      datastoreRefs.add(cloneSpec.getLocation().getDatastore());
      for (RelocateSpec.DiskLocator diskLocator : cloneSpec.getLocation().getDisk()) {
         datastoreRefs.add(diskLocator.getDatastore());
      }
      SelectAccessibleHostActivity activity = new SelectAccessibleHostActivity(datastoreRefs);
      final Future<ManagedObjectReference> future = activityExecutor.submit(activity);
      registerFuture(SELECT_TARGET_HOST_FUTURE, future);
      // The clone spec is handed to the next phase as an argument rather than kept in a field.
      return PHASES.phaseSelectTargetHostResult(cloneSpec);
   }
   
   public Phase phaseSelectTargetHostResult(CloneSpec cloneSpec) {
      cancelIfRequested();
      ManagedObjectReference targetHost = getUncheckedFutureResult(SELECT_TARGET_HOST_FUTURE);
      // The selected host is written into the clone spec's relocate location before the clone
      // starts.
      cloneSpec.getLocation().setHost(targetHost);
      logger.debug("Populated clone spec {}", cloneSpec);
      
      return cloneVm(cloneSpec);
   }

   /**
    * Collects only VirtualDisk devices from the cached config; other devices are skipped, and a VM
    * without disks gives an empty map.
    */
   private Map<Integer, VirtualDisk> getSrcVmDisks() {
      Map<Integer, VirtualDisk> srcVmDisks = new HashMap<>();
      VirtualHardware hardware = config.getHardware();
      for (VirtualDevice device : hardware.getDevice()) {
         if (device instanceof VirtualDisk) {
            srcVmDisks.put(device.getKey(), (VirtualDisk) device);
         }
      }
      return srcVmDisks;
   }

   private Phase cloneVm(CloneSpec cloneSpec) {
      // The clone is issued under a handle borrowed with the caller's act-as SAML token rather
      // than the shared handle used elsewhere.
      SamlToken token = authenticationUtil.getActAsToken(executionContext);

      try {
         // The handle is stored in a field rather than closed here, because it must stay open
         // until the clone task result is read.
         userVimHandle = vcVimHandleFactory.borrowRaw(token);
         final VirtualMachine virtualMachine =
               (VirtualMachine) userVimHandle.getManagedObject(VirtualMachine.class, srcVmMoRef);

         BlockingFuture<ManagedObjectReference> cloneVmFuture = new BlockingFuture<>();
         // The clone future yields the vCenter task moref, not the template; the template moref
         // comes from monitoring that task.
         virtualMachine.clone(vmFolder, createSpec.getName(), cloneSpec, cloneVmFuture);
         registerFuture(CLONE_VM_FUTURE, cloneVmFuture);
      } catch (RawSvcConnectionException e) {
         // A failure to obtain the raw connection ends the activity with its cause.
         return finish(e.getCause());
      }
      return PHASES.phaseGetCloneVmTask();
   }

   public Phase phaseGetCloneVmTask() {
      cancelIfRequested();

      cloneTaskMoref = getUncheckedFutureResult(CLONE_VM_FUTURE);
      logger.debug("Got vm clone task: {}", cloneTaskMoref);

      // The task is monitored through a shared handle; the listener maps the clone task's progress
      // onto its 90 percent share.
      try (final VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         // VM clone accounts for TASK_PROGRESS_ALLOCATION_ITEM_CLONE percent of the task progress.
         final Future<ManagedObjectReference> future =
               vimHandle.monitorTask(cloneTaskMoref,
                     new ActivityTaskProgressListener(this, TASK_PROGRESS_ALLOCATION_ITEM_CLONE));
         registerFuture(MONITOR_CLONE_TASK_FUTURE, future);
         return PHASES.phaseMonitorCloneTaskResult();
      }
   }

   public Phase phaseMonitorCloneTaskResult() {
      cancelIfRequested();

      try {
         dstTemplateMoref = getFutureResult(MONITOR_CLONE_TASK_FUTURE);
         logger.info("Cloned VM successfully as template: {}", dstTemplateMoref);
         // Checked only when assertions are enabled: item creation plus cloning should leave
         // progress at 94.
         assert getProgress() == (TASK_PROGRESS_ALLOCATION_ITEM_CREATE
               + TASK_PROGRESS_ALLOCATION_ITEM_CLONE);
         return linkVmtx();
      } catch (ExecutionException e) {
         Throwable err = ExceptionUtils.unwrap(e);
         logger.error("Failed to clone VM", err);
         // RequestCanceled means the clone task was canceled, so this task is marked canceled as
         // well; other errors end the activity as a failure.
         if (err instanceof RequestCanceled) {
            // The clone task was canceled, so the create VMTX task is canceled as well.
            isCloneCanceled = true;
            return cancelCreateVmtxTask();
         } else {
            return finish(err);
         }
      } finally {
         // Runs on every exit from this phase, and clears the field so phaseFinally does not close
         // the handle a second time.
         if (userVimHandle != null) {
            userVimHandle.close();
            userVimHandle = null;
         }
      }
   }

   private Phase cancelCreateVmtxTask() {
      // The activity is marked canceled before cancelTask is called; the next phase ends it with
      // CancellationException whether or not that call succeeded.
      setCanceled(true);
      final ListenableFuture<Void> future = cancelTask();
      registerFuture(CANCEL_CREATE_VMTX_TASK_FUTURE, future);
      return PHASES.phaseCancelCreateVmtxTaskResult();
   }

   public Phase phaseCancelCreateVmtxTaskResult() {
      // A failure to cancel is logged and ignored, because the activity ends as canceled either
      // way.
      try {
         getFutureResult(CANCEL_CREATE_VMTX_TASK_FUTURE);
      } catch (final ExecutionException e) {
         final Throwable err = ExceptionUtils.unwrap(e);
         logger.warn("Failed to cancel create VMTX task, ignoring", err);
      }
      return finish(new CancellationException());
   }

   private Phase linkVmtx() {
      logger.debug("Updating VM template moref {} to VMTX item {}...", dstTemplateMoref,
            libraryItemId);
      // The item ID and the template's vAPI ID are passed as URIs, and the item description
      // becomes the version spec.
      URI itemId = URI.create(libraryItemId);
      URI templateId = URI.create(IdUtils.toVapiId(dstTemplateMoref));
      ItemVersionSpec itemVersionSpec = new ItemVersionSpec(libraryItemDesc);
      final Future<Void> future =
            vmTemplateService.linkVmtx(itemId, templateId, itemVersionSpec);
      registerFuture(LINK_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseLinkVmtxItemResult();
   }

   public Phase phaseLinkVmtxItemResult() {
      cancelIfRequested();
      getUncheckedFutureResult(LINK_VMTX_ITEM_FUTURE);
      // Set only after linking succeeds, so later cleanup keeps the template that now belongs to
      // the item.
      vmtxTemplateLinked = true;
      logger.debug("VM template moref {} is linked to VMTX item {}", dstTemplateMoref,
            libraryItemId);
      return finish(libraryItemId);
   }

   @Override
   public Phase phaseFinally() {
      // Closes the user handle if a phase ended the activity after cloneVm but before the monitor
      // result closed it.
      if (userVimHandle != null) {
         userVimHandle.close();
      }
      return super.phaseFinally();
   }

   public Phase phaseCancellationCleanup() {
      // The clone task is canceled only when it was started, produced no template yet, and was not
      // already canceled. For example, a cancel during monitoring cancels the task and then
      // deletes the item; a cancel after cloning goes straight to deletion.
      if (cloneTaskMoref != null && dstTemplateMoref == null && !isCloneCanceled) {
         logger.debug("Cleaning up the clone task {}", cloneTaskMoref.getValue());
         return cancelCloneTask();
      }
      return cleanupVmtxItem();
   }

   public Phase phaseFailureCleanup() {
      // An item is deleted on failure only if it was created; earlier failures have nothing to
      // clean up.
      if (libraryItemId != null) {
         return cleanupVmtxItem();
      } else {
         return finish();
      }
   }

   private Phase cancelCloneTask() {
      logger.debug("Cancelling clone task {} for VMTX item {}.", cloneTaskMoref, libraryItemId);
      CancelCloneTaskActivity cancelCloneTaskActivity =
            new CancelCloneTaskActivity(cloneTaskMoref, true);
      final ListenableFuture<Void> future = executor.submit(cancelCloneTaskActivity);
      registerFuture(CANCEL_CLONE_TASK_FUTURE, future);
      return PHASES.phaseCancelCloneTaskResult();
   }

   public Phase phaseCancelCloneTaskResult() {
      try {
         getFutureResult(CANCEL_CLONE_TASK_FUTURE);
      } catch (ExecutionException e) {
         logger.warn("Error during cancelling clone task: {} for library item: {}, ignoring.",
               cloneTaskMoref, libraryItemId, e.getCause());
      }
      return cleanupVmtxItem();
   }

   private Phase cleanupVmtxItem() {
      logger.debug("Deleting VMTX item {} ...", libraryItemId);
      final AsyncCallbackFuture<Void> future = new AsyncCallbackFuture<>();
      // Deletes the library item by the ID returned from create; the result is read in
      // phaseCleanUpVmtxItemResult.
      vmtxItem.delete(libraryItemId, future);
      registerFuture(CLEAN_UP_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseCleanUpVmtxItemResult();
   }

   public Phase phaseCleanUpVmtxItemResult() {
      try {
         getFutureResult(CLEAN_UP_VMTX_ITEM_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to clean up vmtx item for library item {}, ignored.", libraryItemId,
               e.getCause());
      }

      // Runs even if item deletion failed. A template that was cloned but never linked is deleted;
      // a linked template, or no template at all, ends cleanup here.
      if (!vmtxTemplateLinked && dstTemplateMoref != null) {
         DeleteVmtxTemplateActivity deleteVmtxTemplateActivity =
               new DeleteVmtxTemplateActivity(dstTemplateMoref);
         final Future<Void> future = activityExecutor.submit(deleteVmtxTemplateActivity);
         registerFuture(CLEAN_UP_VMTX_TEMPLATE_FUTURE, future);
         return PHASES.phaseCleanupVmtxTemplateResult();
      } else {
         logger.debug("VMTX item {} cleanup is done.", libraryItemId);
         return finish();
      }
   }

   public Phase phaseCleanupVmtxTemplateResult() {
      try {
         // Template deletion errors are logged and ignored, and cleanup still finishes normally.
         getFutureResult(CLEAN_UP_VMTX_TEMPLATE_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to clean up vmtx template {} for library item {}, ignored.",
               dstTemplateMoref, libraryItemId, e.getCause());
      }
      logger.debug("VMTX item {} cleanup is done.", libraryItemId);
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(final String s) {
      // The task moref comes from hook state; on this success path libraryModel and
      // dstTemplateMoref were set by earlier phases.
      ManagedObjectReference task = getHookState(
            SimpleTaskActivity.TaskParameters.TASK_MOREF.toString());
      vmtxEventHelper
            .postLibraryItemCreateEvent(srcVmName, dstTemplateMoref, libraryModel.getName(),
                  libraryModel.getId(), libraryItemName, libraryItemId, task);
   }

   @Override
   public void postFailureAuditEvent(final ExecutionException executionException) {
      String sourceVm = srcVmName;
      // Before the config is read the VM name is unknown, so the raw source VM ID from the spec is
      // reported instead.
      if (StringUtils.isEmpty(srcVmName)) {
         sourceVm = createSpec.getSourceVm();
      }

      final ManagedObjectReference task = getHookState(
            SimpleTaskActivity.TaskParameters.TASK_MOREF.toString());
      // libraryModel is null when the library lookup in initTargetName hit NotFound, so the name
      // and ID are reported as null.
      final String libraryName = libraryModel != null ? libraryModel.getName() : null;
      final String libraryId = libraryModel != null ? libraryModel.getId() : null;
      vmtxEventHelper
            .postLibraryItemCreateFailEvent(sourceVm, dstTemplateMoref, libraryName, libraryId,
                  libraryItemName, libraryItemId, task);
   }

   /**
    * Throws CancellationException when cancellation has been requested, logging the source VM,
    * library and item known so far.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.debug("CancellationRequest received: source VM: {}, library: {}, item: {}",
               srcVmMoRef, libraryId, libraryItemId);
         throw new CancellationException();
      }
   }

}
