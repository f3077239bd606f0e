// Stand-in for vcde's client of the vCenter data service (resource model queries).
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.data.ResourceModelTypes;

public interface ResourceModelClient {
   ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec);
}
