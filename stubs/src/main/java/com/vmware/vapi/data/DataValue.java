// Stand-in for the vAPI runtime class com.vmware.vapi.data.DataValue.
package com.vmware.vapi.data;

public abstract class DataValue {

   public abstract DataValue copy();
}
