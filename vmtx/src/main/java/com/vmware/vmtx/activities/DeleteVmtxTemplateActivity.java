/*
 * Deletes one VM template by destroying it through vSphere and waiting for the resulting destroy
 * task to finish. phaseBegin starts the destroy call, phaseGetDestroyResult turns its returned
 * task reference into a monitoring future, and phaseMonitorDestroyTask ends the activity. A
 * failure at either wait ends the activity with the unwrapped cause, and nothing is retried.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class DeleteVmtxTemplateActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory.getLogger(DeleteVmtxTemplateActivity.class);

    private static final DeleteVmtxTemplateActivity PHASES = Phases.of(DeleteVmtxTemplateActivity.class);

    /**
     * Each key is written by one phase and read only by the phase that follows it.
     */
    private static final String DESTROY_VM_FUTURE = "destroy-vm-future";
    private static final String GET_VM_DESTROY_TASK_FUTURE = "get-vm-destroy-task-future";

    @Autowired
    VcVimHandleFactory vcVimHandleFactory;

    //moref for the vmtx template
    private ManagedObjectReference templateMoref;

    public DeleteVmtxTemplateActivity() {
    }

    public DeleteVmtxTemplateActivity(ManagedObjectReference templateMoref) {
        // The template's moref value becomes the second base-class identifier as a URI, so a null
        // moref fails here.
        super(ActivityUtils.generateId(), URI.create(templateMoref.getValue()));
        this.templateMoref = templateMoref;
    }

    @SneakyThrows
    public Phase phaseBegin() {

        // The handle is closed at the end of the block; the destroy result is read later through
        // the registered future.
        try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vimHandle.getInventory().getVm(templateMoref);
            //destroy template
            BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
            vm.destroy(future);
            registerFuture(DESTROY_VM_FUTURE, future);

            return PHASES.phaseGetDestroyResult();
        }
    }

    /**
     * wait for destroy of vmtx template to complete
     *
     * @return phase to execute next
     */
    @SneakyThrows
    public Phase phaseGetDestroyResult() {
        // Initialised to null only to satisfy definite assignment; on failure the method returns
        // before it is used.
        ManagedObjectReference destroyTaskMoref = null;

        try {
            destroyTaskMoref = getFutureResult(DESTROY_VM_FUTURE);
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            logger.error("Failed to get VM destroy task for VM {}", templateMoref, cause);
            // A failure to start the destroy ends the activity with the unwrapped cause, and no
            // task is monitored.
            return finish(cause);
        }

        try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            ListenableFuture<Void> future = vimHandle.monitorTask(destroyTaskMoref);
            registerFuture(GET_VM_DESTROY_TASK_FUTURE, future);

            // The task reference is passed into the next phase only so its error log can name the
            // task.
            return PHASES.phaseMonitorDestroyTask(destroyTaskMoref);
        }
    }

    /**
     * monitor vmtx template destroy task completion
     *
     * @return phase to execute
     */

    public Phase phaseMonitorDestroyTask(ManagedObjectReference destroyTaskMoref) {
        // Waits for the destroy task itself; the template is gone only once this returns normally.
        try {
            getFutureResult(GET_VM_DESTROY_TASK_FUTURE);
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            logger.error("Failed to monitor VM destroy task {} for VMTX template {}", destroyTaskMoref, templateMoref, cause);
            return finish(cause);
        }

        // Success of the destroy task ends the activity with no result, as SimpleActivity<Void>
        // implies.
        return finish();
    }
}
