/*
 * Deploys a VMTX library item as a chain of phases. It checks the deploy spec, confirms that the
 * placement target (a resource pool, cluster or host) exists by fetching its name, then submits a
 * DeployVmtxItemTaskActivity and finishes with the VM ID that activity returns. Each phase
 * registers a future under a string key, and the next phase reads it by that key. taskTargetRef is
 * set while the target is checked; the not-found error mapping and the deploy task both read it. A
 * missing target ends the activity with a vAPI NotFound error chosen by the target's type.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.validators.DeploySpecValidator;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@SuppressWarnings("serial")
public class DeployVmtxItemRootActivity extends SimpleActivity<String> {

   private static final Logger logger =
         LoggerFactory.getLogger(DeployVmtxItemRootActivity.class);

   private static final DeployVmtxItemRootActivity PHASES =
         Phases.of(DeployVmtxItemRootActivity.class);

   /**
    * Each key links a future registered in one phase to getFutureResult in the next, so both sides
    * must use the same constant.
    */
   private static final String VALIDATE_TASK_TARGET_FUTURE = "validate-task-target-future";
   private static final String DEPLOY_VMTX_ITEM_FUTURE = "deploy-vmtx-item-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private DeploySpecValidator deploySpecValidator;
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * itemId, deploySpec and executionContext come only from the argument constructor and are
    * passed unchanged to the deploy task.
    */
   private String itemId;
   private LibraryItemsTypes.DeploySpec deploySpec;
   private ExecutionContext executionContext;

   /**
    * Set in validateTaskTarget from the placement; its type string later chooses the not-found
    * message, and its value fills that message in.
    */
   private ManagedObjectReference taskTargetRef;

   public DeployVmtxItemRootActivity() {
   }

   public DeployVmtxItemRootActivity(String itemId, LibraryItemsTypes.DeploySpec deploySpec,
         ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.itemId = itemId;
      this.deploySpec = deploySpec;
      this.executionContext = executionContext;
   }

   /**
    * The spec is checked before any inventory lookup, so the placement is read only after the
    * validator has run.
    */
   public Phase phaseBegin() {
      // 1. Validate deploy spec
      deploySpecValidator.validate(deploySpec);

      // 2. Validate the existence of the task target
      return validateTaskTarget(deploySpec.getPlacement());
   }

   /**
    * Lets checked exceptions from borrowing or closing the handle, or from the inventory calls,
    * propagate without a throws clause.
    */
   @SneakyThrows
   private Phase validateTaskTarget(LibraryItemsTypes.DeployPlacementSpec placement) {
      // Verify that the task target (resource pool/cluster/host) exists
      BlockingFuture<String> nameFuture = new BlockingFuture<>();
      // The handle is released when the try block ends, after the name request has been issued;
      // the future is registered after that.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         // The checks run in order, so if several fields are set the resource pool wins, then the
         // cluster, then the host.
         if (placement.getResourcePool() != null) {
            taskTargetRef = IdUtils.getTypedMoRef(placement.getResourcePool(), VimTypes.RESOURCE_POOL);
            ResourcePool resourcePool = vimHandle.getInventory().getResourcePool(taskTargetRef);
            resourcePool.getName(nameFuture);
         } else if (placement.getCluster() != null) {
            taskTargetRef = IdUtils.getTypedMoRef(placement.getCluster(), VimTypes.CLUSTER);
            ClusterComputeResource cluster = vimHandle.getInventory().getCluster(taskTargetRef);
            cluster.getName(nameFuture);
         } else if (placement.getHost() != null) {
            taskTargetRef = IdUtils.getTypedMoRef(placement.getHost(), VimTypes.HOST);
            HostSystem host = vimHandle.getInventory().getHostSystem(taskTargetRef);
            host.getName(nameFuture);
         } else {
            // Reached only when the resource pool, cluster and host fields are all null.
            throw new AssertionError(
                  "One of resource pool, cluster, or host should have been specified");
         }
      }

      registerFuture(VALIDATE_TASK_TARGET_FUTURE, nameFuture);

      return PHASES.phaseValidateTaskTargetResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseValidateTaskTargetResult() {

      try {
         getFutureResult(VALIDATE_TASK_TARGET_FUTURE);
         // deploy() is called only after the name fetch succeeds, so the task never starts for a
         // target that could not be found.
         return deploy();
      } catch (ExecutionException e) {
         Throwable unwrapped = ExceptionUtils.unwrap(e);
         // The error maps by the target's type: for a cluster ref with value X, the result is
         // NotFound with cluster_not_found and X. A type that matches none of the three falls
         // through and returns the raw error.
         if (unwrapped instanceof ManagedObjectNotFound) {
            String targetType = taskTargetRef.getType();
            if (targetType.equals(VimTypes.RESOURCE_POOL)) {
               return finish(
                     VapiErrorBuilder.build(NotFound.class, MessageKeys.resource_pool_not_found,
                           taskTargetRef.getValue()));
            } else if (targetType.equals(VimTypes.CLUSTER)) {
               return finish(
                     VapiErrorBuilder.build(NotFound.class, MessageKeys.cluster_not_found,
                           taskTargetRef.getValue()));
            } else if (targetType.equals(VimTypes.HOST)) {
               return finish(
                     VapiErrorBuilder.build(NotFound.class, MessageKeys.host_not_found,
                           taskTargetRef.getValue()));
            }
         }

         // Errors other than a missing object are logged with the target and returned as they are.
         logger.error("Unable to validate task target {}", taskTargetRef, unwrapped);

         return finish(unwrapped);
      }
   }

   private Phase deploy() {
      // A new client token is generated for each deploy task, and the task receives the checked
      // taskTargetRef together with the original inputs.
      DeployVmtxItemTaskActivity activity = new DeployVmtxItemTaskActivity(
            ActivityUtils.newClientToken(), itemId, deploySpec, taskTargetRef, executionContext);
      ListenableFuture<String> submittedFuture = executor.submit(activity);
      registerFuture(DEPLOY_VMTX_ITEM_FUTURE, submittedFuture);

      return PHASES.phaseDeployResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseDeployResult() {

      // Unlike the validate phase, this read is not wrapped in a try block for ExecutionException.
      String vmId = getUncheckedFutureResult(DEPLOY_VMTX_ITEM_FUTURE);

      // A null VM ID from the task is reported as a CancellationException instead of as a result.
      if (vmId == null) {
         return finish(new CancellationException());
      }

      // The VM ID becomes the result of this activity, which matches SimpleActivity<String>.
      return finish(vmId);
   }
}
