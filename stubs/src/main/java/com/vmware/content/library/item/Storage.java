// Stand-in for the vAPI service interface com.vmware.content.library.item.Storage (no methods are called).
package com.vmware.content.library.item;

public interface Storage {
}
