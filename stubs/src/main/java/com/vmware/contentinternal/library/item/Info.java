// Stand-in for the internal vAPI binding com.vmware.contentinternal.library.item.Info, the
// structure type the type adapter names (only its class is used).
package com.vmware.contentinternal.library.item;

import com.vmware.vapi.bindings.Structure;

public class Info implements Structure {
}
