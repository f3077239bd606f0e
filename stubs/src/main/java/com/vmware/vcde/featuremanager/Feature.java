// Stand-in for vcde's feature switches.
package com.vmware.vcde.featuremanager;

public enum Feature {
   VMTX_SUPPORT,
   VMTX_SUPPORT_PHASE2
}
