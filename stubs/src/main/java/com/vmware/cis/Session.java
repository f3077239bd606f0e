// Stand-in for the vAPI service interface com.vmware.cis.Session (no methods are called).
package com.vmware.cis;

public interface Session {
}
