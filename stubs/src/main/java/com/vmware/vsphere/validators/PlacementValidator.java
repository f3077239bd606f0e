// Stand-in for vSphere's placement validator contract; VmtxInputValidator implements it.
package com.vmware.vsphere.validators;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface PlacementValidator {
   void validatePlacementTargets(String resourcePool, String host, String cluster);

   void validateComputeResource(String resourcePoolId, String hostId, String clusterId,
         ManagedObjectReference rpComputeResourceRef,
         ManagedObjectReference hostComputeResourceRef, ManagedObjectReference clusterRef);
}
