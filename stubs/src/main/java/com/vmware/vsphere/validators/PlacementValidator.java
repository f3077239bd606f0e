// Stand-in for vSphere's placement validator contract; VmtxInputValidator implements it.
package com.vmware.vsphere.validators;

public interface PlacementValidator {
   void validatePlacementTargets(String resourcePool, String host, String cluster);
}
