/*
 * Wraps vSphere reads and operations on VMs, hosts and compute resources as start/done pairs for a
 * SimpleActivity. Each Start method borrows a VcVimHandle, looks up the managed object, issues an
 * asynchronous call whose result lands in a future, and registers that future on the activity
 * under a fixed key. The matching Done method reads the result back by the same key, so a Start
 * must run before its Done. The handle is closed when the try block ends, while the registered
 * future may still be pending and is left for the activity to track.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

/**
 * VM activity helper class that contains all commonly used activity steps.
 *
 */
public class VmActivityHelper<T> {
   /**
    * Keys that link each Start to its Done through the activity's future registry; each key names
    * one kind of call, so starting the same kind twice before reading it reuses one key.
    */
   private static final String GET_VM_CONFIG_FUTURE = "get-vm-config-future";
   private static final String GET_VM_NAME_FUTURE = "get-vm-name-future";
   private static final String GET_VM_PARENT_FUTURE = "get-vm-parent-future";
   private static final String GET_VM_RUNTIME_FUTURE = "get-vm-runtime-future";
   private static final String GET_HOST_PARENT_FUTURE = "get-host-parent-future";
   private static final String GET_COMPUTE_RESOURCE_POOL_FUTURE = "get-compute-resource-pool-future";
   private static final String GET_VM_SNAPSHOT_FUTURE = "get-vm-snapshot-future";
   private static final String MARK_AS_TEMPLATE_FUTURE = "mark-as-template-future";
   private static final String MARK_AS_VIRTUAL_MACHINE_FUTURE = "mark-as-virtual-machine-future";
   private static final String RENAME_VM_FUTURE = "rename-vm-future";
   private static final String DESTROY_VM_FUTURE = "destroy-vm-future";
   private static final String REMOVE_VMTX_FUTURE = "remove-vmtx-future";
   private static final String MONITOR_TASK_FUTURE = "monitor-task-future";
   private static final String CREATE_SNAPSHOT_FUTURE = "create-snapshot-future";
   /**
    * Holds the registered futures between a Start and its Done; this helper keeps no results of
    * its own.
    */
   private final SimpleActivity<T> activity;
   /**
    * Supplies the short-lived handles, one borrowed per Start call and released by
    * try-with-resources.
    */
   private final VcVimHandleFactory vcVimHandleFactory;

   public VmActivityHelper(final SimpleActivity<T> activity, final VcVimHandleFactory vcVimHandleFactory) {
      this.activity = activity;
      this.vcVimHandleFactory = vcVimHandleFactory;
   }

   /**
    * Resolves the VM with getManagedObject by reference; the future is registered rather than
    * waited on, so this returns without the config.
    */
   public void getConfigStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<ConfigInfo> getVmConfigFuture = new BlockingFuture<>();
         vm.getConfig(getVmConfigFuture);
         activity.registerFuture(GET_VM_CONFIG_FUTURE, getVmConfigFuture);
      }
   }

   /**
    * Reads the config future registered by getConfigStart under the same key.
    */
   public ConfigInfo getConfigDone() {
      return activity.getUncheckedFutureResult(GET_VM_CONFIG_FUTURE);
   }

   public void getNameStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<String> getVmNameFuture = new BlockingFuture<>();
         vm.getName(getVmNameFuture);
         activity.registerFuture(GET_VM_NAME_FUTURE, getVmNameFuture);
      }
   }

   public String getNameDone() {
      return activity.getUncheckedFutureResult(GET_VM_NAME_FUTURE);
   }

   /**
    * Unlike getConfigStart, resolves the VM through the handle's inventory; the result is the
    * reference of the VM's parent entity.
    */
   public void getParentStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getInventory().getVm(vmRef);
         final BlockingFuture<ManagedObjectReference> getVmParentFuture = new BlockingFuture<>();
         vm.getParent(getVmParentFuture);
         activity.registerFuture(GET_VM_PARENT_FUTURE, getVmParentFuture);
      }
   }

   public ManagedObjectReference getParentDone() {
      return activity.getUncheckedFutureResult(GET_VM_PARENT_FUTURE);
   }

   /**
    * The runtime info carries, among other things, the reference of the host running the VM, which
    * getHostParentStart accepts.
    */
   public void getRuntimeStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getInventory().getVm(vmRef);
         final BlockingFuture<RuntimeInfo> getVmRuntimeFuture = new BlockingFuture<>();
         vm.getRuntime(getVmRuntimeFuture);
         activity.registerFuture(GET_VM_RUNTIME_FUTURE, getVmRuntimeFuture);
      }
   }

   public RuntimeInfo getRuntimeDone() {
      return activity.getUncheckedFutureResult(GET_VM_RUNTIME_FUTURE);
   }

   /**
    * In the vSphere inventory a host's parent is the compute resource or cluster that holds it,
    * the kind of reference getComputeResourcePoolStart takes.
    */
   public void getHostParentStart(final ManagedObjectReference hostRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final HostSystem host = vimHandle.getInventory().getHostSystem(hostRef);
         final BlockingFuture<ManagedObjectReference> getHostParentFuture = new BlockingFuture<>();
         host.getParent(getHostParentFuture);
         activity.registerFuture(GET_HOST_PARENT_FUTURE, getHostParentFuture);
      }
   }

   public ManagedObjectReference getHostParentDone() {
      return activity.getUncheckedFutureResult(GET_HOST_PARENT_FUTURE);
   }

   /**
    * Asks the compute resource for its root resource pool, one of the two references
    * markAsVirtualMachineStart needs.
    */
   public void getComputeResourcePoolStart(final ManagedObjectReference computeResourceRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final ComputeResource computeResource =
               vimHandle.getInventory().getComputeResource(computeResourceRef);
         final BlockingFuture<ManagedObjectReference> getResourcePoolFuture =
               new BlockingFuture<>();
         computeResource.getResourcePool(getResourcePoolFuture);
         activity.registerFuture(GET_COMPUTE_RESOURCE_POOL_FUTURE, getResourcePoolFuture);
      }
   }

   public ManagedObjectReference getComputeResourcePoolDone() {
      return activity.getUncheckedFutureResult(GET_COMPUTE_RESOURCE_POOL_FUTURE);
   }

   /**
    * Turns a template back into a VM placed in the given resource pool and on the given host; the
    * future carries Void, so it reports completion or failure only.
    */
   public void markAsVirtualMachineStart(final ManagedObjectReference vmRef,
         final ManagedObjectReference resourcePoolRef,
         final ManagedObjectReference hostRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getInventory().getVm(vmRef);
         final BlockingFuture<Void> markAsVirtualMachineStartFuture = new BlockingFuture<>();
         vm.markAsVirtualMachine(resourcePoolRef, hostRef, markAsVirtualMachineStartFuture);
         activity.registerFuture(MARK_AS_VIRTUAL_MACHINE_FUTURE, markAsVirtualMachineStartFuture);
      }
   }

   /**
    * Reads the future only for its outcome, since there is no value to return.
    */
   public void markAsVirtualMachineDone() {
      activity.getUncheckedFutureResult(MARK_AS_VIRTUAL_MACHINE_FUTURE);
   }

   /**
    * The future carries Void, so markAsTemplateDone has no value to return.
    */
   public void markAsTemplateStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<Void> markAsTemplateStartFuture = new BlockingFuture<>();
         vm.markAsTemplate(markAsTemplateStartFuture);
         activity.registerFuture(MARK_AS_TEMPLATE_FUTURE, markAsTemplateStartFuture);
      }
   }

   public void markAsTemplateDone() {
      activity.getUncheckedFutureResult(MARK_AS_TEMPLATE_FUTURE);
   }

   /**
    * In the vSphere API rename starts a task, so the reference returned by renameDone can be
    * passed to monitorTaskStart to follow the rename to its end.
    */
   public void renameStart(final ManagedObjectReference vmRef, final String newName) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<ManagedObjectReference> renameVmFuture = new BlockingFuture<>();
         vm.rename(newName, renameVmFuture);
         activity.registerFuture(RENAME_VM_FUTURE, renameVmFuture);
      }
   }

   public ManagedObjectReference renameDone() {
      return activity.getUncheckedFutureResult(RENAME_VM_FUTURE);
   }

   /**
    * As with rename, destroy starts a task; destroyDone yields its reference for monitorTaskStart.
    */
   public void destroyStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getInventory().getVm(vmRef);
         final BlockingFuture<ManagedObjectReference> destroyVmFuture = new BlockingFuture<>();
         vm.destroy(destroyVmFuture);
         activity.registerFuture(DESTROY_VM_FUTURE, destroyVmFuture);
      }
   }

   public ManagedObjectReference destroyDone() {
      return activity.getUncheckedFutureResult(DESTROY_VM_FUTURE);
   }

   /**
    * Unlike the other Starts, the future comes from the handle's task monitor rather than a
    * BlockingFuture passed to a vim call; S is the task's result type, and nothing ties it to the
    * S chosen at monitorTaskDone.
    */
   public <S> void monitorTaskStart(final ManagedObjectReference taskRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final ListenableFuture<S> monitorTaskFuture = vimHandle.monitorTask(taskRef);
         activity.registerFuture(MONITOR_TASK_FUTURE, monitorTaskFuture);
      }
   }

   /**
    * The type S is whatever the caller expects here; it must match the task's real result for the
    * value to be usable.
    */
   public <S> S monitorTaskDone() {
      return activity.getUncheckedFutureResult(MONITOR_TASK_FUTURE);
   }

   /**
    * In vSphere the snapshot property is unset when the VM has no snapshots, so getSnapshotDone
    * can return null.
    */
   public void getSnapshotStart(final ManagedObjectReference vmRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<SnapshotInfo> getVmSnapshotFuture = new BlockingFuture<>();
         vm.getSnapshot(getVmSnapshotFuture);
         activity.registerFuture(GET_VM_SNAPSHOT_FUTURE, getVmSnapshotFuture);
      }
   }

   public SnapshotInfo getSnapshotDone() {
      return activity.getUncheckedFutureResult(GET_VM_SNAPSHOT_FUTURE);
   }

   /**
    * The two flags ask for no memory dump and a quiesced guest file system, so the snapshot holds
    * disk state only; createSnapshotDone returns the task reference to pass to monitorTaskStart.
    */
   public void createSnapshotStart(final ManagedObjectReference vmRef,
         final String snapshotName,
         final String snapshotDesc) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         final VirtualMachine vm = vimHandle.getManagedObject(VirtualMachine.class, vmRef);
         final BlockingFuture<ManagedObjectReference> createSnapshotFuture = new BlockingFuture<>();
         vm.createSnapshot(snapshotName, snapshotDesc, false, true, createSnapshotFuture);
         activity.registerFuture(CREATE_SNAPSHOT_FUTURE, createSnapshotFuture);
      }
   }

   public ManagedObjectReference createSnapshotDone() {
      return activity.getUncheckedFutureResult(CREATE_SNAPSHOT_FUTURE);
   }
}
