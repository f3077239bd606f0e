// Stand-in for the PBM binding implementation class impl.pbm.profile.ResourceTypeImpl (data only).
package com.vmware.vim.binding.impl.pbm.profile;

import com.vmware.vim.binding.pbm.profile.ResourceType;

public class ResourceTypeImpl extends ResourceType {

   public ResourceTypeImpl(String resourceType) {
      setResourceType(resourceType);
   }
}
