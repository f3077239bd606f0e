// Stand-in for the vAPI runtime marker interface com.vmware.vapi.bindings.Structure.
package com.vmware.vapi.bindings;

public interface Structure {
}
