// Stand-in for vSphere's placement activity: resolves a resource pool, host or cluster of the
// vCenter stand-in into the resource pool and host a new VM goes to; the PlacementValidator
// checks that they share one compute resource.
package com.vmware.vsphere.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.validators.PlacementValidator;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

import standin.Vcenter;

public class BuildPlacementTargetActivity extends SimpleActivity<PlacementTarget> {
   @Autowired
   private Vcenter vcenter;
   @Autowired
   private PlacementValidator placementValidator;

   private String resourcePool;
   private String host;
   private String cluster;

   public BuildPlacementTargetActivity(String serverGuid, String resourcePool, String host,
         String cluster, ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.resourcePool = resourcePool;
      this.host = host;
      this.cluster = cluster;
   }

   @Override
   public Phase phaseBegin() {
      ManagedObjectReference poolRef = IdUtils.getMoRefAllowNull(resourcePool);
      ManagedObjectReference hostRef = IdUtils.getMoRefAllowNull(host);
      ManagedObjectReference clusterRef = IdUtils.getMoRefAllowNull(cluster);
      ManagedObjectReference poolOwner = poolRef == null ? null : ownerOf(poolRef);
      ManagedObjectReference hostOwner = hostRef == null ? null : ownerOf(hostRef);
      if (clusterRef != null) {
         ownerOf(clusterRef);
      }
      placementValidator.validateComputeResource(resourcePool, host, cluster, poolOwner,
            hostOwner, clusterRef);
      if (poolRef == null) {
         poolRef = vcenter.rootPoolOf(clusterRef != null ? clusterRef : hostOwner);
      }
      return finish(new PlacementTarget(poolRef, hostRef));
   }

   private ManagedObjectReference ownerOf(ManagedObjectReference ref) {
      try {
         return vcenter.computeResourceOf(ref);
      } catch (ManagedObjectNotFound e) {
         throw error(new NotFound(), ref.getType() + " " + ref.getValue() + " cannot be found.");
      }
   }

   static <T extends Error> T error(T error, String text) {
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.vsphere.placement.invalid", text, Collections.emptyList())));
      return error;
   }
}
