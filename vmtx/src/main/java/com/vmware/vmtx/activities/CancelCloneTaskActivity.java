/*
 * Cancels a vSphere clone task, or cleans up the VM it already produced, as a chain of phases that
 * each start one asynchronous vSphere call and hand its future to the next phase. getTaskInfo
 * reads the task state. If the task is still running or queued and cancelable, it is cancelled. If
 * it has succeeded, the cloned VM is powered off if needed and then destroyed, and both power-off
 * and destroy are followed by monitoring their returned tasks. Shared state is cloneTaskRef from
 * the constructor and vmRef, filled in once a finished task's result is known. Futures pass
 * between phases under fixed string keys.
 */
package com.vmware.vmtx.activities;

import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.PhaseExceptions;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cancel vmtx clone task which is performed via vim
 */
@TransientActivity
public class CancelCloneTaskActivity extends SimpleActivity<Void> {

    private static final Logger logger = LoggerFactory.getLogger(CancelCloneTaskActivity.class);
    /**
     * Obtained from Phases.of and used only to name the next phase by calling a phase method on
     * it, as in PHASES.phaseGetTaskInfoResult().
     */
    private static final CancelCloneTaskActivity PHASES = Phases.of(CancelCloneTaskActivity.class);

    /**
     * Keys for registered futures; each key is read back only by the phase that directly follows
     * the step that registered it.
     */
    private static final String GET_TASK_INFO_FUTURE = "get-task-info-future";
    private static final String CANCEL_TASK_FUTURE = "cancel-task-future";

    private static final String GET_VM_RUNTIME_FUTURE = "get-vm-runtime-future";
    private static final String POWER_OFF_VM_FUTURE = "power-off-vm-future";
    private static final String MONITOR_POWER_OFF_VM_TASK_FUTURE = "monitor-power-off-vm-task-future";
    private static final String DESTROY_VM_FUTURE = "destroy-vm-future";
    private static final String MONITOR_DESTROY_VM_TASK_FUTURE = "monitor-destroy-vm-task-future";

    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;

    /**
     * Set from the constructor; vmRef is assigned only when the clone task has succeeded and stays
     * null otherwise, which phaseException checks.
     */
    private ManagedObjectReference cloneTaskRef;
    private ManagedObjectReference vmRef;
    private boolean isTemplate;

    /**
     * Leaves cloneTaskRef and vmRef null and isTemplate false.
     */
    public CancelCloneTaskActivity() {
    }

    /**
     * Constructor.

     * @param cloneTaskRef     The clone task of the vmtx vm.
     * @param isTemplate       Flag to check whether vm is a template or not
     */
    public CancelCloneTaskActivity(ManagedObjectReference cloneTaskRef, boolean isTemplate) {
        // Both base-class identifiers are freshly generated, unlike DeleteVmtxTemplateActivity,
        // which derives one from the moref.
        super(ActivityUtils.generateId(), ActivityUtils.generateId());
        this.cloneTaskRef = cloneTaskRef;
        this.isTemplate = isTemplate;
    }

    /**
     * Initial phase for the activity
     *
     * @return initial phase
     */
    public Phase phaseBegin() {
        return getTaskInfo();
    }

    /**
     * Get task info related to the vmtx cloning
     *
     * @return next phase to execute
     */
    @SneakyThrows
    private Phase getTaskInfo() {
        // The handle is closed when this block exits, before the call completes; the result is
        // read later through the registered future, not through this handle.
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            Task cloneTask = vcHandle.getInventory().getTask(cloneTaskRef);

            BlockingFuture<TaskInfo>  future = new BlockingFuture<>();
            // Starts the asynchronous property read; the TaskInfo arrives in the future and is
            // read by phaseGetTaskInfoResult.
            cloneTask.getInfo(future);

            registerFuture(GET_TASK_INFO_FUTURE, future);

            return PHASES.phaseGetTaskInfoResult();
        }
    }

    /**
     * Process task info and cancel the task if possible or delete the vm if task was finished and vm needs to be cleaned up
     *
     * @return next phase
     */
    public Phase phaseGetTaskInfoResult() {
        TaskInfo info = getUncheckedFutureResult(GET_TASK_INFO_FUTURE);

        logger.trace("Got task: {}", info);

        // Cancel only a live task vSphere allows cancelling: for example, running, cancelable and
        // not yet cancelled goes to cancelTask, while running but not cancelable falls through to
        // the final branch.
        if (!info.isCancelled() && info.isCancelable()
                && (info.getState() == TaskInfo.State.running || info.getState() == TaskInfo.State.queued)) {
            logger.debug("Canceling the clone task: {}", cloneTaskRef.getValue());

            return cancelTask();
        } else if (info.getState() == TaskInfo.State.success) {
            // For a successful clone the task result is the reference of the new VM, which every
            // later cleanup step uses.
            vmRef = (ManagedObjectReference) info.getResult();

            logger.debug("Task {} already finished. Resulting cloned VM: {}", cloneTaskRef.getValue(), vmRef.getValue());

            if (isTemplate) {
                return destroyVm(); //templates skip the power state check
            } else {
                return getVmPowerState();
            }
        } else {
            logger.debug("Skip cleanup for task: id={}, cancelled={}, cancelable={}, state={}",
                    cloneTaskRef.getValue(), info.isCancelled(), info.isCancelable(), info.getState());

            // Reached for error, or for a task that is not live or cannot be cancelled; nothing is
            // cleaned up and the activity ends without error.
            return finish();
        }
    }

    /**
     * Cancel the task
     *
     * @return next phase
     */
    @SneakyThrows
    private Phase cancelTask() {
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            Task cloneTask = vcHandle.getInventory().getTask(cloneTaskRef);

            BlockingFuture<Void> future = new BlockingFuture<>();
            cloneTask.cancel(future);

            registerFuture(CANCEL_TASK_FUTURE, future);

            return PHASES.phaseCancelTaskResult();
        }
    }

    /**
     * Process cancel task result.
     *
     * @return next phase
     */
    public Phase phaseCancelTaskResult() {
        try {
            // A normal return means vSphere accepted the cancel; the VM is not touched on this
            // path.
            getFutureResult(CANCEL_TASK_FUTURE);
            logger.debug("Successfully canceled the clone task: {}", cloneTaskRef.getValue());

            return finish();
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            if (cause instanceof InvalidState || cause instanceof NotSupported) {
                // The task may have changed its state in the meantime from "running" to
                // "success" or "error" or "cancelled". Try re-running the phases again.

                logger.warn("Failed to cancel task: {}. Task state was changed. Reloading task.", cloneTaskRef.getValue(),
                        cause);

                // Re-enters the whole decision with fresh task info, so a task that meanwhile
                // succeeded is cleaned up through the success branch and one that failed is
                // skipped.
                return getTaskInfo();
            } else {
                // Any other cancel failure ends the activity with that cause.
                return finish(cause);
            }
        }
    }

    /**
     * Get vm runtime for the finished task
     *
     * @return next phase
     */
    @SneakyThrows
    private Phase getVmPowerState() {
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);

            BlockingFuture<RuntimeInfo> future = new BlockingFuture<>();
            // Reads the VM's runtime info asynchronously; only its power state is used.
            vm.getRuntime(future);

            registerFuture(GET_VM_RUNTIME_FUTURE, future);

            return PHASES.phaseGetVmRuntimeResult();
        }
    }

    /**
     * Process get vm runtime result
     *
     * @return next phase
     * @throws ManagedObjectNotFound if the VM no longer exists
     */
    @PhaseExceptions(ManagedObjectNotFound.class)
    public Phase phaseGetVmRuntimeResult() throws ManagedObjectNotFound {
        try {
            RuntimeInfo info = getFutureResult(GET_VM_RUNTIME_FUTURE);

            logger.debug("VM {} has power state: {}", vmRef.getValue(), info.getPowerState());

            // A poweredOn VM is powered off first; any other state, such as poweredOff or
            // suspended, goes straight to destroy.
            if (info.getPowerState() == VirtualMachine.PowerState.poweredOn) {
                return powerOffVm();
            } else {
                return destroyVm();
            }
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            if (cause instanceof ManagedObjectNotFound) {
                // Rethrown as the type listed in @PhaseExceptions, so the VM is treated as already
                // gone instead of being destroyed.
                throw (ManagedObjectNotFound) cause;
            } else {
                // A failed runtime read does not stop cleanup; destroy is still attempted.
                logger.warn("Failed to get VM {} runtime. Attempt to delete VM anyways.", vmRef.getValue(), cause);
                return destroyVm();
            }
        }
    }

    /**
     * Power off the vm
     *
     * @return next phase
     */
    @SneakyThrows
    private Phase powerOffVm() {
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);

            BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
            vm.powerOff(future);

            registerFuture(POWER_OFF_VM_FUTURE, future);

            return PHASES.phasePowerOffVmResult();
        }
    }

    /**
     * Process power off vm task result
     *
     * @return next phase
     */
    @SneakyThrows
    @PhaseExceptions(ManagedObjectNotFound.class)
    public Phase phasePowerOffVmResult() {
        // The power-off call yields only a task reference, not completion, so that task is
        // monitored in the next phase before destroy starts.
        ManagedObjectReference task = getUncheckedFutureResult(POWER_OFF_VM_FUTURE);

        logger.debug("VM power off task: {}", task.getValue());

        try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            Future<ManagedObjectReference> future = vimHandle.monitorTask(task);
            registerFuture(MONITOR_POWER_OFF_VM_TASK_FUTURE, future);

            return PHASES.phaseMonitorPowerOffVmTaskResult();
        }
    }

    /**
     * Waits for the power-off task; success or a failure other than ManagedObjectNotFound both
     * lead to destroyVm, so a VM that refuses to power off is still sent to destroy.
     */
    @PhaseExceptions(ManagedObjectNotFound.class)
    public Phase phaseMonitorPowerOffVmTaskResult() throws ManagedObjectNotFound {
        try {
            getFutureResult(MONITOR_POWER_OFF_VM_TASK_FUTURE);
            logger.debug("Successfully powered off VM: {}", vmRef.getValue());
            return destroyVm();
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            if (cause instanceof ManagedObjectNotFound) {
                throw (ManagedObjectNotFound) cause;
            } else {
                logger.warn("Failed to power off VM {}. Attempt to delete VM anyways.", vmRef.getValue(), cause);
                return destroyVm();
            }
        }
    }

    /**
     * Starts the asynchronous destroy of vmRef; the future holds the destroy task's reference, not
     * its completion.
     */
    @SneakyThrows
    private Phase destroyVm() {
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);

            BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
            vm.destroy(future);

            registerFuture(DESTROY_VM_FUTURE, future);

            return PHASES.phaseDestroyVmResult();
        }
    }

    /**
     * Turns the destroy call's returned task reference into a monitoring future, mirroring
     * phasePowerOffVmResult.
     */
    @SneakyThrows
    @PhaseExceptions(ManagedObjectNotFound.class)
    public Phase phaseDestroyVmResult() {
        ManagedObjectReference task = getUncheckedFutureResult(DESTROY_VM_FUTURE);

        logger.debug("VM destroy task: {}", task.getValue());

        try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            Future<ManagedObjectReference> future = vimHandle.monitorTask(task);
            registerFuture(MONITOR_DESTROY_VM_TASK_FUTURE, future);

            return PHASES.phaseMonitorDestroyVmTaskResult();
        }
    }

    /**
     * Completion of the destroy task ends the activity; unlike the other monitor phase, no
     * ExecutionException is caught here.
     */
    @PhaseExceptions(ManagedObjectNotFound.class)
    public Phase phaseMonitorDestroyVmTaskResult() {
        getUncheckedFutureResult(MONITOR_DESTROY_VM_TASK_FUTURE);

        logger.debug("Successfully destroyed VM: {}", vmRef.getValue());

        return finish();
    }

    /**
     * Logs the exception with the failing phase and ends the activity without error, so cleanup
     * failures handled here never fail the caller.
     */
    @Override
    public Phase phaseException(Throwable t, Phase failed) {
        logger.warn("Known exception occurred in phase {}, ignoring", failed, t);
        // vmRef is null if the failure came before the task result was read, so only then is the
        // already-deleted note skipped.
        if (t instanceof ManagedObjectNotFound && vmRef != null) {
            logger.debug("VM {} has already been deleted", vmRef.getValue());
        }
        return finish();
    }

}
