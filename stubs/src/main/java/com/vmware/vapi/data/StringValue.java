// Stand-in for the vAPI runtime class com.vmware.vapi.data.StringValue.
package com.vmware.vapi.data;

public class StringValue extends DataValue {

   private final String value;

   public StringValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   @Override
   public StringValue copy() {
      return new StringValue(value);
   }

   @Override
   public String toString() {
      return value;
   }
}
