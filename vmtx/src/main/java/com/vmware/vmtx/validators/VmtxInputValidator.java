/*
 * Synchronous checks on raw request values that throw vAPI InvalidArgument errors built from
 * message keys. Device keys must parse as integers, optional numbers must be positive, and
 * placement needs at least one of host, cluster or resource pool, with each ID given in its
 * managed-object format. The compute resources that those targets resolve to must also agree. Each
 * method returns normally when its input passes.
 */
package com.vmware.vmtx.validators;

import static com.vmware.vcde.util.vapi.VapiErrorBuilder.build;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@org.springframework.stereotype.Component
public class VmtxInputValidator implements PlacementValidator {

   /**
    * Every non-integer key is collected before throwing, so one error lists them all. For example,
    * {"2000", "abc", "x1"} reports [abc, x1]. Keys outside the int range and null elements also
    * fail parseInt. A null collection is skipped, and an empty one passes.
    */
   public void validateDeviceIds(Collection<String> deviceInputKeys, String field) {
      if (deviceInputKeys == null)
         return; // only validate when deviceKeys exist

      List<String> invalidIds = new ArrayList<>();
      for (String id : deviceInputKeys) {
         try {
            Integer.parseInt(id);
         } catch (NumberFormatException e) {
            invalidIds.add(id);
         }
      }
      if (invalidIds.size() > 0) {
         throw build(InvalidArgument.class, MessageKeys.invalid_device_ids_not_integer,
               new Object[] {field, invalidIds});
      }
   }

   /**
    * Null means the value was not given and is accepted; zero counts as not positive.
    */
   public void validatePositiveNumber(Long number, String field) {
      if (number == null)
         return;

      if (number <= 0)
         throw build(InvalidArgument.class, MessageKeys.invalid_not_positive_number,
               new Object[] {field, number});
   }

   public void validatePlacementTargets(
         String resourcePool, String host, String cluster) {
      // Only the case where all three are null is rejected here. After that, each given ID is
      // format-checked in the order resource pool, cluster, host, and only the first bad one is
      // reported.
      if (host == null && cluster == null && resourcePool == null)
         throw build(InvalidArgument.class, MessageKeys.missing_host_cluster_resource_pool);

      if (resourcePool != null && !IdUtils.isValidMoRef(resourcePool, ResourcePool.class)) {
         throw build(InvalidArgument.class, MessageKeys.invalid_resource_pool_id_format,
               resourcePool);
      }

      if (cluster != null && !IdUtils.isValidMoRef(cluster, ClusterComputeResource.class)) {
         throw build(InvalidArgument.class, MessageKeys.invalid_cluster_id_format,
               cluster);
      }

      if (host != null && !IdUtils.isValidMoRef(host, HostSystem.class)) {
         throw build(InvalidArgument.class, MessageKeys.invalid_host_id_format,
               host);
      }
   }


   /*
    * Validate the resource pool, host and cluster to make sure they belong to the
    * same compute resource if all of them exist. If cluster is not null, the host, if specified,
    * must belong to this cluster, the resource pool, if specified, must belong to this cluster.
    */
   public void validateComputeResource(
         String resourcePoolId,
         String hostId,
         String clusterId,
         ManagedObjectReference rpComputeResourceRef,
         ManagedObjectReference hostComputeResourceRef,
         ManagedObjectReference clusterRef) {
      // Compares only the value strings of the refs, not their types. A null owner ref skips its
      // check, so the resource pool and host are compared only when both owners are known, e.g.
      // owners domain-c7 and domain-c8 fail.
      if (rpComputeResourceRef != null
            && hostComputeResourceRef != null
            && !rpComputeResourceRef.getValue().equals(hostComputeResourceRef.getValue())) {
         throw build(InvalidArgument.class, MessageKeys.host_does_not_belong_to_resource_pool,
               hostId, resourcePoolId);
      }

      // With a cluster, each known owner must equal the cluster's own value. The resource pool is
      // checked before the host. The ID strings serve only as message arguments.
      if (clusterRef != null) {
         if (rpComputeResourceRef != null
               && !clusterRef.getValue().equals(rpComputeResourceRef.getValue())) {
            throw build(InvalidArgument.class,
                  MessageKeys.resource_pool_does_not_belong_to_cluster,
                  resourcePoolId, clusterId);
         }

         if (hostComputeResourceRef != null
               && !clusterRef.getValue().equals(hostComputeResourceRef.getValue())) {
            throw build(InvalidArgument.class, MessageKeys.host_does_not_belong_to_cluster,
                  hostId, clusterId);
         }
      }

   }
}
