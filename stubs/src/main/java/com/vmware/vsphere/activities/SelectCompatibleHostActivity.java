// Stand-in for vSphere's host selection: a usable host of the given cluster (or of the resource
// pool's compute resource) that reaches the datastore.
package com.vmware.vsphere.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.springframework.beans.factory.annotation.Autowired;

import standin.Vcenter;

public class SelectCompatibleHostActivity extends SimpleActivity<ManagedObjectReference> {
   @Autowired
   private Vcenter vcenter;

   private String resourcePool;
   private String cluster;
   private String datastoreId;

   public SelectCompatibleHostActivity(String serverGuid, String resourcePool, String cluster,
         String datastoreId, ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.resourcePool = resourcePool;
      this.cluster = cluster;
      this.datastoreId = datastoreId;
   }

   @Override
   public Phase phaseBegin() {
      ManagedObjectReference computeResource = cluster != null ? IdUtils.getMoRef(cluster)
            : vcenter.computeResourceOf(IdUtils.getMoRef(resourcePool));
      ManagedObjectReference datastore = IdUtils.getMoRef(datastoreId);
      for (ManagedObjectReference host : vcenter.hostsOf(computeResource)) {
         if (vcenter.isUsable(host, datastore)) {
            return finish(host);
         }
      }
      throw BuildPlacementTargetActivity.error(new InvalidArgument(), "No usable host of "
            + computeResource.getValue() + " reaches datastore " + datastore.getValue() + ".");
   }
}
